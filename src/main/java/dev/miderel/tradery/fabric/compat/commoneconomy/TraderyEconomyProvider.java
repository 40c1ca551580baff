package dev.miderel.tradery.fabric.compat.commoneconomy;

import com.mojang.authlib.GameProfile;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.LedgerAccount;

import eu.pb4.common.economy.api.CommonEconomy;
import eu.pb4.common.economy.api.EconomyAccount;
import eu.pb4.common.economy.api.EconomyCurrency;
import eu.pb4.common.economy.api.EconomyProvider;
import eu.pb4.common.economy.api.EconomyTransaction;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Offers the players' Tradery accounts to other mods through the Common Economy API,
 * in the default currency. Every change goes through {@link EconomyService}, so it
 * is checked, limited and recorded in the history like the mod's own.
 */
public final class TraderyEconomyProvider implements EconomyProvider {

    /**
     * The key this provider is registered under with CommonEconomy.
     */
    public static final String ID = "tradery";

    private static final TraderyEconomyProvider INSTANCE = new TraderyEconomyProvider();

    /** The players' one account, in the default currency. */
    private static final class_2960 ACCOUNT = Tradery.id("balance");

    /** The reason type the history shows for changes made by other mods. */
    private static final class_2960 REASON = Tradery.id("common_economy");

    private TraderyEconomyProvider() {
    }

    public static void register() {
        CommonEconomy.register(ID, INSTANCE);
    }

    @Override
    public class_2561 name() {
        return class_2561.method_43470("Tradery");
    }

    /** None while the economy is not running, for a profile without a UUID, or for another account id. */
    @Nullable
    @Override
    public EconomyAccount getAccount(MinecraftServer server, GameProfile profile, String accountId) {
        // The account id is compared by path only, so "balance" matches but "tradery:balance" does
        // not. The readiness check comes first, so no account is looked up while stopped.
        if (!EconomyService.INSTANCE.isReady() || profile.getId() == null || !ACCOUNT.method_12832().equals(accountId)) {
            return null;
        }
        return new PlayerAccount(profile.getId());
    }

    @Override
    public Collection<EconomyAccount> getAccounts(MinecraftServer server, GameProfile profile) {
        // Goes through getAccount, so the same three cases that give null there give an empty list
        // here.
        EconomyAccount account = getAccount(server, profile, ACCOUNT.method_12832());
        return account == null ? List.of() : List.of(account);
    }

    @Nullable
    @Override
    public EconomyCurrency getCurrency(MinecraftServer server, String currencyId) {
        // Matched by path alone, like account ids.
        return EconomyService.CURRENCY_ID.method_12832().equals(currencyId) ? Coin.INSTANCE : null;
    }

    @Override
    public Collection<EconomyCurrency> getCurrencies(MinecraftServer server) {
        return List.of(Coin.INSTANCE);
    }

    @Nullable
    @Override
    public String defaultAccount(MinecraftServer server, GameProfile profile, EconomyCurrency currency) {
        // An identity check is enough because Coin has only one instance. Currencies from other
        // providers get null.
        return currency == Coin.INSTANCE ? ACCOUNT.method_12832() : null;
    }

    /** The default currency; read from the config on every call, so it follows a reload. */
    private static final class Coin implements EconomyCurrency {
        static final Coin INSTANCE = new Coin();

        @Override
        public class_2960 id() {
            return EconomyService.INSTANCE.defaultCurrency().id();
        }

        @Override
        public class_2561 name() {
            return EconomyService.INSTANCE.defaultCurrency().name();
        }

        /** Always precise: the currency has no shorter form. */
        @Override
        public String formatValue(long value, boolean precise) {
            return EconomyService.INSTANCE.defaultCurrency().formatPlain(value);
        }

        @Override
        public long parseValue(String text) {
            // An empty parse result becomes a NumberFormatException that names the rejected text.
            return EconomyService.INSTANCE.defaultCurrency().parse(text)
                    .orElseThrow(() -> new NumberFormatException("Not an amount: " + text));
        }

        @Override
        public EconomyProvider provider() {
            return TraderyEconomyProvider.INSTANCE;
        }
    }

    /**
     * A player's account, held by UUID only: the ledger account is looked up on every call,
     * so a handle kept across a server restart still reaches the loaded ledger.
     */
    private record PlayerAccount(UUID owner) implements EconomyAccount {

        @Override
        public class_2561 name() {
            return class_2561.method_43470(ledgerAccount().displayName());
        }

        @Override
        public class_2960 id() {
            return ACCOUNT;
        }

        @Override
        public EconomyProvider provider() {
            return INSTANCE;
        }

        @Override
        public EconomyCurrency currency() {
            return Coin.INSTANCE;
        }

        @Override
        public long balance() {
            EconomyService economy = EconomyService.INSTANCE;
            // Returns 0 while stopped rather than touching the economy, so a handle kept across a
            // restart stays usable.
            return economy.isReady() ? economy.account(owner).balance(economy.defaultCurrency()) : 0L;
        }

        /** A deposit pays the player from the server account, refused as the economy refuses it. */
        @Override
        public EconomyTransaction canIncreaseBalance(long value) {
            EconomyService economy = EconomyService.INSTANCE;
            // The fee is 0. The delta is +value, so a granted deposit of 30 on 100 reports 130 as
            // the new balance.
            return economy.isReady() ? check(economy.refusal(economy.serverAccount(), ledgerAccount(), value, 0L), value) : stopped(value);
        }

        /** A withdrawal takes from the player to the server account, refused as the economy refuses it. */
        @Override
        public EconomyTransaction canDecreaseBalance(long value) {
            EconomyService economy = EconomyService.INSTANCE;
            // The delta is -value, so a granted withdrawal of 30 from 100 reports 70 as the new
            // balance.
            return economy.isReady() ? check(economy.refusal(ledgerAccount(), economy.serverAccount(), value, 0L), -value) : stopped(value);
        }

        /** Deposits or withdraws the difference, so the change is checked and in the history like any other. */
        @Override
        public void setBalance(long value) {
            EconomyService economy = EconomyService.INSTANCE;
            if (!economy.isReady()) {
                return;
            }
            // Worked from the current balance: setting 250 on 100 deposits 150, and setting 250 on
            // 400 withdraws 150. An equal value records nothing.
            long delta = value - balance();
            if (delta > 0) {
                economy.deposit(ledgerAccount(), delta, Reason.of(REASON));
            } else if (delta < 0) {
                economy.withdraw(ledgerAccount(), -delta, Reason.of(REASON));
            }
        }

        private LedgerAccount ledgerAccount() {
            // Never cached; every call fetches the account by UUID again.
            return EconomyService.INSTANCE.account(owner);
        }

        /** A refusal leaves the balance as it was. */
        private EconomyTransaction check(@Nullable FailReason refused, long delta) {
            long balance = balance();
            // Math.abs is used because the amount is reported unsigned, while delta carries the
            // direction.
            return refused == null
                    ? new EconomyTransaction.Simple(true, class_2561.method_43473(), balance + delta, balance, Math.abs(delta), this)
                    : new EconomyTransaction.Simple(false, Messages.failure(refused), balance, balance, Math.abs(delta), this);
        }

        /** Nothing can change while no server is running. */
        private EconomyTransaction stopped(long value) {
            // Both balances read 0, matching balance() while stopped.
            return new EconomyTransaction.Simple(false, Messages.failure(FailReason.CANCELLED), 0L, 0L, value, this);
        }
    }
}
