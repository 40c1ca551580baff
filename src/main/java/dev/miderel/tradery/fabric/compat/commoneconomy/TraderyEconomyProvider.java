package dev.miderel.tradery.fabric.compat.commoneconomy;

import com.mojang.authlib.GameProfile;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.TransactionResult;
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

    public static final String ID = "tradery";

    /** The reason type the history shows for changes made by other mods. */
    private static final class_2960 REASON = Tradery.id("common_economy");

    private TraderyEconomyProvider() {
    }

    public static void register() {
        CommonEconomy.register(ID, new TraderyEconomyProvider());
    }

    @Override
    public class_2561 name() {
        return class_2561.method_43470("Tradery");
    }

    @Override
    public Collection<EconomyCurrency> getCurrencies(MinecraftServer server) {
        return List.of(Coin.INSTANCE);
    }

    /** None while the economy is not running, or for a profile without a UUID. */
    @Nullable
    @Override
    public EconomyAccount getDefaultAccount(MinecraftServer server, GameProfile profile) {
        if (!EconomyService.INSTANCE.isReady() || profile.getId() == null) {
            return null;
        }
        return new PlayerAccount(profile.getId());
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

        @Override
        public class_2561 formatValue(long value) {
            return EconomyService.INSTANCE.defaultCurrency().format(value);
        }

        @Override
        public long parseValue(String text) {
            return EconomyService.INSTANCE.defaultCurrency().parse(text)
                    .orElseThrow(() -> new NumberFormatException("Not an amount: " + text));
        }
    }

    /**
     * A player's account, held by UUID only: the ledger account is looked up on every call,
     * so a handle kept across a server restart still reaches the loaded ledger.
     */
    private record PlayerAccount(UUID owner) implements EconomyAccount {

        @Override
        public EconomyCurrency currency() {
            return Coin.INSTANCE;
        }

        @Override
        public long balance() {
            EconomyService economy = EconomyService.INSTANCE;
            return economy.isReady() ? economy.account(owner).balance(economy.defaultCurrency()) : 0L;
        }

        @Override
        public EconomyTransaction increaseBalance(long value) {
            if (!EconomyService.INSTANCE.isReady()) {
                return stopped();
            }
            TransactionResult result = EconomyService.INSTANCE.deposit(ledger(), value, Reason.of(REASON));
            // A deposit pays the player, who is the receiving side.
            return result instanceof TransactionResult.Success success
                    ? EconomyTransaction.success(success.balanceTo())
                    : refused(Messages.failure((TransactionResult.Failure) result));
        }

        @Override
        public EconomyTransaction decreaseBalance(long value) {
            if (!EconomyService.INSTANCE.isReady()) {
                return stopped();
            }
            TransactionResult result = EconomyService.INSTANCE.withdraw(ledger(), value, Reason.of(REASON));
            // A withdrawal takes from the player, who is the paying side.
            return result instanceof TransactionResult.Success success
                    ? EconomyTransaction.success(success.balanceFrom())
                    : refused(Messages.failure((TransactionResult.Failure) result));
        }

        /** Refused below zero, above the balance limit and on a locked account. */
        @Override
        public EconomyTransaction setBalance(long value) {
            EconomyService economy = EconomyService.INSTANCE;
            if (!economy.isReady()) {
                return stopped();
            }
            LedgerAccount account = ledger();
            if (value < 0) {
                return refused(Messages.failure(FailReason.INVALID_AMOUNT));
            }
            if (value > economy.maxBalance()) {
                return refused(Messages.failure(FailReason.LIMIT_EXCEEDED));
            }
            if (account.isLocked()) {
                return refused(Messages.failure(FailReason.ACCOUNT_LOCKED));
            }
            economy.setBalance(account, value, Reason.of(REASON));
            return EconomyTransaction.success(balance());
        }

        private LedgerAccount ledger() {
            return EconomyService.INSTANCE.account(owner);
        }

        /** A refusal leaves the balance as it was. */
        private EconomyTransaction refused(class_2561 message) {
            return EconomyTransaction.failure(message, balance());
        }

        /** Nothing can change while no server is running. */
        private static EconomyTransaction stopped() {
            return EconomyTransaction.failure(Messages.failure(FailReason.CANCELLED), 0L);
        }
    }
}
