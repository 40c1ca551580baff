package dev.miderel.tradery.api;

/**
 * A single account, identified by an {@link AccountId}; the unit balances attach to.
 */
public interface Account {

    /** Unique identity of this account. */
    AccountId id();

    /** Current balance in the smallest unit of {@code currency}. */
    long balance(Currency currency);

    /** Current balance in the default currency. */
    default long balance() {
        // Resolves the default currency on every call through the global economy, so it follows
        // whatever that currency is at call time.
        return balance(TraderyEconomy.get().defaultCurrency());
    }

    /** Equivalent to {@code balance(currency) >= amount}, and always true when the account is infinite. */
    default boolean canAfford(Currency currency, long amount) {
        // The infinite check runs first, so an infinite account never has its balance queried
        // here.
        return isInfinite() || balance(currency) >= amount;
    }

    /** True when this account is infinite; it can then afford any amount. */
    boolean isInfinite();

    /** True while this account is locked. */
    boolean isLocked();

    /** Display name of this account. */
    String displayName();

}
