package dev.miderel.tradery.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.api.Account;
import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Currency;

/**
 * An account kept in the {@link Ledger}: a balance in the default currency, a lock and the owner's last known
 * name. Its fields are changed only by {@link EconomyService}.
 */
public final class LedgerAccount implements Account {

    /**
     * Every decoded account is finite, so the infinite server account can never be loaded from a
     * save. A missing name, balance or lock reads as an empty name, 0 and false.
     */
    static final Codec<LedgerAccount> CODEC = RecordCodecBuilder.create(i -> i.group(
            AccountId.CODEC.fieldOf("id").forGetter(LedgerAccount::id),
            Codec.STRING.optionalFieldOf("name", "").forGetter(LedgerAccount::name),
            Codec.LONG.optionalFieldOf("balance", 0L).forGetter(a -> a.balance),
            Codec.BOOL.optionalFieldOf("locked", false).forGetter(LedgerAccount::isLocked)
    ).apply(i, (id, name, balance, locked) -> new LedgerAccount(id, name, balance, locked, false)));

    private final AccountId id;
    private final boolean infinite;
    String name;
    long balance;
    boolean locked;

    LedgerAccount(AccountId id, String name, long balance, boolean locked, boolean infinite) {
        this.id = id;
        this.name = name;
        this.balance = balance;
        this.locked = locked;
        this.infinite = infinite;
    }

    @Override
    public AccountId id() {
        return id;
    }

    /** The balance in {@code currency}; an infinite account always has the most there is. */
    @Override
    public long balance(Currency currency) {
        // Checked before the currency, so an infinite account reports Long.MAX_VALUE in any
        // currency, not only the default one.
        if (infinite) {
            return Long.MAX_VALUE;
        }
        return currency.id().equals(EconomyService.CURRENCY_ID) ? balance : 0L;
    }

    @Override
    public boolean isInfinite() {
        return infinite;
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    /** The owner's last known name, or empty when none is known. */
    public String name() {
        return name;
    }

    @Override
    public String displayName() {
        if (!name.isEmpty()) {
            return name;
        }
        // With no name known, a player account shows its UUID. Every other id must be an
        // AccountId.System, or the cast throws ClassCastException.
        return id instanceof AccountId.Player player ? player.uuid().toString() : ((AccountId.System) id).id().toString();
    }
}
