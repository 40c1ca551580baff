/*
 * Drives the ledger through the shared EconomyService.INSTANCE on hosts started in a temporary
 * directory. The tests cover transfers, deposits and withdrawals and the rules that refuse them,
 * balances and history surviving a restart, the default currency's formatting and parsing, and the
 * Common Economy provider and balance placeholder that other mods use. Each test that starts a
 * host stops it at the end. One test swaps the server config and restores it in a finally block.
 */
package dev.miderel.tradery.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;

import eu.pb4.common.economy.api.CommonEconomy;
import eu.pb4.common.economy.api.EconomyAccount;
import eu.pb4.common.economy.api.EconomyProvider;
import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;

import dev.miderel.tradery.fabric.compat.placeholders.TraderyPlaceholders;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.OptionalLong;

import net.minecraft.class_3222;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EconomyTest {

    static final EconomyService ECONOMY = EconomyService.INSTANCE;

    @TempDir
    Path dir;

    /**
     * The cast is unchecked, so a Success where a refusal was expected fails with a
     * ClassCastException rather than an assertion message.
     */
    private static FailReason failure(TransactionResult result) {
        return ((TransactionResult.Failure) result).reason();
    }

    @Test
    void moneyMovesBetweenAccountsAndTheRulesRefuseWhatTheyMust() {
        Main host = Main.start(dir, true);
        LedgerAccount alice = ECONOMY.account(host.join("Alice").method_5667());
        LedgerAccount bob = ECONOMY.account(host.join("Bob").method_5667());
        Reason reason = Reason.of(Reasons.ADMIN_SET, "test");
        ECONOMY.setBalance(alice, 1_000, reason);

        // Alice's 1000 minus 300 leaves 700; Bob gets 300 minus the fee of 30, so 270; the supply
        // falls from 1000 to 970 because the fee leaves the ledger.
        TransactionResult.Success paid = (TransactionResult.Success) ECONOMY.transfer(alice, bob, 300, 30, reason);
        assertEquals(700, paid.balanceFrom());
        assertEquals(270, paid.balanceTo(), "the fee goes to the server, not the receiver");
        assertEquals(970, ECONOMY.moneySupply(), "the fee left the ledger");
        // A deposit reports the new balance in balanceTo and a withdrawal in balanceFrom: 700 +
        // 120 = 820, then 820 - 20 = 800.
        assertEquals(820, ((TransactionResult.Success) ECONOMY.deposit(alice, 120, reason)).balanceTo());
        assertEquals(800, ((TransactionResult.Success) ECONOMY.withdraw(alice, 20, reason)).balanceFrom());

        assertEquals(FailReason.INVALID_AMOUNT, failure(ECONOMY.transfer(alice, bob, 0, 0, reason)));
        // Bob holds 270, so 271 is one minor unit more than he has.
        assertEquals(FailReason.INSUFFICIENT_FUNDS, failure(ECONOMY.withdraw(bob, 271, reason)));
        // maxBalance added on top of Bob's 270 goes over the cap.
        assertEquals(FailReason.LIMIT_EXCEEDED, failure(ECONOMY.deposit(bob, ECONOMY.maxBalance(), reason)));
        ServerConfig c = TraderyConfig.server();
        // Every section is copied except economy, whose cap becomes zero; the finally block
        // restores the old config even when the assert fails.
        TraderyConfig.setServerForTests(new ServerConfig(c.currency(), new ServerConfig.EconomySection(BigDecimal.ZERO),
                c.pay(), c.vending(), c.ore(), c.history(), c.log(), c.villagers(), c.market(), c.villagerTrading(),
                c.villages(), c.tradeCrates(), c.integrations()));
        try {
            assertTrue(ECONOMY.deposit(bob, 1, reason).isSuccess(), "a maxBalance of 0 means no cap");
        } finally {
            TraderyConfig.setServerForTests(c);
        }
        ECONOMY.setLocked(bob, true);
        // A lock on the receiving account refuses the transfer even though Alice can pay.
        assertEquals(FailReason.ACCOUNT_LOCKED, failure(ECONOMY.transfer(alice, bob, 5, 0, reason)));
        // Alice still has the 800 from before the refused transfers.
        assertEquals(800, alice.balance(ECONOMY.defaultCurrency()), "refused transactions move nothing");

        LedgerAccount server = ECONOMY.serverAccount();
        // The server account can afford even Long.MAX_VALUE, and a transfer from it reports
        // NO_BALANCE instead of a remaining balance.
        assertTrue(server.canAfford(ECONOMY.defaultCurrency(), Long.MAX_VALUE));
        TransactionResult.Success fromServer = (TransactionResult.Success) ECONOMY.transfer(server, alice, 50, 0, reason);
        assertEquals(TransactionResult.NO_BALANCE, fromServer.balanceFrom(), "the server account never runs out");
        host.stop();
    }

    @Test
    void historyAndBalancesAreBackAfterARestart() {
        Main host = Main.start(dir, true);
        class_3222 carol = host.join("Carol");
        ECONOMY.deposit(ECONOMY.account(carol.method_5667()), 250, Reason.of(Reasons.COIN_DEPOSIT, "found coins"));
        host.stop();
        // isReady goes false when the host stops and true again once a new host starts on the same
        // directory.
        assertFalse(ECONOMY.isReady(), "the economy is down after SERVER_STOPPED");

        host = Main.start(dir, true);
        assertTrue(ECONOMY.isReady());
        // Carol's id from the first host finds the 250 deposited before the restart, and her first
        // history entry keeps its reason, note and delta.
        assertEquals(250, ECONOMY.account(carol.method_5667()).balance(ECONOMY.defaultCurrency()));
        HistoryData.Entry entry = ECONOMY.history(carol.method_5667()).get(0);
        assertEquals(Reasons.COIN_DEPOSIT, entry.reason());
        assertEquals("found coins", entry.note());
        assertEquals(250, entry.delta());
        host.stop();
    }

    @Test
    void theCurrencyFormatsAndReadsAmounts() {
        SimpleCurrency coins = ECONOMY.defaultCurrency();
        // 150 minor units show as 1.50 c; parse accepts a comma as the separator and an optional "
        // c" suffix, and refuses a third decimal, text and negative amounts.
        assertEquals("1.50 c", coins.formatPlain(150));
        assertEquals(OptionalLong.of(150), coins.parse("1.50"));
        assertEquals(OptionalLong.of(150), coins.parse("1,5 c"));
        assertEquals(OptionalLong.empty(), coins.parse("1.505"));
        assertEquals(OptionalLong.empty(), coins.parse("lots"));
        assertEquals(OptionalLong.empty(), coins.parse("-2"));
        // 1.505 rounds half up to 151 minor units, which toMajor turns back into 1.51.
        assertEquals(151, coins.toMinor(new BigDecimal("1.505")), "half up");
        assertEquals(new BigDecimal("1.51"), coins.toMajor(coins.toMinor(new BigDecimal("1.505"))));
    }

    @Test
    void otherModsMoveMoneyThroughTheCommonEconomyApiAndReadItAsAPlaceholder() {
        Main host = Main.start(dir, true);
        class_3222 dave = host.join("Dave");
        // The provider is looked up by its id, as another mod would, and the account uses the
        // first currency the provider lists.
        EconomyProvider provider = CommonEconomy.getProvider("tradery");
        EconomyAccount account = provider.getDefaultAccount(host.server, dave.method_7334(),
                provider.getCurrencies(host.server).iterator().next());

        assertTrue(account.increaseBalance(200).isSuccessful());
        // 200 in and 50 out leave 150, and the ledger reports that same balance.
        assertEquals(150, account.decreaseBalance(50).finalBalance());
        assertEquals(150, ECONOMY.account(dave.method_5667()).balance(ECONOMY.defaultCurrency()));
        assertTrue(account.decreaseBalance(1_000).isFailure(), "not enough money");
        assertEquals(150, account.balance());

        // register must run before parsing; a player context shows the formatted balance, while a
        // server-only context gives null text.
        TraderyPlaceholders.register();
        PlaceholderResult shown = Placeholders.parsePlaceholder(Tradery.id("balance"), null, PlaceholderContext.of(dave));
        assertEquals("1.50 c", shown.text().getString());
        assertNull(Placeholders.parsePlaceholder(Tradery.id("balance"), null, PlaceholderContext.of(host.server)).text());
        host.stop();
    }
}
