package dev.miderel.tradery.economy;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.Account;
import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.TraderyEconomy;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The economy of the running server: its accounts, money moving between them, and the history of every change.
 * It is up from SERVER_STARTED to SERVER_STOPPED; its data lives in the overworld's saved data.
 */
public final class EconomyService implements TraderyEconomy {

    public static final EconomyService INSTANCE = new EconomyService();

    /** The server's own account: infinite, where fees go and where deposits come from. */
    public static final class_2960 SERVER_ACCOUNT = Tradery.id("server");

    /** The id of the one currency balances are kept in. */
    public static final class_2960 CURRENCY_ID = Tradery.id("coin");

    /**
     * Kept outside the ledger's account map. systemAccount returns it directly, so find never
     * opens a second server account.
     */
    private final LedgerAccount server = new LedgerAccount(AccountId.system(SERVER_ACCOUNT), "Server", 0L, false, true);
    @Nullable
    private MinecraftServer minecraft;
    @Nullable
    private Ledger ledger;
    @Nullable
    private HistoryData history;

    private EconomyService() {
    }

    public void start(MinecraftServer minecraft) {
        this.ledger = Ledger.get(minecraft);
        this.history = HistoryData.get(minecraft);
        // Set last because isReady checks only this field, so it turns true only after the ledger
        // and history are loaded.
        this.minecraft = minecraft;
        Tradery.LOGGER.info("Economy started with {} accounts", ledger.accounts.size());
    }

    public void stop() {
        minecraft = null;
        ledger = null;
        history = null;
    }

    /** True while a server is running and its accounts are loaded. */
    public boolean isReady() {
        return minecraft != null;
    }

    @Override
    public SimpleCurrency defaultCurrency() {
        ServerConfig.CurrencySection currency = TraderyConfig.server().currency();
        return new SimpleCurrency(CURRENCY_ID, currency.name(), currency.symbol(), currency.decimals());
    }

    /** The ledger of all balances. */
    public Ledger ledger() {
        if (ledger == null) {
            throw new IllegalStateException("The economy is not running");
        }
        return ledger;
    }

    /** A player's account, opened empty on first use; its name follows the player while online. */
    public LedgerAccount account(UUID player) {
        LedgerAccount account = find(AccountId.player(player));
        // Names update only while the player is online. An account first opened offline keeps an
        // empty name until the player joins.
        class_3222 online = minecraft == null ? null : minecraft.method_3760().method_14602(player);
        if (online != null && !online.method_7334().getName().equals(account.name)) {
            account.name = online.method_7334().getName();
            ledger().method_80();
        }
        return account;
    }

    public LedgerAccount serverAccount() {
        return server;
    }

    /** A system account by id; the server's is the infinite one, others hold a balance like players. */
    public LedgerAccount systemAccount(class_2960 id) {
        return id.equals(SERVER_ACCOUNT) ? server : find(AccountId.system(id));
    }

    private LedgerAccount find(AccountId id) {
        Ledger data = ledger();
        // Looking up any unknown id adds an empty account to the ledger, so even a balance query
        // creates one.
        return data.accounts.computeIfAbsent(id, ignored -> {
            data.method_80();
            return new LedgerAccount(id, "", 0L, false, false);
        });
    }

    /** The most one account may hold, in minor units; 0 means no cap. */
    public long maxBalance() {
        // A configured 0 converts to 0 here, and refusal then skips the cap check.
        return defaultCurrency().toMinor(TraderyConfig.server().economy().maxBalance());
    }

    /** All money held by players and system accounts. */
    public long moneySupply() {
        return ledger().total(defaultCurrency().id());
    }

    /** A player's balance changes, newest first. */
    public List<HistoryData.Entry> history(UUID player) {
        if (history == null) {
            throw new IllegalStateException("The economy is not running");
        }
        return history.of(AccountId.player(player));
    }

    /** Creates money on an account, from the server account. */
    public TransactionResult deposit(Account account, long amount, Reason reason) {
        return transfer(server, account, amount, 0L, reason);
    }

    /** Takes money off an account, to the server account. */
    public TransactionResult withdraw(Account account, long amount, Reason reason) {
        return transfer(account, server, amount, 0L, reason);
    }

    /**
     * Moves {@code amount} from one account to another; {@code fee} of it goes to the server account instead of
     * the receiver. Nothing moves unless every check passes.
     */
    public TransactionResult transfer(Account from, Account to, long amount, long fee, Reason reason) {
        // Both accounts must be LedgerAccount instances; any other Account implementation fails
        // the cast.
        LedgerAccount source = (LedgerAccount) from;
        LedgerAccount target = (LedgerAccount) to;
        FailReason refused = refusal(source, target, amount, fee);
        if (refused != null) {
            return TransactionResult.Failure.of(refused);
        }
        // For example, amount 100 with fee 5 takes 100 from the source and adds 95 to the target.
        // The 5 goes to the infinite server account, which change leaves untouched, so it simply
        // leaves the money supply.
        long credited = amount - fee;
        change(source, -amount, reason);
        change(target, credited, reason);
        if (TraderyConfig.server().log().transactions()) {
            Tradery.LOGGER.info("{} paid {} to {} (fee {}) for {}", source.displayName(), amount,
                    target.displayName(), fee, reason.type());
        }
        return new TransactionResult.Success(UUID.randomUUID(), amount, fee, reported(source), reported(target));
    }

    /** Why a transfer of {@code amount} with {@code fee} would be refused, or null when every check passes. */
    @Nullable
    public FailReason refusal(LedgerAccount source, LedgerAccount target, long amount, long fee) {
        // Checks run in this order, so a bad amount is reported before a locked account, and a
        // lock before missing funds.
        if (amount <= 0 || fee < 0 || fee > amount) {
            return FailReason.INVALID_AMOUNT;
        }
        if (source.isLocked() || target.isLocked()) {
            return FailReason.ACCOUNT_LOCKED;
        }
        if (!source.canAfford(defaultCurrency(), amount)) {
            return FailReason.INSUFFICIENT_FUNDS;
        }
        long cap = maxBalance();
        // Written as cap minus the credit so the sum cannot overflow. For example, cap 1,000,
        // balance 990, amount 20 and fee 5 credit 15, and 990 > 985 refuses the transfer. The fee
        // counts against the sender only.
        if (!target.isInfinite() && cap > 0 && target.balance > cap - (amount - fee)) {
            return FailReason.LIMIT_EXCEEDED;
        }
        return null;
    }

    /** Sets a balance outright, as an administrator does; the change is in the history like any other. */
    public void setBalance(LedgerAccount account, long balance, Reason reason) {
        // No refusal check runs here, so lock, cap and sign are not applied. On an infinite
        // account nothing changes.
        change(account, balance - account.balance, reason);
    }

    public void setLocked(LedgerAccount account, boolean locked) {
        account.locked = locked;
        ledger().method_80();
    }

    private void change(LedgerAccount account, long delta, Reason reason) {
        // Infinite accounts and zero deltas leave no history entry and send no balance update.
        if (account.isInfinite() || delta == 0) {
            return;
        }
        account.balance += delta;
        ledger().method_80();
        class_3222 online = account.id() instanceof AccountId.Player player && minecraft != null
                ? minecraft.method_3760().method_14602(player.uuid()) : null;
        if (online != null) {
            sendBalance(online);
        }
        if (history != null) {
            // The entry stores the balance after the change, so entries read newest first show the
            // result of each step.
            history.add(new HistoryData.Entry(System.currentTimeMillis(), account.id(), delta, account.balance,
                    reason.type(), reason.note()), TraderyConfig.server().history().maxEntries());
        }
    }

    /** Tells the player's client its balance and how to show it. */
    public void sendBalance(class_3222 player) {
        SimpleCurrency currency = defaultCurrency();
        Platform.get().sendToPlayer(player, new TraderyPayloads.BalancePayload(currency.symbol(), currency.decimals(),
                account(player.method_5667()).balance));
    }

    private static long reported(LedgerAccount account) {
        return account.isInfinite() ? TransactionResult.NO_BALANCE : account.balance;
    }
}
