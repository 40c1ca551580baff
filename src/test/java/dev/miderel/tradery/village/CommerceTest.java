/*
 * Exercises villager commerce against a real server started in a fresh temporary directory for
 * each test, with one player, alice, acting as customer, stall owner and crate owner. The helpers
 * build villagers with home, job-site and meeting-point memories, place blocks through the item's
 * own use path, and set up vending blocks. shop() ticks the world until a villager starts and then
 * finishes a visit. Tests that need a customer at every check install eagerVillagers() through
 * TraderyConfig, and stop() puts the default config back before the host stops. Amounts are minor
 * units of the default currency, and the emerald legs of trades are priced through
 * VillagerTrading.emeraldValue().
 */
package dev.miderel.tradery.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.market.MarketPools;
import dev.miderel.tradery.market.MarketStockProcessor;
import dev.miderel.tradery.market.MarketTables;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3730;
import net.minecraft.class_3784;
import net.minecraft.class_3785;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_3965;
import net.minecraft.class_3989;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_5819;
import net.minecraft.class_7924;
import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Villager commerce as the program runs it: the trade window, the world tick's visits, crates, caravans and market stalls. */
class CommerceTest {
    /**
     * One economy service instance serves every test. A test that checks a balance first sets it
     * with pay(), so the result does not depend on what earlier activity left in the account.
     */
    static final EconomyService ECONOMY = EconomyService.INSTANCE;

    /**
     * JUnit gives each test a new empty directory. The host keeps its world under world/ and its
     * config under config/ there, which the market-stall test relies on when it writes a data pack
     * and a config file before restarting.
     */
    @TempDir
    Path dir;
    Main host;
    class_3218 level;
    class_3222 alice;

    @BeforeEach
    void start() {
        // A new host per test, so villages, caravans, ledgers and placed blocks start empty each
        // time.
        host = Main.start(dir, true);
        level = host.server.method_30002();
        // Alice is the only player: she owns every vending block and crate placed here and is the
        // customer in the window tests.
        alice = host.join("Alice");
    }

    @AfterEach
    void stop() {
        // The config is reset before the host stops because several tests install
        // eagerVillagers(). @AfterEach runs even after a failed assertion, so the override never
        // reaches the next test.
        TraderyConfig.setServerForTests(ServerConfig.DEFAULT);
        host.stop();
    }

    // ---------------------------------------------------------------- helpers

    private static void pay(UUID player, long balance) {
        // Sets the balance rather than adding to it: pay(id, 0) empties the account, and pay(id, 5
        // * emerald + 3) leaves exactly 3 after one 5-emerald trade.
        ECONOMY.setBalance(ECONOMY.account(player), balance, Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long balance(UUID player) {
        return ECONOMY.account(player).balance(ECONOMY.defaultCurrency());
    }

    private long today() {
        // The same day number the mod uses to key villager wallets, so wallet reads and writes in
        // the tests line up with its own.
        return VillagerPurchases.today(host.server);
    }

    /** A villager of a profession at level 2 with a home and a job site; with a bell, it belongs to that village. */
    private class_1646 villager(class_2338 at, class_3852 profession, class_3854 type, class_2338 bell) {
        // Spawned through the entity type at the given position. Its level of 2 comes from the
        // villager data set on the next line.
        class_1646 villager = class_1299.field_6077.method_47821(level, at, class_3730.field_16467);
        villager.method_7195(villager.method_7231().method_16922(type).method_16921(profession).method_16920(2));
        // Only the memories are set, pointing three blocks along z and three along x. Nothing is
        // built at those spots.
        villager.method_18868().method_18878(class_4140.field_18438, class_4208.method_19443(level.method_27983(), at.method_10069(0, 0, 3)));
        villager.method_18868().method_18878(class_4140.field_18439, class_4208.method_19443(level.method_27983(), at.method_10069(3, 0, 0)));
        // Without a bell the villager gets no meeting-point memory; the stall, buy-back and crate
        // tests use such villagers.
        if (bell != null) {
            villager.method_18868().method_18878(class_4140.field_18440, class_4208.method_19443(level.method_27983(), bell));
        }
        return villager;
    }

    /** The player places the block item from the main hand, as the game does. */
    private static void place(class_3222 player, Supplier<class_1792> item, class_2338 pos) {
        // The stack is put in the main hand, and the same stack is handed to the use context, so
        // the item's own placement runs with the player as placer. The hit is on the top face at
        // the centre of pos, and callers read the block entity back at pos.
        class_1799 stack = new class_1799(item.get());
        player.method_6122(class_1268.field_5808, stack);
        ((class_1747) item.get()).method_7712(new class_1750(player, class_1268.field_5808, stack,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false)));
    }

    private VendingBlockEntity vendor(class_2338 pos, class_1792 goods, int perTrade, long price, boolean buyback, int stock) {
        // Placed by alice, so she is the owner who receives sale money and pays for buy-back.
        place(alice, TraderyBlocks.VENDING_BLOCK_ITEM, pos);
        VendingBlockEntity vendor = (VendingBlockEntity) level.method_8321(pos);
        // Each trade moves perTrade items of one kind for price minor units in currency, with an
        // empty second cost and a static display; buyback makes the block buy the goods instead.
        // For example, vendor(pos, bread, 1, 200, false, 10) sells one bread for 200 from a stock
        // of 10.
        vendor.setSettings(new VendingSettings(new class_1799(goods, perTrade), PriceMode.CURRENCY, price,
                class_1799.field_8037, buyback, DisplayAnimation.STATIC));
        // Stock goes into slot 0 only, so it must fit one stack. A stock of 0 leaves the block
        // empty, which is how a buy-back machine starts.
        if (stock > 0) vendor.stock().method_5447(0, new class_1799(goods, stock));
        return vendor;
    }

    /** Shops and crates draw a customer at every check; the rest of the config as it is. */
    private static ServerConfig eagerVillagers() {
        // Built from the current config, so only the two fields passed as 1.0 differ, one in the
        // villager section and one in the trade-crate section. Every other field is copied in
        // constructor order.
        ServerConfig c = TraderyConfig.server();
        ServerConfig.VillagersSection v = c.villagers();
        ServerConfig.TradeCratesSection t = c.tradeCrates();
        return new ServerConfig(c.currency(), c.economy(), c.pay(), c.vending(), c.ore(), c.history(), c.log(),
                new ServerConfig.VillagersSection(v.enabled(), v.requireHomeAndJob(), v.visitRadius(),
                        v.checkIntervalTicks(), 1.0, v.browseTicks(), v.walkTimeoutTicks(),
                        v.customerCooldownTicks(), v.maxLotsPerVisit(), v.wages(), v.walletDays(),
                        v.dailyCapPerVillage(), v.maxPriceRatio(), v.gougingRatio(), v.demandDropPerLot(),
                        v.demandRecoveryPerDay()),
                c.market(), c.villagerTrading(), c.villages(),
                new ServerConfig.TradeCratesSection(t.enabled(), t.hoppers(), 1.0, t.browseTicks(), t.maxTradesPerVisit()),
                c.integrations());
    }

    /**
     * Ticks the world until the villager sets out for a stall, then until it has walked there and the visit
     * is over. False when it never set out.
     */
    private boolean shop(class_1646 villager) {
        UUID id = villager.method_5667();
        // Phase one allows up to 400 ticks for the villager to be picked as a customer. If it
        // never is, the method returns false rather than failing.
        for (int i = 0; i < 400 && !VillagerCustomers.isCustomer(id); i++) host.tick();
        if (!VillagerCustomers.isCustomer(id)) return false;
        // Phase two allows up to 400 more ticks while the visit lasts. The assertion turns a visit
        // that outlasts the bound into a failure instead of a silent true.
        for (int i = 0; i < 400 && VillagerCustomers.isCustomer(id); i++) host.tick();
        assertFalse(VillagerCustomers.isCustomer(id), "the visit ended");
        return true;
    }

    // ---------------------------------------------------------------- 1. trading for money

    @Test
    void villagerTradesForMoneyThroughItsWindowAndTheVillageTakesItsTax() {
        // The bell makes the villager part of a village, which receives the trade tax checked
        // below.
        class_2338 bell = new class_2338(0, 1, 6);
        class_1646 villager = villager(new class_2338(1, 1, 1), class_3852.field_17060, class_3854.field_17073, bell);
        // Five emeralds plus a book buy the result item, at 0 uses of at most 12. The emerald leg
        // is the part the mod prices in coin.
        class_1914 offer = new class_1914(new class_1799(class_1802.field_8687, 5), new class_1799(class_1802.field_8529),
                new class_1799(class_1802.field_8536), 0, 12, 10, 0.05f);
        villager.method_8264().add(offer);
        // Treasury, wallet and emerald value are read before the trade, so the checks below
        // compare differences.
        VillageState village = Villages.of(villager);
        long treasury = village.treasury();
        long wallet = VillagerPurchases.wallet(villager, today());
        long emerald = VillagerTrading.emeraldValue();
        alice.method_31548().method_7394(new class_1799(class_1802.field_8529, 1));
        // Exactly one trade's price plus 3: after the first trade 3 minor units remain, too little
        // for a second.
        pay(alice.method_5667(), 5 * emerald + 3);

        // what VillagerMixin does when the player starts trading
        assertTrue(VillagerTrading.enabled());
        // Opening through VillagerTrading gives alice a VillagerTradeMenu, and the menu's data
        // carries the emerald value used for pricing.
        VillagerTrading.open(alice, villager);
        VillagerTradeMenu menu = assertInstanceOf(VillagerTradeMenu.class, alice.field_7512);
        assertEquals(emerald, menu.data().emeraldValue(), "emerald legs are priced in coin");
        // TradeTerms turns the five emeralds into 5 * emerald coin and leaves costA empty, so only
        // the book is asked as an item.
        assertEquals(5 * emerald, TradeTerms.of(menu.data().offers().get(0), emerald).price());
        assertTrue(TradeTerms.of(menu.data().offers().get(0), emerald).costA().method_7960(), "no emeralds asked");

        // Clicks offer 0 with the button's flag set. Only one trade happens because alice holds a
        // single book; true means the menu accepted the button.
        assertTrue(menu.method_7604(alice, VillagerTradeMenu.buttonId(0, true)));
        assertEquals(3, balance(alice.method_5667()), "one trade: the book ran out");
        assertEquals(1, alice.method_31548().method_18861(class_1802.field_8536));
        assertEquals(0, alice.method_31548().method_18861(class_1802.field_8529));
        // The offer's counter read here goes from 0 to 1 with the one trade and must not move on a
        // failed one.
        assertEquals(1, offer.method_8249());
        // The tax is a percentage of the coin price. The test requires it to be above zero, so a
        // zero tax percent in the config fails here instead of passing trivially.
        long tax = Money.percentOf(5 * emerald, TraderyConfig.server().villages().tradeTaxPercent());
        assertTrue(tax > 0);
        assertEquals(treasury + tax, village.treasury(), "the village took its tax");
        // The villager's wallet gains the price less the tax, e.g. 450 on a 500 price taxed 50.
        assertEquals(wallet + 5 * emerald - tax, VillagerPurchases.wallet(villager, today()), "the villager keeps the rest");

        alice.method_31548().method_7394(new class_1799(class_1802.field_8529, 1));
        // A direct trade with the flag off: 3 minor units cannot meet the 5-emerald price, so the
        // balance, the new book and the offer's counter stay as they were.
        VillagerTrading.Outcome poor = VillagerTrading.trade(alice, villager, 0, false);
        assertFalse(poor.success(), "too little money");
        assertEquals(3, balance(alice.method_5667()));
        assertEquals(1, alice.method_31548().method_18861(class_1802.field_8529), "the book is kept");
        assertEquals(1, offer.method_8249());

        alice.method_7346();
        assertNull(villager.method_8257(), "closing the window ends the trade");
    }

    // ---------------------------------------------------------------- 2. villagers buy at stalls

    @Test
    void villagersBuyAtFairStallsOnTheWorldTick() {
        // Every check draws a customer, so the farmer sets out within shop()'s tick bound.
        TraderyConfig.setServerForTests(eagerVillagers());
        long fair = 200; // bread's fair price, 2 coins, in minor units
        VendingBlockEntity stall = vendor(new class_2338(0, 1, 0), class_1802.field_8229, 1, fair, false, 10);
        // A farmer with no bell, four blocks from the stall along both x and z.
        class_1646 farmer = villager(new class_2338(4, 1, 4), class_3852.field_17056, class_3854.field_17073, null);
        VillagerLedger ledger = VillagerLedger.get(host.server);
        // The wallet is set to 5 * fair = 1000 for today, enough for five loaves.
        ledger.setWallet(farmer.method_5667(), 5 * fair, today());
        // Alice starts at 0, so her balance afterwards is exactly the sales income.
        pay(alice.method_5667(), 0);

        assertTrue(shop(farmer));
        // The farmer buys the per-visit maximum. The checks hold only while that maximum is at
        // most 5, the number of loaves the wallet can pay for.
        int lots = TraderyConfig.server().villagers().maxLotsPerVisit();
        assertEquals(10L - lots, StackMath.count(stall.stock().getItems(), new class_1799(class_1802.field_8229)));
        // With lots = 3, for instance, stock falls from 10 to 7, total is 600, alice gets 600 less
        // the vending fee, and the wallet drops from 1000 to 400.
        long total = lots * fair;
        assertEquals(total - Money.percentOf(total, TraderyConfig.server().vending().feePercent()),
                balance(alice.method_5667()), "the owner is paid less the fee");
        assertEquals(5 * fair - total, VillagerPurchases.wallet(farmer, today()));

        // an overpriced stall: the next customer walks away
        class_1646 second = villager(new class_2338(4, 1, 5), class_3852.field_17056, class_3854.field_17073, null);
        ledger.setWallet(second.method_5667(), 100 * fair, today());
        // Doubling the price to 400 puts it over the fair price. The next villager still sets out
        // but leaves its 20000 wallet untouched.
        stall.setSettings(stall.settings().withPrice(2 * fair));
        assertTrue(shop(second));
        assertEquals(100 * fair, VillagerPurchases.wallet(second, today()), "nothing bought over the fair price");

        // an empty wallet: no sale either
        class_1646 broke = villager(new class_2338(4, 1, 6), class_3852.field_17056, class_3854.field_17073, null);
        ledger.setWallet(broke.method_5667(), 0, today());
        // The price goes back to fair, so the only reason left to refuse is the empty wallet.
        stall.setSettings(stall.settings().withPrice(fair));
        // visit() is called directly instead of ticking. With a zero wallet it returns NO_MONEY,
        // and the stock stays at 10 - lots.
        assertEquals(VillagerPurchases.Result.NO_MONEY, VillagerPurchases.visit(broke, stall, 0.0).result());
        assertEquals(10L - lots, StackMath.count(stall.stock().getItems(), new class_1799(class_1802.field_8229)));
    }

    // ---------------------------------------------------------------- 3. villagers supply buy-back machines

    @Test
    void villagersSupplyBuyBackMachinesAtNoLessThanTheirFloor() {
        TraderyConfig.setServerForTests(eagerVillagers());
        class_1799 wheat = new class_1799(class_1802.field_8861);
        // The lowest price per lot of 8 wheat the farmer accepts; orElseThrow fails the test if
        // there is none.
        long floor = VillagerSupplies.minLotPrice(new class_1799(class_1802.field_8861), 8, null).orElseThrow();
        // A buy-back machine for lots of 8 wheat, bidding one minor unit under that floor and
        // starting empty.
        VendingBlockEntity machine = vendor(new class_2338(0, 1, 0), class_1802.field_8861, 8, floor - 1, true, 0);
        // Alice funds the purchases, since the owner's balance pays the villager.
        pay(alice.method_5667(), 10_000);
        class_1646 farmer = villager(new class_2338(4, 1, 4), class_3852.field_17056, class_3854.field_17073, null);

        // canSupply rejects a bid below the floor before any walking.
        assertFalse(VillagerSupplies.canSupply(farmer, machine, today()), "below the floor");
        // A farmer has no product entry for bread, the good it buys in the stall test.
        assertTrue(VillagerSupplies.product(VillagerCompat.profession(farmer), new class_1799(class_1802.field_8229)).isEmpty(),
                "farmers buy bread, they don't supply it");
        long wallet = VillagerPurchases.wallet(farmer, today());
        // After 400 ticks with the low bid, no visit is under way and no wheat has arrived.
        for (int i = 0; i < 400; i++) host.tick();
        assertFalse(VillagerCustomers.isCustomer(farmer.method_5667()));
        assertEquals(0L, StackMath.count(machine.stock().getItems(), wheat), "nothing sold below the floor");

        // Raising the bid to exactly the floor is enough for a visit.
        machine.setSettings(machine.settings().withPrice(floor));
        assertTrue(shop(farmer));
        long sold = StackMath.count(machine.stock().getItems(), wheat);
        // Sales come only in whole lots, so the count is a positive multiple of 8.
        assertTrue(sold >= 8 && sold % 8 == 0, "whole lots of what the farmer produces: " + sold);
        // For example, 16 wheat sold is 2 lots, so alice pays 2 * floor, and the farmer's wallet
        // gains that amount less the vending fee.
        long paid = sold / 8 * floor;
        assertEquals(10_000 - paid, balance(alice.method_5667()), "the owner paid the floor price per lot");
        assertEquals(wallet + paid - Money.percentOf(paid, TraderyConfig.server().vending().feePercent()),
                VillagerPurchases.wallet(farmer, today()), "the villager was paid less the fee");
    }

    // ---------------------------------------------------------------- 4. trade crates

    @Test
    void aVillagerFillsItsOfferFromATradeCrate() {
        TraderyConfig.setServerForTests(eagerVillagers());
        // A crate placed by alice. Its wants slot names the result she wants, and slot 0 holds two
        // books to pay with.
        place(alice, TraderyBlocks.TRADE_CRATE_ITEM, new class_2338(0, 1, 0));
        TradeCrateBlockEntity crate = (TradeCrateBlockEntity) level.method_8321(new class_2338(0, 1, 0));
        crate.wants().method_5447(0, new class_1799(class_1802.field_8536));
        crate.method_5447(0, new class_1799(class_1802.field_8529, 2));
        class_1646 librarian = villager(new class_2338(4, 1, 4), class_3852.field_17060, class_3854.field_17073, null);
        // The same offer as the window test: five emeralds and a book for the result.
        class_1914 offer = new class_1914(new class_1799(class_1802.field_8687, 5), new class_1799(class_1802.field_8529),
                new class_1799(class_1802.field_8536), 0, 12, 10, 0.05f);
        librarian.method_8264().add(offer);
        long emerald = VillagerTrading.emeraldValue();
        // 7 emeralds' worth covers one 5-emerald trade but leaves 2, short of a second, so one
        // book stays in the crate.
        pay(alice.method_5667(), 7 * emerald);

        assertTrue(shop(librarian));
        assertEquals(1, offer.method_8249(), "one trade: the owner's money ran short of a second");
        // payment() holds the remaining book and received() holds the traded result; alice keeps 7
        // - 5 = 2 emeralds in coin.
        assertEquals(1L, StackMath.count(crate.payment(), new class_1799(class_1802.field_8529)));
        assertEquals(1L, StackMath.count(crate.received(), new class_1799(class_1802.field_8536)), "the result is in the crate");
        assertEquals(2 * emerald, balance(alice.method_5667()), "the emerald leg was paid in coin");
    }

    // ---------------------------------------------------------------- 5. caravans

    /** Ticks the world to its next caravan check. */
    private void toNextCheck() {
        // A do-while, so at least one tick passes even when the clock already sits on a boundary.
        // It stops on the next multiple of CHECK_TICKS.
        do host.tick(); while (level.method_8510() % Caravans.CHECK_TICKS != 0);
    }

    @Test
    void aCaravanTravelsToTheMarketDayTradesAndTakesItsPurseHome() {
        class_2338 origin = new class_2338(0, 1, 0);
        class_2338 destination = new class_2338(40, 1, 0);
        // A patch of ground around the destination, x 30 to 50 and z -10 to 10, at y 0.
        for (int x = 30; x <= 50; x++) {
            for (int z = -10; z <= 10; z++) level.method_8652(new class_2338(x, 0, z), class_2246.field_10340.method_9564(), 3);
        }
        // Two bells 40 blocks apart mark the home village and the market village.
        level.method_8652(origin, class_2246.field_16332.method_9564(), 3);
        level.method_8652(destination, class_2246.field_16332.method_9564(), 3);
        // Three villagers meet at the origin bell and one at the destination, each group of a
        // different villager type.
        for (int i = 0; i < 3; i++) villager(new class_2338(i, 1, 2), class_3852.field_17056, class_3854.field_17071, origin);
        villager(new class_2338(40, 1, 5), class_3852.field_17056, class_3854.field_17073, destination);
        // Ticks to the next census boundary, so both villages are known before Villages.at looks
        // them up.
        do host.tick(); while (level.method_8510() % TraderyConfig.server().villages().censusIntervalTicks() != 0);
        VillageState home = Villages.at(host.server, level.method_27983(), origin);
        VillageState market = Villages.at(host.server, level.method_27983(), destination);
        int minLevel = TraderyConfig.server().villages().caravans().minLevel();
        // Raises the home village to the prosperity threshold of the caravans' minimum level and
        // gives it a 1,000,000 treasury. The thresholds list is indexed from 0, hence minLevel -
        // 1.
        Villages.set(host.server, home, TraderyConfig.server().villages().levels().thresholds().get(minLevel - 1), 1_000_000);
        VillageState.Events e = market.events();
        // Copies the market's events with only the third field changed to tomorrow, the market day
        // the caravan is then due on.
        Villages.setEvents(host.server, market, new VillageState.Events(e.ordersDay(), e.nextOrderId(), today() + 1,
                e.caravanDay(), e.restorationUntil(), e.raidActive()));

        toNextCheck();
        // The first check after these changes creates the caravan read here, coming from the home
        // village.
        CaravanData.Caravan caravan = CaravanData.get(host.server).all().get(0);
        assertEquals(home.key(), caravan.origin());
        long purse = caravan.purse();
        assertTrue(purse > 0);
        // The purse is taken from the home treasury at departure.
        assertEquals(1_000_000 - purse, home.treasury(), "the purse comes from the treasury");
        assertEquals(today() + 1, caravan.arriveDay(), "due on the market day");
        assertFalse(caravan.arrived());

        // Advancing the clock 24000 ticks, one day, reaches the market day, and the next check
        // marks the caravan arrived.
        level.method_29199(level.method_8532() + 24_000);
        toNextCheck();
        assertTrue(caravan.arrived(), "it came on the market day");
        // The caravan's trader is found in the level by its UUID.
        class_3989 trader = (class_3989) level.method_14190(caravan.trader());
        int sand = -1;
        // Finds the offer whose result is sand. Its index selects both the price in
        // caravan.values() and the trade button.
        for (int i = 0; i < trader.method_8264().size(); i++) {
            if (trader.method_8264().get(i).method_8250().method_31574(class_1802.field_8858)) sand = i;
        }
        assertTrue(sand >= 0, "it sells the desert's cheap sand");

        // what the wandering trader mixin does when the player uses the trader
        alice.method_5814(trader.method_23317() + 1, trader.method_23318(), trader.method_23321());
        // The trader is used with alice standing one block away along x.
        assertEquals(class_1269.field_5812, Caravans.interact(trader, alice, class_1268.field_5808));
        VillagerTradeMenu menu = assertInstanceOf(VillagerTradeMenu.class, alice.field_7512);
        assertTrue(menu.data().caravan());
        // alice is given exactly this price, so her balance ends at 0 only if the whole price was
        // charged.
        long price = caravan.values().get(sand);
        pay(alice.method_5667(), price);
        menu.method_7604(alice, VillagerTradeMenu.buttonId(sand, false));
        assertEquals(0, balance(alice.method_5667()));
        assertTrue(alice.method_31548().method_18861(class_1802.field_8858) > 0, "sand bought");
        assertEquals(purse + price, caravan.purse(), "the price went into the purse");
        alice.method_7346();

        // Once the trader is gone, the next check ends the caravan and returns its purse.
        trader.method_31472(); // it leaves the market
        toNextCheck();
        assertTrue(CaravanData.get(host.server).all().isEmpty(), "the caravan is over");
        // The treasury was 1,000,000 - purse, and the purse came back as purse + price, so the
        // treasury ends at 1,000,000 + price.
        assertEquals(1_000_000 + price, home.treasury(), "its unspent purse went home");
    }

    // ---------------------------------------------------------------- 6. market stalls

    @Test
    void newVillagesGetStallsStockedFromTheirMarketTable() throws Exception {
        int weight = TraderyConfig.server().market().weight();
        // After start-up, each village type's houses pool must already carry every stall piece at
        // the configured weight.
        for (String type : MarketPools.VILLAGE_TYPES) {
            class_3785 pool = host.server.method_30611().method_30530(class_7924.field_41249).method_10223(MarketPools.housesPool(type));
            for (String piece : MarketPools.STALLS) {
                assertEquals(weight, MarketPools.weightOf(pool, MarketPools.template(type, piece)), piece + " added at start to " + type);
            }
        }
        // A second injection adds nothing to pools that start-up already filled.
        assertEquals(0, MarketPools.inject(host.server, TraderyConfig.server().market()), "injected once only");
        // The problem list doubles as the failure message.
        assertTrue(MarketTables.problems(host.server).isEmpty(), MarketTables.problems(host.server).toString());

        // the stall as worldgen places it: its vending blocks are stocked from the plains table
        class_3784 stall = MarketPools.element(MarketPools.template("plains", MarketPools.STALL),
                level.method_30349().method_30530(class_7924.field_41247).method_40290(MarketPools.PROCESSORS));
        // The plains stall template is loaded with the mod's processor list and placed here with a
        // fixed random seed of 1, as worldgen would; the assertion requires the placement to
        // succeed.
        class_2338 at = new class_2338(0, 1, 0);
        class_3341 box = stall.method_16628(host.server.method_27727(), at, class_2470.field_11467);
        assertTrue(stall.method_16626(host.server.method_27727(), level, level.method_27056(), level.method_14178().method_12129(),
                at, at, class_2470.field_11467, box, class_5819.method_43049(1), false));
        MarketTables.Table table = MarketTables.get(host.server, "plains").orElseThrow();
        int vendors = 0;
        // Walks every block in the piece's bounding box. Each vending block found must be marked
        // stocked and must sell goods at a price one of the plains table's offers could produce in
        // the default currency's decimals.
        for (class_2338 pos : class_2338.method_10094(box.method_35415(), box.method_35416(), box.method_35417(),
                box.method_35418(), box.method_35419(), box.method_35420())) {
            if (!(level.method_8321(pos) instanceof VendingBlockEntity vendor)) continue;
            vendors++;
            assertTrue(vendor.method_11010().method_11654(VendingBlock.STOCKED));
            assertTrue(table.offers().stream().anyMatch(offer -> offer.couldProduce(vendor.settings().goods(),
                    vendor.settings().price(), ECONOMY.defaultCurrency().decimals())), vendor.settings().toString());
        }
        // The plains stall holds three vending blocks.
        assertEquals(3, vendors);

        // a new start with the market off and a broken table in a data pack
        host.stop();
        // The first host is stopped before the files change; @AfterEach stops the second host
        // started below.
        Path brokenTable = dir.resolve("world/datapacks/data/tradery/tradery/market/broken.json");
        Files.createDirectories(brokenTable.getParent());
        // The table names an item and nothing else, and the config file turns the market off.
        Files.writeString(brokenTable, "{\"offers\": [{\"item\": \"minecraft:bread\"}]}");
        Files.writeString(dir.resolve("config/tradery-server.json"), "{\"market\": {\"enabled\": false}}");
        host = Main.start(dir, true);
        class_3785 houses = host.server.method_30611().method_30530(class_7924.field_41249).method_10223(MarketPools.housesPool("plains"));
        // With the market off, the stall is in the pool at weight 0.
        assertEquals(0, MarketPools.weightOf(houses, MarketPools.template("plains", MarketPools.STALL)), "no stalls when off");
        // The broken table is reported by name in the problem list.
        assertTrue(MarketTables.problems(host.server).stream().anyMatch(p -> p.contains("broken")),
                MarketTables.problems(host.server).toString());
    }

    // ---------------------------------------------------------------- rules

    @Test
    void onlyPlainEmeraldsBecomeMoneyAndOverflowIsRefused() {
        // An emerald stack carrying a custom tag is paid as an item, not converted to coin.
        class_1799 tagged = new class_1799(class_1802.field_8687, 2);
        tagged.method_7948().method_10569("custom", 1);
        // At 100 per emerald, 3 plain emeralds cost 300, and a result of 4 emeralds pays out 400
        // in coin.
        TradeTerms terms = TradeTerms.of(new class_1914(new class_1799(class_1802.field_8687, 3), tagged,
                new class_1799(class_1802.field_8687, 4), 0, 1, 1, 0f), 100);
        assertEquals(300, terms.price());
        assertEquals(2, terms.costB().method_7947(), "a tagged emerald stays an item");
        assertEquals(400, terms.payout());
        assertTrue(terms.valid());
        // 64 emeralds at Long.MAX_VALUE / 2 each overflow a long, and the terms come out invalid.
        assertFalse(TradeTerms.of(new class_1914(new class_1799(class_1802.field_8687, 64), class_1799.field_8037,
                new class_1799(class_1802.field_8536), 0, 1, 1, 0f), Long.MAX_VALUE / 2).valid());
    }

    @Test
    void anOrdinaryWanderingTraderIsLeftToVanillaAndChangerPricesNeverPayAProfit() {
        // A trader spawned normally, without the caravan tag.
        class_3989 trader = class_1299.field_17713.method_47821(level, new class_2338(2, 1, 2), class_3730.field_16467);
        // null tells the caller to leave the interaction to vanilla.
        assertNull(Caravans.interact(trader, alice, class_1268.field_5808));
        // The tag alone, with no caravan record behind it, is answered as a caravan that packed
        // up.
        trader.method_5780(Caravans.TAG);
        assertEquals(class_1269.field_21466, Caravans.interact(trader, alice, class_1268.field_5808), "a caravan that packed up");
        // With these market settings and 2 decimals, both of the changer's prices are 100, so
        // changing back and forth gains nothing.
        assertEquals(new MarketStockProcessor.ChangerPrices(100, 100), MarketStockProcessor.changerPrices(
                new ServerConfig.MarketSection(true, 2, BigDecimal.ONE, BigDecimal.TEN), 2));
    }
}
