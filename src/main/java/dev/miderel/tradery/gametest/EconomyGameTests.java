/*
 * Three economy checks, each a body that takes the game-test helper and runs against the shared
 * EconomyService. A test reads balances and the money supply, performs a deposit or transfers, and
 * compares the new values with expected numbers. Every account comes from a random UUID, so
 * balances saved by other tests never collide. Each body calls helper.method_36036 last.
 */
package dev.miderel.tradery.gametest;

import static dev.miderel.tradery.gametest.GameTestAsserts.assertValueEqual;

import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.HistoryData;
import dev.miderel.tradery.economy.LedgerAccount;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_4516;

/**
 * Tests for the economy: deposits create money, transfers move it and burn their fee, and a refused
 * transaction moves nothing.
 */
public final class EconomyGameTests {

    private static final EconomyService ECONOMY = EconomyService.INSTANCE;
    /**
     * One reason for test setup and test transfers, of type ADMIN_SET with the note "test".
     */
    private static final Reason TEST = Reason.of(Reasons.ADMIN_SET, "test");

    private EconomyGameTests() {
    }

    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("economy_deposit_creates_money", EconomyGameTests::depositCreatesMoney),
            new TraderyGameTests.Entry("economy_transfer_burns_fee", EconomyGameTests::transferBurnsFee),
            new TraderyGameTests.Entry("economy_refused_moves_nothing", EconomyGameTests::refusedMovesNothing));

    /** A fresh player's account (each test gets its own, so earlier tests leave no balance behind). */
    private static LedgerAccount fresh(long balance) {
        LedgerAccount account = ECONOMY.account(UUID.randomUUID());
        // Setting the balance with the test reason brings the new account to exactly balance,
        // whatever it started with.
        ECONOMY.setBalance(account, balance, TEST);
        return account;
    }

    private static long balance(LedgerAccount account) {
        return account.balance(ECONOMY.defaultCurrency());
    }

    /** A deposit comes from the infinite server account: the balance and the money supply both grow by it. */
    public static void depositCreatesMoney(class_4516 helper) {
        UUID player = UUID.randomUUID();
        LedgerAccount account = ECONOMY.account(player);
        // The supply is read after the account exists and before the deposit, so the comparison
        // measures the deposit alone.
        long supply = ECONOMY.moneySupply();

        TransactionResult result = ECONOMY.deposit(account, 500L, Reason.of(Reasons.COIN_DEPOSIT));
        helper.method_46226(result.isSuccess(), "the deposit succeeds");
        assertValueEqual(helper, balance(account), 500L, "balance after the deposit");
        // With a supply of S before, it must be S + 500 after: the money did not come from another
        // counted account.
        assertValueEqual(helper, ECONOMY.moneySupply(), supply + 500L, "the deposit created money");
        // The newest history entry is the deposit, with its reason.
        HistoryData.Entry entry = ECONOMY.history(player).get(0);
        assertValueEqual(helper, entry.delta(), 500L, "history delta");
        assertValueEqual(helper, entry.reason(), Reasons.COIN_DEPOSIT, "history reason");
        helper.method_36036();
    }

    /** A transfer takes the whole amount from the payer; the receiver gets it less the fee, which leaves the economy. */
    public static void transferBurnsFee(class_4516 helper) {
        LedgerAccount payer = fresh(1000L);
        LedgerAccount payee = fresh(0L);
        long supply = ECONOMY.moneySupply();

        // Amount 400 and fee 8 from a balance of 1000 give the payer 1000 − 400 = 600 and the
        // payee 0 + 400 − 8 = 392. The supply falls by 8 because the fee ends in the uncounted
        // server account.
        TransactionResult result = ECONOMY.transfer(payer, payee, 400L, 8L, TEST);
        helper.method_46226(result instanceof TransactionResult.Success, "the transfer succeeds");
        TransactionResult.Success done = (TransactionResult.Success) result;
        assertValueEqual(helper, done.fee(), 8L, "reported fee");
        assertValueEqual(helper, done.balanceFrom(), 600L, "reported payer balance");
        assertValueEqual(helper, balance(payer), 600L, "payer paid the amount");
        assertValueEqual(helper, balance(payee), 392L, "payee got the amount less the fee");
        assertValueEqual(helper, ECONOMY.moneySupply(), supply - 8L, "the fee went to the server account");
        helper.method_36036();
    }

    /** Each refusal names its reason, and neither balance moves. */
    public static void refusedMovesNothing(class_4516 helper) {
        LedgerAccount payer = fresh(100L);
        LedgerAccount payee = fresh(0L);

        // With 100 held, 101 is too much, 0 is not a valid amount, and a fee of 11 exceeds the
        // amount of 10; each case must fail with its own reason.
        refused(helper, ECONOMY.transfer(payer, payee, 101L, 0L, TEST), FailReason.INSUFFICIENT_FUNDS, "more than held");
        refused(helper, ECONOMY.transfer(payer, payee, 0L, 0L, TEST), FailReason.INVALID_AMOUNT, "zero");
        refused(helper, ECONOMY.transfer(payer, payee, 10L, 11L, TEST), FailReason.INVALID_AMOUNT, "fee above amount");
        // With the payee filled to maxBalance, even 1 more breaks the cap.
        ECONOMY.setBalance(payee, ECONOMY.maxBalance(), TEST);
        refused(helper, ECONOMY.transfer(payer, payee, 1L, 0L, TEST), FailReason.LIMIT_EXCEEDED, "payee at the cap");
        // The payee is reset first so that the lock is the only thing refusing the locked case.
        ECONOMY.setBalance(payee, 0L, TEST);
        ECONOMY.setLocked(payer, true);
        // The finally block unlocks the payer even when the check throws, so the ledger does not
        // keep a locked account.
        try {
            refused(helper, ECONOMY.transfer(payer, payee, 10L, 0L, TEST), FailReason.ACCOUNT_LOCKED, "locked payer");
        } finally {
            ECONOMY.setLocked(payer, false);
        }
        // Every transfer was refused, so the balances must still be 100 and 0.
        assertValueEqual(helper, balance(payer), 100L, "payer untouched");
        assertValueEqual(helper, balance(payee), 0L, "payee untouched");
        helper.method_36036();
    }

    private static void refused(class_4516 helper, TransactionResult result, FailReason reason, String what) {
        // Passes only for a Failure whose reason is exactly reason; the message shows the actual
        // result.
        helper.method_46226(result instanceof TransactionResult.Failure failure && failure.reason() == reason,
                what + ": refused with " + reason + ", was " + result);
    }
}
