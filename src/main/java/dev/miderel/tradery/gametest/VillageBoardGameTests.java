/*
 * Checks the village board inside a running world through the game-test helper. The checks cover
 * orders posted, delivered and expired against a village treasury, paid projects that place
 * blocks, donations, the per-day treasury history, the board window's click checks and rate limit,
 * the snapshot's wire codec, stall boards and bell hints. Each test builds its scene in
 * test-relative cells and sets prosperity, treasury and player balances directly. It then calls
 * the village API and asserts on money, inventories and placed blocks. Amounts pass through
 * minor() and points(), so they scale with the default currency's decimals, and the ALL list
 * registers every test by name.
 */
package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.LedgerAccount;
import dev.miderel.tradery.market.MarketPools;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.vending.TradePersistence;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.village.VillageBoard;
import dev.miderel.tradery.village.VillageBoardBlock;
import dev.miderel.tradery.village.VillageCommerce;
import dev.miderel.tradery.village.VillageEconomy;
import dev.miderel.tradery.village.VillageFunding;
import dev.miderel.tradery.village.VillageLamps;
import dev.miderel.tradery.village.VillageOrders;
import dev.miderel.tradery.village.VillageProjects;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillageStreets;
import dev.miderel.tradery.village.VillagerCompat;
import dev.miderel.tradery.village.VillagerMarket;
import dev.miderel.tradery.village.VillagerPurchases;
import dev.miderel.tradery.village.Villages;

import io.netty.buffer.Unpooled;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2354;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3485;
import net.minecraft.class_3749;
import net.minecraft.class_3784;
import net.minecraft.class_3852;
import net.minecraft.class_4139;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_4516;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * GameTests for the village board: orders, projects, donations, the treasury history and the
 * board's menu. Economy amounts are computed from the currency's {@code decimals()} so every
 * test is currency-agnostic.
 */
public final class VillageBoardGameTests {
    /**
     * Only static tests and helpers live here; nothing creates an instance.
     */
    private VillageBoardGameTests() {
    }

    private static MinecraftServer server(class_4516 helper) {
        // Reaches the server through the test's level, the same level every other helper here
        // works on.
        return helper.method_35943().method_8503();
    }

    private static VillageState village(class_4516 helper, class_2338 bell) {
        // Finds the village for a bell given in test-relative cells: the bell is converted to an
        // absolute position and keyed with the level's dimension. The tests keep the returned
        // VillageState and read its treasury, orders and history after each call, so later calls
        // on the village must show up in that same object.
        return Villages.at(server(helper), helper.method_35943().method_27983(), helper.method_36052(bell));
    }

    /** A solid 5x5 floor, three blocks deep, at the relative origin. */
    private static void floor(class_4516 helper) {
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                // y runs from -2 to 0, which makes three layers with the top one at y=0.
                // Villagers, players and bells placed at y=1 stand on it. Calling floor() again
                // rewrites all 75 cells, and projectStreetLamps relies on that to undo the cells
                // it filled.
                for (int y = -2; y <= 0; y++) {
                    helper.method_35984(new class_2338(x, y, z), class_2246.field_10340);
                }
            }
        }
    }

    private static class_1646 farmer(class_4516 helper, class_2338 at, class_2338 bell) {
        // Spawns the villager at a test-relative cell, then gives it the profession the tests call
        // farmer at level 2, the profession whose wants ordersPostedFromTreasury checks.
        class_1646 v = helper.method_36009(class_1299.field_6077, at);
        v.method_7195(v.method_7231()
                .method_16921(class_3852.field_17056)
                .method_16920(2));
        // Stores the bell's absolute position, qualified by the level's dimension, on the
        // villager. The census and the order checks rely on the villager belonging to that bell's
        // village.
        v.method_18868().method_18878(class_4140.field_18440, class_4208.method_19443(helper.method_35943().method_27983(),
                helper.method_36052(bell)));
        return v;
    }

    private static class_3222 player(class_4516 helper, class_2338 at) {
        // A mock player is moved to the cell's converted position and its inventory is emptied, so
        // every item count in the assertions starts from zero.
        class_3222 player = MockPlayers.create(helper);
        class_243 pos = class_243.method_24955(helper.method_36052(at));
        player.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        player.method_31548().method_5448();
        return player;
    }

    private static LedgerAccount account(class_3222 player) {
        // Accounts are looked up by the player's id, so each call for one player reaches the same
        // ledger that balance() and setBalance() read and write.
        return EconomyService.INSTANCE.account(player.method_5667());
    }

    private static long balance(class_3222 player) {
        // The balance in minor units of the default currency, the unit every money assertion in
        // this class compares in.
        return account(player).balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static void setBalance(class_3222 player, long amount) {
        // Writes the balance straight to the ledger under the admin-set reason, so setup needs no
        // trade. The account's locked flag is left as it is.
        EconomyService.INSTANCE.setBalance(account(player), amount, Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static int decimals() {
        // The default currency's number of decimal places; minor() and points() scale by ten to
        // this power.
        return EconomyService.INSTANCE.defaultCurrency().decimals();
    }

    private static long minor(double major) {
        // Converts major units to minor. With two decimals, minor(0.5) is 0.5 x 100 = 50 and
        // minor(1000) is 100000. Math.round absorbs the small double error that a product such as
        // 0.1 x 100 can carry.
        return Math.round(major * Math.pow(10, decimals()));
    }

    private static double points(long amount, double perUnit) {
        // Converts minor units back to major and multiplies by a per-unit rate; the prosperity
        // checks compare against this. With two decimals, points(500, 1.0) is 5.0 and points(1250,
        // 0.5) is 12.5 x 0.5 = 6.25. Dividing by a double avoids integer truncation.
        return (amount / Math.pow(10, decimals())) * perUnit;
    }

    private static VillagesConfig config() {
        // The villages section of the server config. Order counts, lifetimes, markups and level
        // thresholds come from here, so the tests follow the server's settings rather than fixed
        // numbers.
        return TraderyConfig.server().villages();
    }

    private static long today(class_4516 helper) {
        // The current day number by the purchase clock. Order expiry days and history days are
        // compared with this value.
        return VillagerPurchases.today(server(helper));
    }

    private static int count(class_3222 player, class_1792 item, boolean plain) {
        int total = 0;
        for (class_1799 stack : player.method_31548().field_7547) {
            // Counts one item across the inventory list in field_7547, split by the stack's
            // method_7985 flag. The condition reads (!flag) == plain, so plain=true counts stacks
            // without the flag and plain=false counts those with it. The tests rely on named()
            // stacks falling in the plain=false group: ten plain and five named loaves count as 10
            // and 5.
            if (stack.method_31574(item) && !stack.method_7985() == plain) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    private static class_1799 named(class_1792 item, int count) {
        class_1799 stack = new class_1799(item, count);
        // A custom name makes the stack differ from a plain stack of the same item; the delivery
        // tests check that such stacks are never taken.
        stack.method_7977(class_2561.method_43470("Heirloom"));
        return stack;
    }

    private static long expectedReward(VillageState village, class_1792 item, double markup) {
        class_1799 stack = new class_1799(item);
        // Recomputes the reward the board should post: fair price, times markup, times the
        // village's price factor, converted to minor units by the currency. orElseThrow fails the
        // test for an item without a fair price. For example, a fair price of 0.4 with markup 1.5
        // and factor 1.0 gives 0.6 major, which is 60 minor with two decimals.
        BigDecimal fair = VillagerMarket.fairPrice(stack).orElseThrow();
        BigDecimal major = fair.multiply(BigDecimal.valueOf(markup))
                .multiply(BigDecimal.valueOf(VillageCommerce.priceFactor(village, stack)));
        return EconomyService.INSTANCE.defaultCurrency().toMinor(major);
    }

    private static Optional<VillageState.Order> order(VillageState village, int id) {
        // Finds an order on the board by id. An empty result means the order left the board, which
        // the tests use to detect both completion and expiry.
        return village.orders().stream().filter(o -> o.id() == id).findFirst();
    }

    /** Orders are posted once a day from what the villagers want, each reward reserved from the treasury. */
    public static void ordersPostedFromTreasury(class_4516 helper) {
        MinecraftServer server = server(helper);
        floor(helper);
        class_1646 a = farmer(helper, new class_2338(1, 1, 1), BELL);
        class_1646 b = farmer(helper, new class_2338(2, 1, 1), BELL);
        // The census runs after both farmers have spawned, so the village counts them and their
        // wants can shape which items are posted.
        Villages.census(helper.method_35943());
        VillageState village = village(helper, BELL);
        long start = minor(1000);
        // Prosperity 0 keeps the village at the first level, which is why index 0 of ordersPerDay
        // gives the expected count. A treasury of 1000 major leaves room for every reward to be
        // reserved.
        Villages.set(server, village, 0, start);

        // postNow takes a long, 42 here, and returns how many orders it posted this call.
        int posted = VillageOrders.postNow(server, village, 42L);
        int expected = config().levels().ordersPerDay().get(0);
        GameTestAsserts.assertValueEqual(helper, posted, expected, "orders of a hamlet");
        GameTestAsserts.assertValueEqual(helper, village.orders().size(), expected, "on the board");
        class_6880<class_3852> farmer = VillagerCompat.holder(class_3852.field_17056);
        long reserved = 0;
        for (VillageState.Order order : village.orders()) {
            class_1792 item = class_7923.field_41178.method_10223(order.item());
            class_1799 stack = new class_1799(item);
            // An item passes if the farmer profession weights it above zero, or if the village has
            // a price shift above 1 whose icon is that item. The second case covers items posted
            // because they are dear here.
            boolean dear = VillageCommerce.priceShifts(village).stream()
                    .anyMatch(s -> s.factor() > 1 && s.icon().method_31574(item));
            helper.method_46226(VillagerMarket.weight(farmer, stack) > 0 || dear,
                    order.item() + " is wanted here");
            helper.method_46226(order.count() >= VillageOrders.MIN_AMOUNT && order.count() <= VillageOrders.MAX_AMOUNT,
                    "8..64 items: " + order.count());
            helper.method_49994(order.restoration(), "no restoration without a raid");
            // Expiry is counted from the posting day, which is today, plus the configured
            // lifetime.
            GameTestAsserts.assertValueEqual(helper, order.expiresDay(),
                    today(helper) + config().orders().lifetimeDays(), "lives orders.lifetimeDays");
            GameTestAsserts.assertValueEqual(helper, order.rewardPerItem(),
                    expectedReward(village, item, config().orders().rewardMarkup()),
                    order.item() + ": fair price x markup x the village's factor");
            // Sums what posting took out of the treasury. For example, 16 items at 50 each reserve
            // 800. The total over all orders must equal the drop from start.
            reserved += order.count() * order.rewardPerItem();
        }
        GameTestAsserts.assertValueEqual(helper, village.treasury(), start - reserved,
                "rewards reserved from the treasury");
        GameTestAsserts.assertValueEqual(helper, village.events().ordersDay(), today(helper),
                "the day is marked");

        // Nothing new on the same day, even with a refreshed board.
        VillageOrders.refresh(server, village);
        GameTestAsserts.assertValueEqual(helper, village.orders().size(), expected,
                "the same day posts nothing more");
        GameTestAsserts.assertValueEqual(helper, VillageOrders.postNow(server, village, 7L), 0,
                "a full board isn't topped up");

        // And a village without treasury money posts nothing at all.
        VillageState poor = village(helper, new class_2338(4, 1, 4));
        Villages.set(server, poor, 0, 0);
        GameTestAsserts.assertValueEqual(helper, VillageOrders.postNow(server, poor, 42L), 0,
                "nothing without money");
        // The farmers are removed so they don't stay in the level after the test.
        a.method_31472();
        b.method_31472();
        helper.method_36036();
    }

    /** Partial delivery pays directly, reserves nothing extra, and counts prosperity per item. */
    public static void deliveryPartialThenFull(class_4516 helper) {
        MinecraftServer server = server(helper);
        floor(helper);
        class_1646 villager = farmer(helper, new class_2338(3, 1, 3), BELL);
        VillageState village = village(helper, BELL);
        // Treasury 100 major and a reward of 0.5 per item. With two decimals these are 10000 and
        // 50, so posting 16 items leaves 10000 - 800 = 9200.
        Villages.set(server, village, 0, minor(100));
        long reward = minor(0.5); // per item

        // postForTests posts a chosen order directly: item, count 16, reward, expiry two days out,
        // not a restoration. Like postNow, it reserves count x reward from the treasury.
        VillageState.Order order = VillageOrders.postForTests(server, village, class_1802.field_8229,
                16, reward, today(helper) + 2, false);
        helper.method_46226(order != null, "posted");
        long treasury = village.treasury();
        GameTestAsserts.assertValueEqual(helper, treasury, minor(100) - 16 * reward, "reserved");

        class_3222 player = player(helper, new class_2338(1, 1, 1));
        setBalance(player, 0);
        player.method_31548().method_7394(new class_1799(class_1802.field_8229, 10));
        // A named stack of the same item is added. Only the ten plain loaves may count toward the
        // order.
        player.method_31548().method_7394(named(class_1802.field_8229, 5)); // the same item, but a named stack

        // First delivery: 10 of the 16 are delivered, and the player is paid 10 x 50 = 500 (with
        // two decimals) out of the sum reserved at posting.
        VillageBoard.Outcome first = VillageOrders.deliver(player, village, order.id());
        helper.method_46226(first.success(), "delivered: " + first.message().getString());
        GameTestAsserts.assertValueEqual(helper, balance(player), 10 * reward, "paid for ten");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8229, true), 0,
                "plain bread taken");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8229, false), 5,
                "named bread kept");
        GameTestAsserts.assertValueEqual(helper, order(village, order.id())
                .map(VillageState.Order::delivered).orElse(-1), 10, "ten delivered");
        // The full reward was reserved at posting time — partial delivery takes nothing more.
        GameTestAsserts.assertValueEqual(helper, village.treasury(), treasury,
                "the reward was reserved already");
        // Prosperity rises one point per major unit paid out for the delivery: 500 minor is 5.0
        // with two decimals. The tolerance allows for double rounding.
        helper.method_46226(Math.abs(village.prosperity() - points(10 * reward, 1.0)) < 1e-6,
                "prosperity: " + village.prosperity());
        // The villagers heard of it.
        helper.method_46226(villager.method_21651().method_19073(player.method_5667(),
                type -> type == class_4139.field_18428) > 0, "villagers heard of it");
        // Receiving the money flags the player in TradePersistence as pending a save.
        helper.method_46226(TradePersistence.villagerTradePending(player),
                "the player is saved with the money");

        // Ten more plain loaves arrive, but only six are still needed. Six are taken and four
        // stay, and the total paid becomes 16 x 50 = 800.
        player.method_31548().method_7394(new class_1799(class_1802.field_8229, 10));
        VillageBoard.Outcome second = VillageOrders.deliver(player, village, order.id());
        helper.method_46226(second.success(), "delivered the rest: " + second.message().getString());
        GameTestAsserts.assertValueEqual(helper, balance(player), 16 * reward, "paid for all sixteen");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8229, true), 4,
                "only what was needed taken");
        // The completed order is gone from the board. The treasury neither gains nor loses,
        // because the whole reward was reserved up front.
        helper.method_46226(order(village, order.id()).isEmpty(), "a done order leaves the board");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), treasury,
                "nothing refunded for a done order");
        villager.method_31472();
        helper.method_36036();
    }

    /** Every refusal path leaves all amounts untouched. */
    public static void deliveryFailsCleanly(class_4516 helper) {
        // No floor or villagers here: the refusals under test don't depend on them.
        MinecraftServer server = server(helper);
        VillageState village = village(helper, BELL);
        Villages.set(server, village, 0, minor(100));
        long reward = minor(0.5);
        VillageState.Order order = VillageOrders.postForTests(server, village, class_1802.field_8229,
                8, reward, today(helper) + 2, false);
        class_3222 player = player(helper, new class_2338(1, 1, 1));
        setBalance(player, 0);
        // Treasury value after the 8-item reservation. Every refusal below must leave it
        // unchanged.
        long treasury = village.treasury();

        // Empty inventory: there is nothing to hand over, so delivery is refused.
        helper.method_49994(VillageOrders.deliver(player, village, order.id()).success(),
                "nothing to deliver");

        player.method_31548().method_7394(named(class_1802.field_8229, 8));
        // Only named bread: refused, and all eight named loaves stay.
        helper.method_49994(VillageOrders.deliver(player, village, order.id()).success(),
                "only named bread");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8229, false), 8,
                "named bread kept");

        player.method_31548().method_7394(new class_1799(class_1802.field_8229, 8));
        // A locked account cannot receive the payment, so the delivery must not take the plain
        // bread either. The unlock sits in finally so that a failing assertion doesn't leave the
        // account locked for the steps after it.
        EconomyService.INSTANCE.setLocked(account(player), true);
        try {
            helper.method_49994(VillageOrders.deliver(player, village, order.id()).success(),
                    "locked account: refused");
        } finally {
            EconomyService.INSTANCE.setLocked(account(player), false);
        }
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8229, true), 8, "items untouched");
        GameTestAsserts.assertValueEqual(helper, balance(player), 0L, "no money");
        GameTestAsserts.assertValueEqual(helper, order(village, order.id())
                .map(VillageState.Order::delivered).orElse(-1), 0, "order untouched");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), treasury, "treasury untouched");

        // An id that was never posted is refused.
        helper.method_49994(VillageOrders.deliver(player, village, 9999).success(), "unknown order");

        // An expired order with items present: nothing moves, and the reward goes back.
        VillageState.Order old = VillageOrders.postForTests(server, village, class_1802.field_8279,
                8, reward, today(helper), false);
        // This order's expiry day is today, which already counts as expired, so delivering its
        // eight apples is refused while they sit in the inventory.
        player.method_31548().method_7394(new class_1799(class_1802.field_8279, 8));
        // before is read after the old order's reward was reserved. The refusal must return that
        // reservation: 8 x 50 = 400 minor with two decimals.
        long before = village.treasury();
        helper.method_49994(VillageOrders.deliver(player, village, old.id()).success(), "expired order");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8279, true), 8, "apples kept");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), before + 8 * reward,
                "its reward went back");
        helper.method_36036();
    }

    /** A new board day drops overdue orders and gives their reserved rewards back. */
    public static void ordersExpireRefunded(class_4516 helper) {
        MinecraftServer server = server(helper);
        VillageState village = village(helper, BELL);
        // Start 100 major and reward 0.25. With two decimals these are 10000 and 25. Posting 20
        // and 10 items reserves 500 + 250, leaving 9250.
        long start = minor(100);
        Villages.set(server, village, 0, start);
        long reward = minor(0.25);
        VillageState.Order expired = VillageOrders.postForTests(server, village, class_1802.field_8229,
                20, reward, today(helper), false);
        VillageState.Order alive = VillageOrders.postForTests(server, village, class_1802.field_8279,
                10, reward, today(helper) + 1, false);
        helper.method_46226(expired != null && alive != null, "posted");

        // Rebuilds the events with today in the first field and every other field copied from e,
        // so only that day value changes before the refresh.
        VillageState.Events e = village.events();
        Villages.setEvents(server, village, new VillageState.Events(today(helper), e.nextOrderId(),
                e.nextMarketDay(), e.caravanDay(), e.restorationUntil(), e.raidActive()));
        // refresh drops the order whose expiry day is today and returns its reservation: 9250 +
        // 500 = 9750, which is start - 10 x reward. The order expiring tomorrow stays reserved.
        VillageOrders.refresh(server, village);

        helper.method_46226(order(village, expired.id()).isEmpty(), "expired order gone");
        helper.method_46226(order(village, alive.id()).isPresent(), "live order stays");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), start - 10 * reward,
                "the expired reward is back, the live one still reserved");
        helper.method_36036();
    }

    /** During a restoration the board posts restoration orders at a higher markup. */
    public static void restorationOrders(class_4516 helper) {
        MinecraftServer server = server(helper);
        VillageState village = village(helper, BELL);
        Villages.set(server, village, 0, minor(1000));
        // Starts a restoration with the argument 3. While it lasts, postNow adds restoration
        // orders.
        Villages.startRestoration(server, village, 3);

        // postNow with the long 1. The loop below looks for the four restoration items among
        // whatever it posted.
        VillageOrders.postNow(server, village, 1L);

        // Restoration rewards multiply both markups. For example, 1.5 x 2.0 = 3.0 times the fair
        // price, then the village factor on top.
        double markup = config().orders().rewardMarkup() * config().threats().restorationMarkup();
        // Each of these four items must appear as a restoration order carrying that reward.
        List<class_1792> expected = List.of(class_1802.field_8118, class_1802.field_8280, class_1802.field_20412,
                class_1802.field_8810);
        for (class_1792 item : expected) {
            class_2960 id = class_7923.field_41178.method_10221(item);
            Optional<VillageState.Order> found = village.orders().stream()
                    .filter(o -> o.restoration() && o.item().equals(id)).findFirst();
            helper.method_46226(found.isPresent(), "restoration order for " + id);
            // found.get() is reached only after the presence assertion, which stops the test when
            // the order is missing.
            GameTestAsserts.assertValueEqual(helper, found.get().rewardPerItem(),
                    expectedReward(village, item, markup), id + ": restoration reward");
        }
        // Restoration orders come in addition to the regular ones, and the regular count stays
        // within the first level's daily number.
        long regular = village.orders().stream().filter(o -> !o.restoration()).count();
        helper.method_46226(regular <= config().levels().ordersPerDay().get(0),
                "regular orders on top, as many as the level gives");
        helper.method_36036();
    }

    /** Clears the structure's roof over the area, from y=2 up. */
    private static void openRoof(class_4516 helper, int size) {
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                // Scans y=2 to 31 over the square and replaces only cells of the one block type
                // the check matches. The floor and anything at y=1 stay. Projects that build
                // upward need this headroom.
                for (int y = 2; y < 32; y++) {
                    if (helper.method_35980(new class_2338(x, y, z)).method_27852(class_2246.field_10499)) {
                        helper.method_35984(new class_2338(x, y, z), class_2246.field_10124);
                    }
                }
            }
        }
    }

    /** Funding pays once, builds the project, and refuses when unaffordable or locked. */
    public static void projectFunding(class_4516 helper) {
        MinecraftServer server = server(helper);
        floor(helper);
        openRoof(helper, 5);
        class_1646 villager = farmer(helper, new class_2338(3, 1, 3), BELL);
        VillageState village = village(helper, BELL);
        // Prosperity and treasury are both zero, so the project money can only come from the
        // player.
        Villages.set(server, village, 0, 0);
        class_3222 player = player(helper, new class_2338(1, 1, 1));
        long start = minor(1000);
        setBalance(player, start);
        // The project's configured major cost, converted to minor units, is what the player must
        // lose.
        long cost = EconomyService.INSTANCE.defaultCurrency()
                .toMinor(VillageProjects.get(VillageBoardGameTests.STREET_LAMPS).orElseThrow().cost());
        // The build space runs from the relative origin to (4,4,4), converted to absolute corners.
        class_3341 space = class_3341.method_34390(
                helper.method_36052(class_2338.field_10980), helper.method_36052(new class_2338(4, 4, 4)));

        // This five-argument fund passes 4 and the space. The refusals further down use the
        // three-argument overload.
        VillageBoard.Outcome funded = VillageFunding.fund(player, village, VillageBoardGameTests.STREET_LAMPS, 4, space);
        helper.method_46226(funded.success(), "funded: " + funded.message().getString());
        GameTestAsserts.assertValueEqual(helper, balance(player), start - cost, "paid");
        helper.method_46226(village.projects().contains(VillageBoardGameTests.STREET_LAMPS.toString()), "the village has it");
        // Prosperity gains half a point per major unit paid. A cost of 1250 minor with two
        // decimals gives 12.5 x 0.5 = 6.25.
        helper.method_46226(Math.abs(village.prosperity() - points(cost, 0.5)) < 1e-6,
                "prosperity: cost x 0.5");
        // With the lamps project built, the village's effects report a visit chance of 0.10.
        helper.method_46226(Math.abs(VillageProjects.effects(village).visitChance() - 0.10) < 1e-9,
                "its effect counts");
        helper.method_46226(villager.method_21651().method_19073(player.method_5667(),
                type -> type == class_4139.field_18426) > 0, "the villagers are grateful");

        long after = balance(player);
        // Refused in turn: funding the same project a second time, WORKSHOPS at the first level,
        // and an id with no project. None of them may charge.
        helper.method_49994(VillageFunding.fund(player, village, VillageBoardGameTests.STREET_LAMPS).success(),
                "once per village");
        helper.method_49994(VillageFunding.fund(player, village, VillageBoardGameTests.WORKSHOPS).success(),
                "workshops need a bigger village");
        helper.method_49994(VillageFunding.fund(player, village,
                new class_2960("tradery", "no_such_project")).success(), "unknown project");
        GameTestAsserts.assertValueEqual(helper, balance(player), after, "refusals cost nothing");

        // A balance of 10 minor units is below the granary's cost, so funding must be refused.
        setBalance(player, 10);
        helper.method_49994(VillageFunding.fund(player, village, VillageBoardGameTests.GRANARY).success(), "not enough money");
        setBalance(player, start);
        // A locked account with enough money still refuses. The unlock sits in finally so the
        // account is never left locked.
        EconomyService.INSTANCE.setLocked(account(player), true);
        try {
            helper.method_49994(VillageFunding.fund(player, village, VillageBoardGameTests.GRANARY).success(),
                    "locked account");
        } finally {
            EconomyService.INSTANCE.setLocked(account(player), false);
        }
        GameTestAsserts.assertValueEqual(helper, balance(player), start, "nothing charged");
        helper.method_49994(village.projects().contains(VillageBoardGameTests.GRANARY.toString()), "nothing built");
        villager.method_31472();
        helper.method_36036();
    }

    /** The watch post builds by the bell, brings the village a golem and lessens raid losses. */
    public static void projectIronGolem(class_4516 helper) {
        MinecraftServer server = server(helper);
        floor(helper);
        openRoof(helper, 5);
        // The bell sits on the area's edge at z=4, and the player stands beside it at x=0.
        class_2338 bell = new class_2338(2, 1, 4);
        helper.method_35984(bell, class_2246.field_16332);
        VillageState village = village(helper, bell);
        // Prosperity at the second threshold (index 1) puts the village at level 2, which the
        // watch post needs. The treasury stays 0.
        Villages.set(server, village, config().levels().thresholds().get(1), 0L);
        class_3222 player = player(helper, new class_2338(0, 1, 4));
        setBalance(player, minor(1000));

        // Golems are counted in a box grown by 12 around the bell both before and after, so any
        // golem already present doesn't skew the count.
        class_238 around = new class_238(helper.method_36052(bell)).method_1014(12.0);
        int golemsBefore = helper.method_35943().method_18467(class_1439.class, around).size();
        // The area reaches y=6, higher than in the other project tests.
        class_3341 area = class_3341.method_34390(
                helper.method_36052(class_2338.field_10980), helper.method_36052(new class_2338(4, 6, 4)));
        VillageBoard.Outcome funded = VillageFunding.fund(player, village, VillageBoardGameTests.WATCH_POST, 4, area);
        helper.method_46226(funded.success(), "funded: " + funded.message().getString());

        // Exactly one block of the type the loop counts must stand in the area; the message takes
        // it as the sign of the post.
        int pumpkins = 0;
        for (class_2338 pos : class_2338.method_10094(area.method_35415(), area.method_35416(),
                area.method_35417(), area.method_35418(), area.method_35419(), area.method_35420())) {
            if (helper.method_35943().method_8320(pos).method_27852(class_2246.field_10147)) {
                pumpkins++;
            }
        }
        GameTestAsserts.assertValueEqual(helper, pumpkins, 1, "the watch post stands by the bell");
        List<class_1439> golems = helper.method_35943().method_18467(class_1439.class, around);
        GameTestAsserts.assertValueEqual(helper, golems.size(), golemsBefore + 1, "a golem by its post");
        // Takes the last golem in the returned list as the new one.
        class_1439 golem = golems.get(golems.size() - 1);
        helper.method_49994(golem.method_6496(), "the village's golem, not a player's");
        // The golem's block y must not exceed the bell's absolute y.
        helper.method_46226(golem.method_31478() <= helper.method_36052(bell).method_10264(),
                "the golem stands on the ground by its post, not on its roof: " + golem.method_24515());
        helper.method_46226(VillageProjects.effects(village).raidLoss() < 1,
                "raids hurt less");
        // Removes every golem found, including any that were already there, then the bell.
        golems.forEach(class_1297::method_31472);
        helper.method_35984(bell, class_2246.field_10124);
        helper.method_36036();
    }

    /** The market stall builds three configured vendors and a board, paid for by the player. */
    public static void projectMarketStall(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        class_2338 bell = new class_2338(2, 1, 4);
        helper.method_35984(bell, class_2246.field_16332);
        VillageState village = village(helper, bell);
        Villages.set(server, village, config().levels().thresholds().get(1), 0L);
        class_3222 player = player(helper, new class_2338(0, 1, 4));
        long start = minor(1000);
        setBalance(player, start);
        class_3341 area = class_3341.method_34390(
                helper.method_36052(class_2338.field_10980), helper.method_36052(new class_2338(4, 4, 4)));

        // A blocked cell in the space refuses before any money moves.
        openRoof(helper, 5);
        // One cell of the space is filled with a block the stall's room check rejects, so funding
        // must refuse before any money moves.
        helper.method_35984(new class_2338(2, 1, 1), class_2246.field_10445);
        VillageBoard.Outcome refused = VillageFunding.fund(player, village,
                VillageBoardGameTests.MARKET_STALL, 4, area);
        helper.method_49994(refused.success(), "no room");
        GameTestAsserts.assertValueEqual(helper, balance(player), start, "nothing charged");
        helper.method_49994(village.projects().contains(VillageBoardGameTests.MARKET_STALL.toString()), "nothing built");

        // With the cell freed the stall builds.
        helper.method_35984(new class_2338(2, 1, 1), class_2246.field_10479);
        // With that cell switched to another block type, the same call succeeds. The check accepts
        // this block in the stall's space.
        VillageBoard.Outcome built = VillageFunding.fund(player, village,
                VillageBoardGameTests.MARKET_STALL, 4, area);
        helper.method_46226(built.success(), "built: " + built.message().getString());
        long cost = EconomyService.INSTANCE.defaultCurrency()
                .toMinor(VillageProjects.get(VillageBoardGameTests.MARKET_STALL).orElseThrow().cost());
        GameTestAsserts.assertValueEqual(helper, balance(player), start - cost, "paid");

        // Walks every cell of the area. It expects three vendor entities, each configured, exactly
        // one village board, and no cell of the type the message calls jigsaw.
        int vendors = 0;
        int boards = 0;
        for (class_2338 pos : class_2338.method_10094(area.method_35415(), area.method_35416(),
                area.method_35417(), area.method_35418(), area.method_35419(), area.method_35420())) {
            if (level.method_8321(pos) instanceof VendingBlockEntity vendor) {
                vendors++;
                helper.method_46226(vendor.settings().isConfigured(), "the stall's vendor has an offer");
            }
            if (level.method_8320(pos).method_27852(TraderyBlocks.VILLAGE_BOARD.get())) {
                boards++;
            }
            helper.method_49994(level.method_8320(pos).method_27852(class_2246.field_16540), "no jigsaw left");
        }
        GameTestAsserts.assertValueEqual(helper, vendors, 3, "three vendors");
        GameTestAsserts.assertValueEqual(helper, boards, 1, "with a board");
        // The bell must survive the build. waitsForSave is then checked at two cells, the origin
        // and (4,0,3), and passes if either is pending a save along with the payment.
        helper.method_46226(level.method_8320(helper.method_36052(bell)).method_27852(class_2246.field_16332), "the bell stays");
        // The money is paid: the stall waits for a save along with it.
        helper.method_46226(TradePersistence.waitsForSave(level, helper.method_36052(class_2338.field_10980))
                || TradePersistence.waitsForSave(level, helper.method_36052(new class_2338(4, 0, 3))),
                "the stall is saved with the money");
        helper.method_36036();
    }

    /**
     * The lamps project: nothing without a spot for a lamp, then one lantern for this short
     * street — hanging from its own arm, with base, pole and headroom checks.
     */
    public static void projectStreetLamps(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        openRoof(helper, 5);
        class_2338 bell = new class_2338(2, 1, 4);
        helper.method_35984(bell, class_2246.field_16332);
        VillageState village = village(helper, bell);
        Villages.set(server, village, 0, 0);
        class_3222 player = player(helper, new class_2338(0, 1, 4));
        long start = minor(1000);
        setBalance(player, start);
        // The area reaches from y=-2 to 8, so the ground, the pole and the lantern all lie inside
        // it.
        class_3341 area = class_3341.method_34390(
                helper.method_36052(new class_2338(0, -2, 0)), helper.method_36052(new class_2338(4, 8, 4)));
        // A street along z=0, every other floor cell but the bell's filled in: no spot for a lamp.
        for (int x = 0; x < 5; x++) {
            // Row z=0 becomes the street.
            helper.method_35984(new class_2338(x, 0, 0), class_2246.field_10194);
            for (int z = 1; z < 5; z++) {
                // Every other surface cell except the bell's is overwritten. With that, no spot is
                // left for a lamp and funding is refused.
                if (x != bell.method_10263() || z != bell.method_10260()) {
                    helper.method_35984(new class_2338(x, 0, z), class_2246.field_10382);
                }
            }
        }

        VillageBoard.Outcome refused = VillageFunding.fund(player, village, VillageBoardGameTests.STREET_LAMPS, 4, area);
        helper.method_49994(refused.success(), "no spot for lamps");
        GameTestAsserts.assertValueEqual(helper, balance(player), start, "nothing charged");
        helper.method_49994(village.projects().contains(VillageBoardGameTests.STREET_LAMPS.toString()), "nothing built");

        // With the floor back the lamp finds its spot.
        floor(helper);
        // floor() restored the whole floor, including the street row, so the street has to be laid
        // again.
        for (int x = 0; x < 5; x++) {
            helper.method_35984(new class_2338(x, 0, 0), class_2246.field_10194);
        }
        VillageBoard.Outcome built = VillageFunding.fund(player, village, VillageBoardGameTests.STREET_LAMPS, 4, area);
        helper.method_46226(built.success(), "built: " + built.message().getString());
        long cost = EconomyService.INSTANCE.defaultCurrency()
                .toMinor(VillageProjects.get(VillageBoardGameTests.STREET_LAMPS).orElseThrow().cost());
        GameTestAsserts.assertValueEqual(helper, balance(player), start - cost, "paid");

        List<class_2338> lanterns = new ArrayList<>();
        for (class_2338 pos : class_2338.method_10094(area.method_35415(), area.method_35416(),
                area.method_35417(), area.method_35418(), area.method_35419(), area.method_35420())) {
            if (level.method_8320(pos).method_27852(class_2246.field_16541)) {
                lanterns.add(pos.method_10062());
            }
        }
        // A single lantern for this 5-cell street. The lamp plan spaces lamps further apart than
        // the street is long.
        GameTestAsserts.assertValueEqual(helper, lanterns.size(), 1,
                "one light: lamps stand 10 apart");
        class_2338 lantern = lanterns.get(0);
        // The lantern's state property must be true, and the block directly above it must be the
        // arm's type.
        helper.method_46226(level.method_8320(lantern).method_11654(class_3749.field_16545),
                "the lantern hangs");
        helper.method_46226(level.method_8320(lantern.method_10084()).method_27852(class_2246.field_10620),
                "from the arm");
        // The lantern's z must equal the street row's absolute z, which is relative z=0.
        GameTestAsserts.assertValueEqual(helper, lantern.method_10260(),
                helper.method_36052(new class_2338(0, 0, 0)).method_10260(), "over the street");
        // The column above the street stays open.
        class_2338 street = new class_2338(lantern.method_10263(),
                helper.method_36052(class_2338.field_10980).method_10264(), lantern.method_10260());
        // street is the cell under the lantern at the relative origin's absolute height. The three
        // cells above it must be empty, so walkers pass underneath.
        for (int dy = 1; dy <= 3; dy++) {
            helper.method_46226(level.method_8320(street.method_10086(dy)).method_26215(),
                    "headroom over the street at +" + dy);
        }
        // The pole beside the street: a wall for a base, posts above, joined to the arm at the top.
        class_2338 post = street.method_10093(class_2350.field_11035);
        // post is the street cell's neighbour in one fixed direction. Above it the checks expect a
        // wall base at +1, pole blocks from +2 to +5, and at +5 the property that connects the
        // pole to the arm.
        helper.method_46226(level.method_8320(post.method_10084()).method_27852(class_2246.field_10625), "a wall for a base");
        for (int dy = 2; dy <= 5; dy++) {
            helper.method_46226(level.method_8320(post.method_10086(dy)).method_27852(class_2246.field_10620),
                    "the pole at +" + dy);
        }
        helper.method_46226(level.method_8320(post.method_10086(5)).method_11654(class_2354.field_10905),
                "the pole joins the arm");
        // The bell must survive. The last check is handed to the helper as a lambda instead of
        // being asserted here, and no success call follows. The test therefore ends on plan(...,
        // false) for the lit street returning an empty list.
        helper.method_46226(level.method_8320(helper.method_36052(bell)).method_27852(class_2246.field_16332),
                "the bell stays");
        // Once lit, the street needs no further lamp.
        helper.method_36018(() -> helper.method_46226(
                VillageLamps.plan(level, village, 4, area, false).isEmpty(),
                "a lit street needs no lamp"));
    }

    /** The granary project: hay and a composter inside the bounds, the bell stays. */
    public static void projectGranary(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        openRoof(helper, 5);
        class_2338 bell = new class_2338(2, 1, 4);
        helper.method_35984(bell, class_2246.field_16332);
        VillageState village = village(helper, bell);
        Villages.set(server, village, 0, 0);
        class_3222 player = player(helper, new class_2338(0, 1, 4));
        long start = minor(1000);
        setBalance(player, start);
        // The area reaches y=5 above the floor.
        class_3341 area = class_3341.method_34390(
                helper.method_36052(class_2338.field_10980), helper.method_36052(new class_2338(4, 5, 4)));
        // A blocked cell must refuse the granary with nothing charged. It is cleared before the
        // real build.
        helper.method_35984(new class_2338(2, 1, 1), class_2246.field_10445);
        VillageBoard.Outcome refused = VillageFunding.fund(player, village, VillageBoardGameTests.GRANARY, 4, area);
        helper.method_49994(refused.success(), "no room");
        GameTestAsserts.assertValueEqual(helper, balance(player), start, "nothing charged");
        helper.method_35984(new class_2338(2, 1, 1), class_2246.field_10124);

        VillageBoard.Outcome built = VillageFunding.fund(player, village, VillageBoardGameTests.GRANARY, 4, area);
        helper.method_46226(built.success(), "built: " + built.message().getString());
        // The configured granary cost in minor units; the player's balance must drop by exactly
        // this.
        long cost = EconomyService.INSTANCE.defaultCurrency()
                .toMinor(VillageProjects.get(VillageBoardGameTests.GRANARY).orElseThrow().cost());
        GameTestAsserts.assertValueEqual(helper, balance(player), start - cost, "paid");
        helper.method_46226(village.projects().contains(VillageBoardGameTests.GRANARY.toString()), "the village has it");
        // The area must hold exactly five blocks of the hay type and one composter.
        int hay = 0;
        int composters = 0;
        for (class_2338 pos : class_2338.method_10094(area.method_35415(), area.method_35416(),
                area.method_35417(), area.method_35418(), area.method_35419(), area.method_35420())) {
            if (level.method_8320(pos).method_27852(class_2246.field_10359)) {
                hay++;
            }
            if (level.method_8320(pos).method_27852(class_2246.field_17563)) {
                composters++;
            }
        }
        GameTestAsserts.assertValueEqual(helper, hay, 5, "the granary's hay");
        GameTestAsserts.assertValueEqual(helper, composters, 1, "and its composter");
        helper.method_46226(level.method_8320(helper.method_36052(bell)).method_27852(class_2246.field_16332),
                "the bell stays");
        // As with the stall, the save flag is checked at two cells of the area, the origin and
        // (4,0,4), and either one suffices.
        helper.method_46226(TradePersistence.waitsForSave(level, helper.method_36052(class_2338.field_10980))
                || TradePersistence.waitsForSave(level, helper.method_36052(new class_2338(4, 0, 4))),
                "the building is saved with the money");
        helper.method_36036();
    }

    /**
     * The paving project: every street cell is paved, a dip in the street is filled level,
     * and nothing at all happens without a street.
     */
    public static void projectPavedStreets(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        openRoof(helper, 5);
        class_2338 bell = new class_2338(2, 1, 4);
        helper.method_35984(bell, class_2246.field_16332);
        VillageState village = village(helper, bell);
        // Level 2 prosperity, the same as the other projects that need a bigger village.
        Villages.set(server, village, config().levels().thresholds().get(1), 0L);
        class_3222 player = player(helper, new class_2338(0, 1, 4));
        long start = minor(1000);
        setBalance(player, start);
        // The area starts at y=-2, so the dip one block below the street lies inside it.
        class_3341 area = class_3341.method_34390(
                helper.method_36052(new class_2338(0, -2, 0)), helper.method_36052(new class_2338(4, 4, 4)));

        // No walkway yet: nothing to pave, nothing to pay.
        VillageBoard.Outcome refused = VillageFunding.fund(player, village, VillageBoardGameTests.PAVED_STREETS, 4, area);
        // Without any street there is nothing to pave: funding is refused and the balance is
        // unchanged.
        helper.method_49994(refused.success(), "no streets to pave");
        GameTestAsserts.assertValueEqual(helper, balance(player), start, "nothing charged");

        // A street line at z=0 with one other block in it at x=1 and a dip one block lower at x=3.
        for (int x = 0; x < 5; x++) {
            // Row z=0 becomes the street line.
            helper.method_35984(new class_2338(x, 0, 0), class_2246.field_10194);
        }
        // x=1 holds a different block, yet the check below still expects that cell paved.
        helper.method_35984(new class_2338(1, 0, 0), class_2246.field_10219);
        // At x=3 the cell at y=0 is cleared and the street block is set at y=-1. This makes a dip
        // one block lower, which paving must fill up to y=0.
        helper.method_35984(new class_2338(3, 0, 0), class_2246.field_10124);
        helper.method_35984(new class_2338(3, -1, 0), class_2246.field_10194);

        VillageBoard.Outcome paved = VillageFunding.fund(player, village, VillageBoardGameTests.PAVED_STREETS, 4, area);
        helper.method_46226(paved.success(), "paved: " + paved.message().getString());
        long cost = EconomyService.INSTANCE.defaultCurrency()
                .toMinor(VillageProjects.get(VillageBoardGameTests.PAVED_STREETS).orElseThrow().cost());
        GameTestAsserts.assertValueEqual(helper, balance(player), start - cost, "paid");
        helper.method_46226(village.projects().contains(VillageBoardGameTests.PAVED_STREETS.toString()),
                "the village has it");
        // Each of the five street cells at y=0 must be one of the two paved block types.
        for (int x = 0; x < 5; x++) {
            class_2680 state = level.method_8320(helper.method_36052(new class_2338(x, 0, 0)));
            helper.method_46226(state.method_27852(class_2246.field_10445) || state.method_27852(class_2246.field_10056),
                    "paved at x=" + x + ": " + state);
        }
        // The cell at y=1 above the former dip must stay empty, so the fill stops at street
        // height.
        helper.method_46226(level.method_8320(helper.method_36052(new class_2338(3, 1, 0))).method_26215(),
                "the filled dip is level with the street");

        // Everything is paved now: paving again finds nothing left to do.
        GameTestAsserts.assertValueEqual(helper,
                VillageStreets.pave(level, village, 4, area), 0, "nothing left to pave");
        // The floor beside the street is left untouched.
        helper.method_46226(level.method_8320(helper.method_36052(new class_2338(1, 0, 1)))
                .method_27852(class_2246.field_10340), "the floor beside the street stays");
        // By this point a second pave has returned 0 and the floor cell beside the street at
        // (1,0,1) still holds the floor block.
        helper.method_36036();
    }

    /** A building gets a path to the nearest street; without a street near, nothing is laid. */
    public static void streetsConnectBuilding(class_4516 helper) {
        server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        openRoof(helper, 5);
        // Plain ground over the whole floor.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                // The whole surface at y=0 gets one ground block, so only the street laid next
                // stands out.
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10219);
            }
        }
        VillageState village = village(helper, BELL);
        // A street along x=4; the building stands at x=0..1, z=1..3.
        for (int z = 0; z < 5; z++) {
            // A street along x=4 across every z.
            helper.method_35984(new class_2338(4, 0, z), class_2246.field_10194);
        }
        // The building's box spans x=0..1, y=0..3, z=1..3, converted to absolute corners.
        class_3341 box = class_3341.method_34390(
                helper.method_36052(new class_2338(0, 0, 1)), helper.method_36052(new class_2338(1, 3, 3)));

        // The path crosses x=2..3 to the street: two blocks.
        int laid = VillageStreets.connect(level, village, box);
        // connect returns how many blocks it laid. From the building's edge at x=1, the cells x=2
        // and x=3 reach the street at x=4, which makes 2.
        GameTestAsserts.assertValueEqual(helper, laid, 2,
                "two blocks of path between the building and the street");
        // The path's first block lies at x=2, in one of the box's z rows 1 to 3.
        helper.method_46226(level.method_8320(helper.method_36052(new class_2338(2, 0, 1))).method_27852(class_2246.field_10194)
                || level.method_8320(helper.method_36052(new class_2338(2, 0, 2))).method_27852(class_2246.field_10194)
                || level.method_8320(helper.method_36052(new class_2338(2, 0, 3))).method_27852(class_2246.field_10194),
                "the path starts at the building's edge");
        // The ground under the building stays untouched.
        helper.method_46226(level.method_8320(helper.method_36052(new class_2338(0, 0, 2))).method_27852(class_2246.field_10219),
                "nothing inside the building");

        // With the street and the path gone, no street is near the building.
        for (int z = 0; z < 5; z++) {
            // The street is turned back into ground.
            helper.method_35984(new class_2338(4, 0, z), class_2246.field_10219);
        }
        // The path cells x=2..3, z=1..3 are reset too, whichever row the path ran along.
        for (int x = 2; x < 4; x++) {
            for (int z = 1; z < 4; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10219);
            }
        }
        // The search starts from the box at the height returned by its method_35416, the getter
        // the area loops pass second. It may still find street blocks in the world beyond the test
        // area, so the check only fails on a find inside x=0..4, z=0..4.
        class_2338 street = VillageStreets.nearestStreet(level, box, box.method_35416());
        if (street != null) {
            // A street found must lie outside the test's area.
            class_2338 local = helper.method_36054(street);
            helper.method_46226(local.method_10263() < 0 || local.method_10263() > 4 || local.method_10260() < 0
                    || local.method_10260() > 4, "no street left in the test's area, found one at " + local);
        } else {
            // With no street found, connect must lay nothing.
            GameTestAsserts.assertValueEqual(helper, VillageStreets.connect(level, village, box), 0,
                    "no street near");
        }
        helper.method_36036();
    }

    /**
     * The bell cell most tests use: the relative corner at y=1, standing on floor().
     */
    private static final class_2338 BELL = new class_2338(0, 1, 0);
    /**
     * Project ids in the mod's namespace, passed to VillageFunding and looked up with
     * VillageProjects.get for their costs.
     */
    private static final class_2960 STREET_LAMPS = new class_2960("tradery", "street_lamps");
    private static final class_2960 GRANARY = new class_2960("tradery", "granary");
    private static final class_2960 WORKSHOPS = new class_2960("tradery", "workshops");
    private static final class_2960 WATCH_POST = new class_2960("tradery", "watch_post");
    private static final class_2960 MARKET_STALL = new class_2960("tradery", "market_stall");
    private static final class_2960 PAVED_STREETS = new class_2960("tradery", "paved_streets");

    /**
     * All 18 public tests in this class are registered here, each once, under its name. Static
     * fields are initialised in text order, so BELL and the project ids already exist when any
     * test runs.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("board_orders_posted_from_treasury", VillageBoardGameTests::ordersPostedFromTreasury),
            new TraderyGameTests.Entry("board_delivery_partial_then_full", VillageBoardGameTests::deliveryPartialThenFull),
            new TraderyGameTests.Entry("board_delivery_fails_cleanly", VillageBoardGameTests::deliveryFailsCleanly),
            new TraderyGameTests.Entry("board_orders_expire_refunded", VillageBoardGameTests::ordersExpireRefunded),
            new TraderyGameTests.Entry("board_restoration_orders", VillageBoardGameTests::restorationOrders),
            new TraderyGameTests.Entry("board_project_funding", VillageBoardGameTests::projectFunding),
            new TraderyGameTests.Entry("board_project_iron_golem", VillageBoardGameTests::projectIronGolem),
            new TraderyGameTests.Entry("board_project_market_stall", VillageBoardGameTests::projectMarketStall),
            new TraderyGameTests.Entry("board_menu_validates_clicks", VillageBoardGameTests::menuValidatesClicks),
            new TraderyGameTests.Entry("board_data_bounded", VillageBoardGameTests::dataBounded),
            new TraderyGameTests.Entry("board_on_market_stalls", VillageBoardGameTests::boardOnMarketStalls),
            new TraderyGameTests.Entry("board_bell_info", VillageBoardGameTests::bellInfo),
            new TraderyGameTests.Entry("board_donation", VillageBoardGameTests::donation),
            new TraderyGameTests.Entry("board_treasury_history", VillageBoardGameTests::treasuryHistory),
            new TraderyGameTests.Entry("board_project_street_lamps", VillageBoardGameTests::projectStreetLamps),
            new TraderyGameTests.Entry("board_project_granary", VillageBoardGameTests::projectGranary),
            new TraderyGameTests.Entry("board_project_paved_streets", VillageBoardGameTests::projectPavedStreets),
            new TraderyGameTests.Entry("streets_connect_building", VillageBoardGameTests::streetsConnectBuilding));

    /** The board's menu only acts on valid clicks from nearby, and the rate limit holds. */
    public static void menuValidatesClicks(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        class_2338 board = new class_2338(1, 1, 1);
        // The board block the window checks reach and validity against.
        helper.method_35984(board, TraderyBlocks.VILLAGE_BOARD.get());
        VillageState village = village(helper, BELL);
        Villages.set(server, village, 0, minor(100));
        long reward = minor(0.5);
        // A single bread order, so the window lists exactly one order at index 0.
        VillageOrders.postForTests(server, village, class_1802.field_8229, 8, reward,
                today(helper) + 2, false);

        class_3222 player = player(helper, new class_2338(2, 1, 1));
        setBalance(player, 0);
        // The window is built from a snapshot of the village for this player at the board's
        // absolute position, with window id 1.
        VillageBoardMenu menu = new VillageBoardMenu(1, player.method_31548(),
                VillageBoard.snapshot(player, village, helper.method_36052(board)),
                level, village.key());

        // Invalid ids and indexes.
        helper.method_49994(menu.method_7604(player, -1), "negative id");
        // Each malformed click returns false: the raw id -1, a delivery at index 1 when only one
        // order is shown, a project index equal to MAX_PROJECTS, rent at index 1, and action 9.
        helper.method_49994(menu.method_7604(player, VillageBoardMenu.buttonId(VillageBoardMenu.DELIVER, 1)),
                "no second order shown");
        helper.method_49994(menu.method_7604(player, VillageBoardMenu.buttonId(VillageBoardMenu.FUND, VillageBoardMenu.MAX_PROJECTS)),
                "project index out of range");
        helper.method_49994(menu.method_7604(player, VillageBoardMenu.buttonId(VillageBoardMenu.RENT, 1)),
                "rent takes index 0");
        helper.method_49994(menu.method_7604(player, VillageBoardMenu.buttonId(9, 0)),
                "unknown action");

        // Too far away: no delivery, and the window is no longer valid.
        player.method_31548().method_7394(new class_1799(class_1802.field_8229, 8));
        // 20 blocks along x from the board is out of reach. The window reports itself invalid, and
        // the delivery click is refused with all eight loaves kept.
        class_243 far = class_243.method_24953(helper.method_36052(board)).method_1031(20.0, 0.0, 0.0);
        player.method_5814(far.field_1352, far.field_1351, far.field_1350);
        helper.method_49994(menu.method_7597(player), "out of reach");
        helper.method_49994(menu.method_7604(player, VillageBoardMenu.buttonId(VillageBoardMenu.DELIVER, 0)),
                "no clicks from afar");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8229, true), 8,
                "nothing delivered from afar");

        // Close enough: delivery works, and fresh data is synced to the window.
        class_243 near = class_243.method_24955(helper.method_36052(new class_2338(2, 1, 1)));
        // Back beside the board, the same delivery click succeeds.
        player.method_5814(near.field_1352, near.field_1351, near.field_1350);
        helper.method_46226(menu.method_7604(player, VillageBoardMenu.buttonId(VillageBoardMenu.DELIVER, 0)),
                "delivered through the window");
        GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8229, true), 0,
                "bread handed over");
        GameTestAsserts.assertValueEqual(helper, balance(player), 8 * reward, "paid");
        // A successful click rebuilds the window's data: the finished order is no longer in it.
        helper.method_46226(menu.data().orders().isEmpty(), "the window got fresh data");

        // A fresh player hammering the button hits the rate cap: the eleventh click is dropped.
        VillageOrders.postForTests(server, village, class_1802.field_8279, 8, reward,
                today(helper) + 2, false);
        // A second player with its own window (id 2), so its click count starts from nothing.
        class_3222 fast = player(helper, new class_2338(2, 1, 1));
        VillageBoardMenu fastMenu = new VillageBoardMenu(2, fast.method_31548(),
                VillageBoard.snapshot(fast, village, helper.method_36052(board)),
                level, village.key());
        // ACTIONS_PER_WINDOW delivery clicks with no apples in the inventory. They fail, yet they
        // still use up the allowance.
        for (int i = 0; i < VendingTrades.ACTIONS_PER_WINDOW; i++) {
            fastMenu.method_7604(fast, VillageBoardMenu.buttonId(VillageBoardMenu.DELIVER, 0));
        }
        fast.method_31548().method_7394(new class_1799(class_1802.field_8279, 8));
        // With the apples added, one more click is dropped by the limit, so all eight apples stay.
        fastMenu.method_7604(fast, VillageBoardMenu.buttonId(VillageBoardMenu.DELIVER, 0));
        GameTestAsserts.assertValueEqual(helper, count(fast, class_1802.field_8279, true), 8,
                "the eleventh click in a second is dropped");

        // Clears what VendingTrades keeps for each of the two players.
        VendingTrades.forget(fast);
        VendingTrades.forget(player);
        // Once the board block is removed, the first window must report itself invalid.
        helper.method_35984(board, class_2246.field_10124);
        helper.method_49994(menu.method_7597(player), "the board is gone");
        helper.method_36036();
    }

    /** Donating fills the treasury, counts as a day's inflow and pleases the villagers. */
    public static void donation(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        class_1646 villager = farmer(helper, new class_2338(3, 1, 3), BELL);
        VillageState village = village(helper, BELL);
        Villages.set(server, village, 0, 0);
        class_3222 player = player(helper, new class_2338(1, 1, 1));
        long start = minor(1000);
        setBalance(player, start);

        // A gift of 250 major, which is 25000 minor with two decimals, well within the 1000 major
        // balance.
        long gift = minor(250);
        VillageBoard.Outcome given = VillageFunding.donate(player, village, gift);
        helper.method_46226(given.success(), "donated: " + given.message().getString());
        GameTestAsserts.assertValueEqual(helper, balance(player), start - gift, "paid");
        // Above the income cap — donations always land in full.
        GameTestAsserts.assertValueEqual(helper, village.treasury(), gift, "in the treasury, above the income cap");
        // Prosperity gains half a point per major unit given: 250 x 0.5 = 125.
        helper.method_46226(Math.abs(village.prosperity() - points(gift, 0.5)) < 1e-6,
                "prosperity: amount x 0.5");
        helper.method_46226(villager.method_21651().method_19073(player.method_5667(),
                type -> type == class_4139.field_18426) > 0, "the villagers are grateful");

        // The treasury history: one day's inflow, nothing out.
        List<VillageState.DayFlow> history = village.history();
        // The gift shows up as a single history entry for today, all of it inflow.
        GameTestAsserts.assertValueEqual(helper, history.size(), 1, "one day in the history");
        GameTestAsserts.assertValueEqual(helper, history.get(0).day(), today(helper), "today");
        GameTestAsserts.assertValueEqual(helper, history.get(0).in(), gift, "the gift came in");
        GameTestAsserts.assertValueEqual(helper, history.get(0).out(), 0L, "nothing went out");

        long after = balance(player);
        // Refused amounts: zero, negative, and one minor unit above the balance. Any amount is
        // refused while the account is locked.
        helper.method_49994(VillageFunding.donate(player, village, 0).success(), "nothing");
        helper.method_49994(VillageFunding.donate(player, village, -5).success(), "negative");
        helper.method_49994(VillageFunding.donate(player, village, after + 1).success(), "more than the balance");
        EconomyService.INSTANCE.setLocked(account(player), true);
        try {
            helper.method_49994(VillageFunding.donate(player, village, 1).success(), "locked account");
        } finally {
            EconomyService.INSTANCE.setLocked(account(player), false);
        }
        GameTestAsserts.assertValueEqual(helper, balance(player), after, "refusals cost nothing");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), gift, "and bring nothing");

        // Through the board's window: the same rules, and the trade rate limit.
        class_2338 board = new class_2338(1, 1, 2);
        helper.method_35984(board, TraderyBlocks.VILLAGE_BOARD.get());
        // A window on a second board cell beside the player, built from a snapshot taken after the
        // gift.
        VillageBoardMenu menu = new VillageBoardMenu(1, player.method_31548(),
                VillageBoard.snapshot(player, village, helper.method_36052(board)),
                level, village.key());
        // The window's info carries the same one-day history as the village.
        GameTestAsserts.assertValueEqual(helper, menu.data().info().history().size(), 1,
                "the window shows the history");
        GameTestAsserts.assertValueEqual(helper, menu.data().info().history().get(0).in(),
                gift, "with the gift");
        // Donating through the window moves the money and refreshes the window's data, so its
        // treasury matches the village's.
        menu.donate(player, minor(100));
        GameTestAsserts.assertValueEqual(helper, village.treasury(), gift + minor(100),
                "donated through the window");
        GameTestAsserts.assertValueEqual(helper, menu.data().info().treasury(), gift + minor(100),
                "the window got fresh data");
        // 20 blocks along x from the board is out of reach, so this window donation lands nothing.
        class_243 far = class_243.method_24953(helper.method_36052(board)).method_1031(20.0, 0.0, 0.0);
        player.method_5814(far.field_1352, far.field_1351, far.field_1350);
        menu.donate(player, minor(100));
        GameTestAsserts.assertValueEqual(helper, village.treasury(), gift + minor(100), "nothing from afar");
        class_243 near = class_243.method_24955(helper.method_36052(new class_2338(1, 1, 1)));
        player.method_5814(near.field_1352, near.field_1351, near.field_1350);
        // Twelve donations of 1 minor unit from nearby. If all of them landed, the treasury would
        // reach gift + 100 major + 12; staying below that shows at least one was dropped.
        for (int i = 0; i < 12; i++) {
            menu.donate(player, 1);
        }
        helper.method_46226(village.treasury() < gift + minor(100) + 12,
                "the trade rate limit holds for donations too");

        VendingTrades.forget(player);
        villager.method_31472();
        helper.method_36036();
    }

    /** The history is bucketed per day, limited to a week, folds past days into today and survives the wire. */
    public static void treasuryHistory(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        class_1646 villager = farmer(helper, new class_2338(3, 1, 3), BELL);
        VillageState village = village(helper, BELL);
        // The treasury is set to 1 major; a direct set writes no history entry.
        Villages.set(server, village, 0, minor(1));
        long today = today(helper);
        helper.method_46226(village.history().isEmpty(),
                "setting the treasury directly writes no history");

        // In and out on the same day share one entry; losses count as outflows.
        Villages.addToTreasury(server, village, minor(3));
        // After +3 and -2, the treasury holds 2 major. takeFromTreasury returns true when the
        // money was taken.
        helper.method_46226(Villages.takeFromTreasury(server, village, minor(2)), "taken");
        // Losing half of 2 major is minor(2)/2, which is 100 minor with two decimals.
        long lost = Villages.loseTreasury(server, village, 0.5);
        GameTestAsserts.assertValueEqual(helper, lost, minor(2) / 2, "half of 2 lost");
        List<VillageState.DayFlow> history = village.history();
        GameTestAsserts.assertValueEqual(helper, history.size(), 1, "one entry for today");
        GameTestAsserts.assertValueEqual(helper, history.get(0).day(), today, "today");
        GameTestAsserts.assertValueEqual(helper, history.get(0).in(), minor(3), "deposits in");
        // out sums the amount taken and the amount lost: 200 + 100 = 300 with two decimals.
        GameTestAsserts.assertValueEqual(helper, history.get(0).out(), minor(2) + lost, "reservations and losses out");

        // Overdue income is applied on the next touch and counts as today's inflow.
        Villages.census(level);
        // After the census the farmer counts, so the village has a positive daily income.
        helper.method_46226(Villages.dailyIncome(village) > 0, "one villager earns something");
        long before = village.treasury();
        // Backdating by 2 makes two days of income overdue. touch applies them and records the sum
        // as today's inflow.
        Villages.backdate(server, village, 2);
        Villages.touch(server, village);
        long applied = village.treasury() - before;
        helper.method_46226(applied > 0, "two days of income applied");
        GameTestAsserts.assertValueEqual(helper, village.history().get(0).in(),
                minor(3) + applied, "the income applied is in");

        // A day in the past folds into "today" — never a separate entry.
        Villages.recordFlow(server, village, today - 1, minor(1), 0L);
        // A flow dated yesterday joins today's entry rather than adding one, so in grows from
        // minor(3) + applied to minor(4) + applied.
        GameTestAsserts.assertValueEqual(helper, village.history().size(), 1, "the clock set back folds into today");
        GameTestAsserts.assertValueEqual(helper, village.history().get(0).in(),
                minor(4) + applied, "folded");

        // A week, no more.
        for (int d = 1; d <= 9; d++) {
            // Days today+1 to today+9 each get an inflow of d minor units, which makes ten days
            // counting today.
            Villages.recordFlow(server, village, today + d, d, 0L);
        }
        history = village.history();
        // Keeping the newest seven drops today, today+1 and today+2, so the oldest entry left is
        // today+3.
        GameTestAsserts.assertValueEqual(helper, history.size(), VillageState.HISTORY_DAYS, "seven days kept");
        GameTestAsserts.assertValueEqual(helper, history.get(0).day(), today + 3, "the oldest dropped");
        GameTestAsserts.assertValueEqual(helper, history.get(history.size() - 1).day(),
                today + 9, "the newest last");
        // A flow of zero in and zero out adds no entry, even on a day not seen before.
        Villages.recordFlow(server, village, today + 20, 0L, 0L);
        GameTestAsserts.assertValueEqual(helper, village.history().size(), VillageState.HISTORY_DAYS, "nothing moved: no entry");

        // Snapshot to wire to snapshot: all seven days, in order.
        class_3222 player = player(helper, new class_2338(1, 1, 1));
        // The snapshot for the board window must carry all seven days.
        VillageBoardMenu.Data data = VillageBoard.snapshot(
                player, village, helper.method_36052(new class_2338(1, 1, 1)));
        GameTestAsserts.assertValueEqual(helper, data.info().history().size(), VillageState.HISTORY_DAYS, "all seven sent");
        // Encodes then decodes with the data codec. An equal history and zero bytes left over show
        // that the codec reads exactly what it writes.
        class_2540 buf = new class_2540(Unpooled.buffer());
        VillageBoardMenu.Data.STREAM_CODEC.encode(buf, data);
        VillageBoardMenu.Data decoded = VillageBoardMenu.Data.STREAM_CODEC.decode(buf);
        GameTestAsserts.assertValueEqual(helper, decoded.info().history(),
                data.info().history(), "the history survives the wire");
        GameTestAsserts.assertValueEqual(helper, buf.readableBytes(), 0, "nothing left over");
        villager.method_31472();
        helper.method_36036();
    }

    /** The snapshot is bounded and survives the wire codec whole. */
    public static void dataBounded(class_4516 helper) {
        MinecraftServer server = server(helper);
        helper.method_35943();
        VillageState village = village(helper, BELL);
        Villages.set(server, village, 0, minor(1000));
        // 70 orders of 8 loaves at 1 minor unit each reserve 560 minor units, which fits in the
        // 1000 major treasury.
        for (int i = 0; i < 70; i++) {
            VillageOrders.postForTests(server, village, class_1802.field_8229, 8, 1L, today(helper) + 2, false);
        }
        class_3222 player = player(helper, new class_2338(1, 1, 1));
        VillageBoardMenu.Data data = VillageBoard.snapshot(
                player, village, helper.method_36052(new class_2338(1, 1, 1)));
        // The snapshot cuts orders to MAX_ORDERS and lists the smaller of MAX_PROJECTS and the
        // number of known projects.
        GameTestAsserts.assertValueEqual(helper, data.orders().size(), VillageBoardMenu.MAX_ORDERS, "orders cut to the codec's bound");
        GameTestAsserts.assertValueEqual(helper, data.projects().size(),
                Math.min(VillageBoardMenu.MAX_PROJECTS, VillageProjects.all().size()), "projects listed");

        // Round trip through the codec: sizes, the first order's id and item, and the treasury
        // must come back equal, with no bytes left unread.
        class_2540 buf = new class_2540(Unpooled.buffer());
        VillageBoardMenu.Data.STREAM_CODEC.encode(buf, data);
        VillageBoardMenu.Data decoded = VillageBoardMenu.Data.STREAM_CODEC.decode(buf);
        GameTestAsserts.assertValueEqual(helper, decoded.orders().size(), data.orders().size(), "orders survive");
        GameTestAsserts.assertValueEqual(helper, decoded.orders().get(0).id(), data.orders().get(0).id(),
                "order id");
        helper.method_46226(decoded.orders().get(0).item().method_31574(class_1802.field_8229), "order item");
        GameTestAsserts.assertValueEqual(helper, decoded.info().treasury(), data.info().treasury(), "treasury");
        GameTestAsserts.assertValueEqual(helper, decoded.projects().size(), data.projects().size(), "projects survive");
        GameTestAsserts.assertValueEqual(helper, buf.readableBytes(), 0, "nothing left over");
        helper.method_36036();
    }

    /** Every market stall places a market board that players can't break. */
    public static void boardOnMarketStalls(class_4516 helper) {
        class_3218 level = helper.method_35943();
        // The server's template manager, needed both to size and to place each stall.
        class_3485 templates = level.method_8503().method_27727();
        // A player who placed none of the boards, used for the break checks.
        class_3222 stranger = player(helper, new class_2338(2, 1, 0));
        // Covers every combination of village type and stall.
        for (String type : MarketPools.VILLAGE_TYPES) {
            for (String stall : MarketPools.STALLS) {
                // Builds the pool element for this stall's template, using the processor list
                // looked up in the level's registry.
                class_3784 element = MarketPools.element(MarketPools.template(type, stall),
                        level.method_30349().method_30530(class_7924.field_41247)
                                .method_40290(MarketPools.PROCESSORS));
                class_2338 origin = helper.method_36052(class_2338.field_10980);
                // The element's bounds at the test origin, unrotated. Every cell in them is
                // cleared with flag 2 first, so no earlier stall's blocks remain.
                class_3341 box = element.method_16628(templates, origin, class_2470.field_11467);
                for (class_2338 pos : class_2338.method_10094(
                        box.method_35415(), box.method_35416(), box.method_35417(),
                        box.method_35418(), box.method_35419(), box.method_35420())) {
                    level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
                }
                // The third argument (after the template manager and the level) is the structure manager;
                // placement uses no rotation and a fresh random source.
                helper.method_46226(element.method_16626(templates, level, level.method_27056(),
                                level.method_14178().method_12129(), origin, origin,
                                class_2470.field_11467, box, class_5819.method_43047(), false),
                        type + " " + stall + " placed");

                // A market board at the front corner, facing the street.
                class_2680 board = level.method_8320(helper.method_36052(new class_2338(4, 1, 0)));
                // The board is expected at relative (4,1,0) with the market property set and
                // facing one fixed direction. A stranger must not be allowed to break it.
                helper.method_46226(board.method_27852(TraderyBlocks.VILLAGE_BOARD.get()), type + " " + stall + ": a board at the front corner");
                helper.method_46226(board.method_11654(VillageBoardBlock.MARKET), type + " " + stall + ": a market board");
                GameTestAsserts.assertValueEqual(helper, board.method_11654(VillageBoardBlock.field_11177),
                        class_2350.field_11043, type + " " + stall + ": facing the street");
                helper.method_49994(VillageBoardBlock.mayBreak(stranger, level,
                        helper.method_36052(new class_2338(4, 1, 0))), type + " " + stall + ": players can't break it");
            }
        }
        // A board placed by hand: anybody can break that one.
        class_2338 placed = new class_2338(0, 1, 4);
        // A board placed with a plain set block rather than by a stall may be broken by the
        // stranger.
        helper.method_35984(placed, TraderyBlocks.VILLAGE_BOARD.get());
        helper.method_46226(VillageBoardBlock.mayBreak(stranger, level, helper.method_36052(placed)),
                "a player's board: anyone breaks it");
        helper.method_36036();
    }

    /** Looking at a bell shows its village's level and prosperity. */
    public static void bellInfo(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        // A bell without a village stays silent, and looking creates none.
        class_2338 lonely = new class_2338(4, 1, 4);
        // A bell at a cell no village has been made for.
        helper.method_35984(lonely, class_2246.field_16332);
        helper.method_46226(VillageBoard.bellInfo(level, helper.method_36052(lonely)).isEmpty(),
                "unknown bell: no hint");
        // After bellInfo, the economy holds no village for the lonely bell's key, so looking up
        // the hint has no side effect.
        helper.method_46226(VillageEconomy.get(server).get(Villages.key(
                level.method_27983(), helper.method_36052(lonely))) == null,
                "looking didn't create a village");

        class_2338 bell = new class_2338(1, 1, 1);
        helper.method_35984(bell, class_2246.field_16332);
        // The second bell gets its village through village(); bellInfo must then find it.
        VillageState village = village(helper, bell);
        // Past the level 2 threshold with a fraction left: the prosperity shows rounded down.
        double threshold = config().levels().thresholds().get(1);
        // Prosperity is set to the level 2 threshold + 12.7. The hint reports level 2 and the
        // floored prosperity: if the threshold were 50, it would show 62.
        Villages.set(server, village, threshold + 12.7, 0);
        Optional<VillageBoard.BellInfo> info = VillageBoard.bellInfo(level, helper.method_36052(bell));
        helper.method_46226(info.isPresent(), "a known village");
        GameTestAsserts.assertValueEqual(helper, info.get().level(), 2, "its level");
        GameTestAsserts.assertValueEqual(helper, info.get().prosperity(),
                (int) Math.floor(threshold + 12.7), "its prosperity");

        // Not a bell: nothing.
        helper.method_46226(VillageBoard.bellInfo(level,
                helper.method_36052(new class_2338(2, 1, 2))).isEmpty(), "not a bell");
        // Removes the two bells this test placed.
        helper.method_35984(lonely, class_2246.field_10124);
        helper.method_35984(bell, class_2246.field_10124);
        helper.method_36036();
    }
}
