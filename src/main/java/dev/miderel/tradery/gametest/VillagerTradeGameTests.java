package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.vending.TradePersistence;
import dev.miderel.tradery.village.VillagerLedger;
import dev.miderel.tradery.village.VillagerPurchases;
import dev.miderel.tradery.village.VillagerTrading;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1728;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3222;
import net.minecraft.class_3852;
import net.minecraft.class_4516;

/**
 * Trading a villager's offer through Tradery's money: the purchase itself, the
 * villager's wallet paying for sales, and everything a trade has to refuse
 * without changing a thing. Each test removes its villager afterwards.
 */
public final class VillagerTradeGameTests {

    private static final class_2338 AT = new class_2338(1, 1, 1);

    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("villager_trade_buy_with_money", VillagerTradeGameTests::buyWithMoney),
            new TraderyGameTests.Entry("villager_trade_sell_paid_from_wallet", VillagerTradeGameTests::sellPaidFromWallet),
            new TraderyGameTests.Entry("villager_trade_failures_change_nothing", VillagerTradeGameTests::failuresChangeNothing),
            new TraderyGameTests.Entry("villager_trade_all_stops_at_limits", VillagerTradeGameTests::tradeAllStopsAtLimits),
            new TraderyGameTests.Entry("villager_trade_window_replaces_vanilla", VillagerTradeGameTests::windowReplacesVanilla));

    private VillagerTradeGameTests() {}

    /** Places a level 1 villager on a stone floor, with exactly the given offers. */
    private static class_1646 villager(class_4516 helper, class_1914... offers) {
        // The 3 by 3 stone floor under the spawn spot gives the villager somewhere to stand for
        // the whole test.
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
        class_1646 villager = helper.method_36009(class_1299.field_6077, AT);
        // Fixing the profession and level 1 keeps the villager's own offers predictable. The offer
        // list is then cleared and refilled, so it holds exactly the offers passed in, in that
        // order.
        villager.method_7195(villager.method_7231().method_16921(class_3852.field_17060).method_16920(1));
        class_1916 list = villager.method_8264();
        list.clear();
        list.addAll(List.of(offers));
        return villager;
    }

    /** A player standing next to the villager, already trading with it. */
    private static class_3222 trader(class_4516 helper, class_1646 villager) {
        class_3222 player = MockPlayers.create(helper);
        // The player is placed on the block east of the villager, near enough to trade.
        class_243 at = class_243.method_24953(helper.method_36052(AT.method_10078()));
        player.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // The villager is linked to the player as its trading partner, the state a trade runs in.
        villager.method_8259(player);
        return player;
    }

    /** A bookshelf for {@code emeralds} and a book, {@code maxUses} times. */
    private static class_1914 buyOffer(int emeralds, int maxUses) {
        // The offer uses 10 experience and a price multiplier of 0.05. The buy test checks that
        // the villager gains exactly this 10 experience.
        return new class_1914(new class_1799(class_1802.field_8687, emeralds),
                new class_1799(class_1802.field_8529), new class_1799(class_1802.field_8536), 0, maxUses, 10, 0.05f);
    }

    /** One emerald for {@code forEach} of an item, {@code maxUses} times. */
    private static class_1914 sellOffer(class_1792 item, int forEach, int maxUses) {
        // The second cost is the empty stack, so the player pays only the item. Each sale is worth
        // 2 experience to the villager.
        return new class_1914(new class_1799(item, forEach), class_1799.field_8037,
                new class_1799(class_1802.field_8687), 0, maxUses, 2, 0.05f);
    }

    /**
     * The money value of one emerald comes from the config. Every money amount in these tests is
     * written as a multiple of it, so the tests hold whatever that value is.
     */
    private static long emerald() {
        return VillagerTrading.emeraldValue();
    }

    private static long balance(class_3222 player) {
        return EconomyService.INSTANCE.account(player.method_5667())
                .balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static void setBalance(class_3222 player, long amount) {
        EconomyService.INSTANCE.setBalance(
                EconomyService.INSTANCE.account(player.method_5667()), amount,
                Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long today(class_4516 helper) {
        return VillagerPurchases.today(helper.method_35943().method_8503());
    }

    /**
     * The wallet is set for the current day. Reads of the wallet go through the same day, so a set
     * and a later read agree while the test runs.
     */
    private static void setWallet(class_4516 helper, class_1646 villager, long amount) {
        VillagerLedger.get(helper.method_35943().method_8503())
                .setWallet(villager.method_5667(), amount, today(helper));
    }

    private static long wallet(class_4516 helper, class_1646 villager) {
        return VillagerPurchases.wallet(villager, today(helper));
    }

    /** How many of one item the player carries, counted across every stack. */
    private static int count(class_3222 player, class_1792 item) {
        int total = 0;
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack.method_31574(item)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    /**
     * For a translated message this returns the translation key, which stays the same in every
     * language. Any other message falls back to its plain text.
     */
    private static String key(class_2561 message) {
        return message.method_10851() instanceof class_2588 contents
                ? contents.method_11022() : message.getString();
    }

    /**
     * This copies every config section unchanged except the villager trading switch, and keeps its
     * emerald value.
     */
    private static ServerConfig withTrading(ServerConfig config, boolean enabled) {
        return new ServerConfig(config.currency(), config.economy(), config.pay(),
                config.vending(), config.ore(), config.history(), config.log(),
                config.villagers(), config.market(),
                new ServerConfig.VillagerTradingSection(enabled, config.villagerTrading().emeraldValue()),
                config.villages(), config.tradeCrates(), config.integrations());
    }

    // ---------------------------------------------------------------- tests

    /**
     * Buying with money: the offer is paid in the currency, the money goes into
     * the villager's wallet, the goods arrive, and the use is counted.
     */
    public static void buyWithMoney(class_4516 helper) {
        class_1914 offer = buyOffer(5, 12);
        class_1646 villager = villager(helper, offer);
        class_3222 player = trader(helper, villager);
        player.method_31548().method_7394(new class_1799(class_1802.field_8529, 2));
        setBalance(player, 100 * emerald());
        setWallet(helper, villager, 0);

        VillagerTrading.Outcome outcome = VillagerTrading.trade(player, villager, 0, false);
        helper.method_46226(outcome.success(), "bought: " + outcome.message().getString());
        GameTestAsserts.assertValueEqual(helper, outcome.trades(), 1, "one trade");
        GameTestAsserts.assertValueEqual(helper, balance(player), 95 * emerald(),
                "5 emeralds' worth paid from the balance");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), 5 * emerald(),
                "the money is in the villager's wallet");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8529), 1, "one book taken");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8536), 1, "bookshelf given");
        // The price is paid from the balance. Emerald items are never handed over in either
        // direction.
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8687), 0, "no emeralds involved");
        // Uses and earned experience are the villager's own bookkeeping.
        GameTestAsserts.assertValueEqual(helper, offer.method_8249(), 1, "the offer counted a use");
        GameTestAsserts.assertValueEqual(helper, villager.method_19269(), 10,
                "the villager got the trade's experience");
        // The trade marks the player for saving along with the economy data.
        helper.method_46226(TradePersistence.villagerTradePending(player),
                "player saved with the economy data");

        // The villager is removed before the test succeeds, so no villager is left behind in the
        // test area.
        villager.method_31472();
        helper.method_36036();
    }

    /**
     * Selling against the wallet: the villager pays out of its wallet, and a
     * second sale the wallet can't cover is refused.
     */
    public static void sellPaidFromWallet(class_4516 helper) {
        class_1914 offer = sellOffer(class_1802.field_8407, 24, 16);
        class_1646 villager = villager(helper, offer);
        class_3222 player = trader(helper, villager);
        player.method_31548().method_7394(new class_1799(class_1802.field_8407, 60));
        setBalance(player, 0);
        // Enough for one sale, not two.
        long start = emerald() + emerald() / 2;
        setWallet(helper, villager, start);

        VillagerTrading.Outcome first = VillagerTrading.trade(player, villager, 0, false);
        helper.method_46226(first.success(), "sold: " + first.message().getString());
        GameTestAsserts.assertValueEqual(helper, balance(player), emerald(), "paid one emerald's worth");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), start - emerald(),
                "from the villager's wallet");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8407), 36, "24 paper taken");

        // What is left in the wallet can't pay for another sale.
        VillagerTrading.Outcome second = VillagerTrading.trade(player, villager, 0, false);
        // The refusal happens before anything moves. The checks that follow confirm the balance,
        // wallet, paper, use count and emeralds all match what they were after the first sale.
        helper.method_49994(second.success(), "the wallet can't pay a second time");
        GameTestAsserts.assertValueEqual(helper, key(second.message()),
                "tradery.villager_trade.no_money", "come back tomorrow");
        GameTestAsserts.assertValueEqual(helper, balance(player), emerald(), "balance unchanged");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), start - emerald(),
                "wallet unchanged");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8407), 36, "paper kept");
        GameTestAsserts.assertValueEqual(helper, offer.method_8249(), 1, "no use counted");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8687), 0, "no emerald items");

        villager.method_31472();
        helper.method_36036();
    }

    /**
     * Missing money, missing items, used-up offers and nonsense indexes change
     * nothing: the thing that couldn't happen doesn't half-happen.
     */
    public static void failuresChangeNothing(class_4516 helper) {
        class_1914 offer = buyOffer(5, 12);
        class_1914 usedUp = buyOffer(1, 1);
        // Using the offer's one and only use leaves it used up before the test starts.
        usedUp.method_8244();
        class_1646 villager = villager(helper, offer, usedUp);
        class_3222 player = trader(helper, villager);
        player.method_31548().method_7394(new class_1799(class_1802.field_8529, 1));

        // Not enough money, and saying so.
        setWallet(helper, villager, 0);
        // A balance of 4 emeralds is one short of the offer's price of 5.
        setBalance(player, 4 * emerald());
        VillagerTrading.Outcome poor = VillagerTrading.trade(player, villager, 0, false);
        helper.method_49994(poor.success(), "not enough money");
        GameTestAsserts.assertValueEqual(helper, key(poor.message()),
                "tradery.error.insufficient_funds", "says why");
        GameTestAsserts.assertValueEqual(helper, balance(player), 4 * emerald(), "balance unchanged");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8529), 1, "book kept");
        setBalance(player, 100 * emerald());

        // No book to pay with.
        player.method_31548().method_5448();
        VillagerTrading.Outcome noBook = VillagerTrading.trade(player, villager, 0, false);
        helper.method_49994(noBook.success(), "no book");
        GameTestAsserts.assertValueEqual(helper, key(noBook.message()),
                "tradery.vending.not_enough_items", "says why");
        GameTestAsserts.assertValueEqual(helper, balance(player), 100 * emerald(),
                "nothing paid without the book");
        player.method_31548().method_7394(new class_1799(class_1802.field_8529, 1));

        // The book is back, but the second offer is used up.
        VillagerTrading.Outcome out = VillagerTrading.trade(player, villager, 1, false);
        helper.method_49994(out.success(), "used up");
        GameTestAsserts.assertValueEqual(helper, key(out.message()),
                "tradery.villager_trade.out_of_stock", "says why");

        // Nonsense indexes.
        helper.method_49994(VillagerTrading.trade(player, villager, 7, false).success(), "no such offer");
        helper.method_49994(VillagerTrading.trade(player, villager, -1, false).success(), "negative index");

        GameTestAsserts.assertValueEqual(helper, balance(player), 100 * emerald(), "balance unchanged");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8529), 1, "book kept");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8536), 0, "nothing given");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), 0L, "wallet unchanged");
        GameTestAsserts.assertValueEqual(helper, offer.method_8249(), 0, "no use counted");
        GameTestAsserts.assertValueEqual(helper, villager.method_19269(), 0, "no experience");

        villager.method_31472();
        helper.method_36036();
    }

    /**
     * Repeat-or-max: the request is a loop bound, and the limits end it — the
     * offer's remaining uses and what the villager's wallet allows when it pays.
     */
    public static void tradeAllStopsAtLimits(class_4516 helper) {
        class_1914 sticks = sellOffer(class_1802.field_8600, 1, 16);
        class_1914 paper = sellOffer(class_1802.field_8407, 1, 3);
        class_1646 villager = villager(helper, sticks, paper);
        class_3222 player = trader(helper, villager);
        player.method_31548().method_7394(new class_1799(class_1802.field_8600, 10));
        player.method_31548().method_7394(new class_1799(class_1802.field_8407, 10));
        setBalance(player, 0);

        // The wallet pays for two of the sixteen the sticks allow.
        setWallet(helper, villager, 2 * emerald());
        VillagerTrading.Outcome byWallet = VillagerTrading.trade(player, villager, 0, true);
        helper.method_46226(byWallet.success(), "sold sticks");
        GameTestAsserts.assertValueEqual(helper, byWallet.trades(), 2, "as many as the wallet pays for");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8600), 8, "two sticks taken");
        // The two sales cost exactly the 2 emeralds put in the wallet, so the wallet ends at zero.
        // The stop comes from the wallet, not from the 16 uses or the 10 sticks the player
        // carries.
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), 0L, "wallet empty");

        // The uses allow three of the ten paper the player carries.
        setWallet(helper, villager, 100 * emerald());
        // The wallet is refilled so that the money can't be the limit here. Of the paper offer's 3
        // uses, 10 paper in hand and 100 emeralds in the wallet, the uses run out first.
        VillagerTrading.Outcome byUses = VillagerTrading.trade(player, villager, 1, true);
        GameTestAsserts.assertValueEqual(helper, byUses.trades(), 3, "as many as the offer allows");
        helper.method_46226(paper.method_8255(), "used up");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8407), 7, "three paper taken");
        // Each trade paid one emerald's worth.
        GameTestAsserts.assertValueEqual(helper, balance(player), 5 * emerald(), "paid for 2 + 3 trades");
        // 100 emeralds less the 3 paid for paper leaves 97. The stick run's payments came out of
        // the earlier 2 emerald wallet, which the refill replaced.
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), 97 * emerald(),
                "paid from the wallet");

        villager.method_31472();
        helper.method_36036();
    }

    /**
     * With the trading on, the player gets Tradery's window and the villager
     * trades with them like anyone else would trade with a merchant.
     */
    public static void windowReplacesVanilla(class_4516 helper) {
        class_1914 offer = buyOffer(5, 12);
        class_1646 villager = villager(helper, offer);
        class_3222 player = trader(helper, villager);
        // `trader` already set the trading: clear it, so opening is the start.
        villager.method_8259(null);
        player.method_31548().method_7394(new class_1799(class_1802.field_8529, 1));
        setBalance(player, 100 * emerald());
        setWallet(helper, villager, 0);

        // Interacting with the main hand is what opens the trading window.
        villager.method_5992(player, class_1268.field_5808);
        helper.method_46226(player.field_7512 instanceof VillagerTradeMenu, "Tradery's window opened");
        helper.method_46226(villager.method_8257() == player, "the villager trades with the player");
        VillagerTradeMenu menu = (VillagerTradeMenu) player.field_7512;
        GameTestAsserts.assertValueEqual(helper, menu.data().offers().size(), 1, "the window got the offers");
        GameTestAsserts.assertValueEqual(helper, menu.data().emeraldValue(), emerald(),
                "and the emerald value");

        // Clicking a button trades through the menu, like pressing Buy in it.
        helper.method_46226(
                menu.method_7604(player, VillagerTradeMenu.buttonId(0, false)),
                "trade button accepted");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8536), 1, "traded through the menu");

        // A button that isn't a trade is refused.
        helper.method_49994(menu.method_7604(player, -1), "bad button refused");

        // Closing the window breaks the trading link, like leaving a merchant.
        player.method_7346();
        helper.method_46226(villager.method_8257() == null, "closing ends the trade");

        // Turned off, the vanilla merchant's window opens instead.
        ServerConfig original = TraderyConfig.server();
        // The finally block puts back the original server config even if an assertion fails.
        // Without it, trading would stay off for the tests that run after this one.
        try {
            TraderyConfig.setServerForTests(withTrading(original, false));
            villager.method_5992(player, class_1268.field_5808);
            helper.method_46226(player.field_7512 instanceof class_1728,
                    "turned off: vanilla's window");
            // The vanilla window is closed here so the player has no window left open once the
            // test ends.
            player.method_7346();
        } finally {
            TraderyConfig.setServerForTests(original);
        }

        villager.method_31472();
        helper.method_36036();
    }
}
