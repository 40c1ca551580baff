/*
 * Tests the shop blocks through the calls a player's actions make: placing block items, using
 * blocks, clicking menu slots and buttons, breaking with the host, and ticking the server. Each
 * test gets a fresh host from start with two players joined, and stop clears each player's trade
 * state before stopping the host. Helpers set and read balances in the default currency and copy
 * the server config with one section changed. Tests check balances after the fee, stock counted in
 * whole trades, persistence over a restart, the shop index in VendorsData, and the limits on who
 * may trade or break.
 */
package dev.miderel.tradery.vending;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.CounterBuyerMenu;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.menu.DisplayMenu;
import dev.miderel.tradery.menu.ShopLedgerMenu;
import dev.miderel.tradery.menu.TradeCrateMenu;
import dev.miderel.tradery.menu.VendingBuyerMenu;
import dev.miderel.tradery.menu.VendingOwnerMenu;
import dev.miderel.tradery.registry.TraderyBlocks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1713;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2614;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4208;
import net.minecraft.class_5575;
import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shops as players use them: placing, stocking, buying, the ledger and breaking. Amounts in minor units; the fee is 2%. */
class ShopsTest {
    /**
     * Shorthand for the economy singleton; every balance below is read and set through it.
     */
    static final EconomyService ECONOMY = EconomyService.INSTANCE;

    @TempDir
    Path dir;
    /**
     * These fields are reassigned by start, so after restart they refer to the new host, level and
     * players, and block entities fetched before it must be fetched again.
     */
    Main host;
    class_3218 level;
    class_3222 alice;
    class_3222 bob;

    @BeforeEach
    void start() {
        host = Main.start(dir, true);
        level = host.server.method_30002();
        alice = host.join("Alice");
        bob = host.join("Bob");
    }

    @AfterEach
    void stop() {
        // VendingTrades is reached through static calls, so what it keeps for each player is
        // cleared here rather than with the host.
        VendingTrades.forget(alice);
        VendingTrades.forget(bob);
        host.stop();
    }

    /**
     * All shops sit on one row at y 0, z 2; tests space them two apart at x = 1, 3 and 5.
     */
    private static class_2338 at(int x) {
        return new class_2338(x, 0, 2);
    }

    /** The player places the block item from the main hand, as the game does; false when refused. */
    private static boolean place(class_3222 player, Supplier<class_1792> item, class_2338 pos) {
        // The stack is put into the main hand as well as passed in the placement context.
        class_1799 stack = new class_1799(item.get());
        player.method_6122(class_1268.field_5808, stack);
        // Aims at the top face of pos from its center. A result ordinal of 0 or 1 counts as
        // placed; any later constant counts as refused.
        return ((class_1747) item.get()).method_7712(new class_1750(player, class_1268.field_5808, stack,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false))).ordinal() <= 1;
    }

    private void use(class_3222 player, class_2338 pos) {
        // Calls method_9534 of the block at pos with a hit on its top face. Which menu opens
        // depends on who uses it, which tests read from field_7512.
        level.method_8320(pos).method_26204().method_9534(level.method_8320(pos), level, pos, player, class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
    }

    private static void pay(class_3222 player, long balance) {
        // Sets an absolute balance in minor units rather than adding to the current one.
        ECONOMY.setBalance(ECONOMY.account(player.method_5667()), balance, Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long balance(class_3222 player) {
        return ECONOMY.account(player.method_5667()).balance(ECONOMY.defaultCurrency());
    }

    private static String last(class_3222 player) {
        List<class_2561> messages = player.messages;
        // Throws if the player has received no messages yet.
        return messages.get(messages.size() - 1).getString();
    }

    private static ServerConfig withMaxShops(ServerConfig c, int max) {
        // ServerConfig is rebuilt from all of its sections with only the vending limit replaced by
        // max; fee percent and default animation are kept. The trade crate test copies the same
        // list of sections, so a new section must be added in both places.
        return new ServerConfig(c.currency(), c.economy(), c.pay(),
                new ServerConfig.VendingSection(c.vending().feePercent(), max, c.vending().defaultAnimation()),
                c.ore(), c.history(), c.log(), c.villagers(), c.market(), c.villagerTrading(), c.villages(),
                c.tradeCrates(), c.integrations());
    }

    /** Alice's counter: 2 bread for 100, 20 bread in stock. */
    private MarketCounterBlockEntity breadCounter(class_2338 pos) {
        // Placed by alice, so she owns the counter.
        place(alice, TraderyBlocks.MARKET_COUNTER_ITEM, pos);
        MarketCounterBlockEntity counter = (MarketCounterBlockEntity) level.method_8321(pos);
        counter.setSettings(new CounterSettings(List.of(new CounterOffer(new class_1799(class_1802.field_8229, 2), 100)), true));
        // 20 bread at 2 per trade is 10 trades in stock.
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 20));
        return counter;
    }

    private void buyOneAtTheCounter(class_3222 player, class_2338 pos) {
        use(player, pos);
        // The button id carries the offer index 0 and BUY_ONE. The menu is closed afterwards so
        // the next use opens a fresh one.
        assertInstanceOf(CounterBuyerMenu.class, player.field_7512).method_7604(player, CounterBuyerMenu.buttonId(0, CounterBuyerMenu.BUY_ONE));
        player.method_7346();
    }

    private void restart() {
        host.stop();
        start();
    }

    @Test
    void shopsKeepOwnerSettingsAndStockOverAStopAndAStart() {
        breadCounter(at(1));
        place(alice, TraderyBlocks.VENDING_BLOCK_ITEM, at(3));
        VendingBlockEntity vendor = (VendingBlockEntity) level.method_8321(at(3));
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8229, 4), PriceMode.CURRENCY, 300,
                class_1799.field_8037, false, DisplayAnimation.STATIC));
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, 8));
        // Both blocks must come back from disk with owner, settings, stock and block state intact.
        restart();

        MarketCounterBlockEntity counter = (MarketCounterBlockEntity) level.method_8321(at(1));
        vendor = (VendingBlockEntity) level.method_8321(at(3));
        assertTrue(counter.isOwnedBy(alice.method_5667()) && vendor.isOwnedBy(alice.method_5667()));
        assertEquals(100L, counter.settings().offer(0).price());
        assertEquals(10, counter.tradesInStock(0));
        assertEquals(300L, vendor.settings().price());
        // 8 bread at 4 per trade is 2 trades.
        assertEquals(2, vendor.tradesInStock());
        assertTrue(level.method_8320(at(3)).method_11654(VendingBlock.STOCKED), "the block's state came back too");
        // From 1000, one counter trade at 100 and one vending trade at 300 leave 600, and bring 2
        // + 4 = 6 bread.
        pay(bob, 1_000);
        buyOneAtTheCounter(bob, at(1));
        use(bob, at(3));
        assertInstanceOf(VendingBuyerMenu.class, bob.field_7512).method_7604(bob, VendingBuyerMenu.BUY_ONE);
        assertEquals(6, bob.method_31548().method_18861(class_1802.field_8229));
        assertEquals(600, balance(bob));
        VendorsData index = VendorsData.get(host.server);
        // Both shops survived in the index, and the counter is still filed as a counter.
        assertEquals(2, index.countOwnedBy(AccountId.player(alice.method_5667())));
        assertEquals(ShopSnapshot.Kind.COUNTER, index.get(class_4208.method_19443(level.method_27983(), at(1))).snapshot().kind());
    }

    @Test
    void aSavedChunkWithASaleSavesTheDataAndTheBuyerOnceOnTheNextTick() throws Exception {
        breadCounter(at(1));
        // Exactly enough for one trade at 100.
        pay(bob, 100);
        buyOneAtTheCounter(bob, at(1));
        // The sale marks the shop's position as waiting for a save.
        assertTrue(TradePersistence.waitsForSave(level, at(1)));
        Path bobFile = dir.resolve("world/playerdata/" + bob.method_5667() + ".dat");
        Path data = dir.resolve("world/data/tradery_vendors.dat");
        level.method_14178().method_17298(true);
        // what ChunkMapMixin calls after the chunk's save
        TradePersistence.chunkSaved(level, new class_1923(at(1)));
        // Neither the player file nor the vendors data may be written during the chunk-save call
        // itself.
        assertFalse(Files.exists(bobFile) || Files.exists(data), "not before the next tick");
        // The next tick writes both files and clears the waiting mark.
        host.tick();
        assertFalse(TradePersistence.waitsForSave(level, at(1)));
        assertTrue(Files.exists(bobFile) && Files.exists(data));
        // The files are deleted and a further tick must not write them again, which shows the
        // write happened only once.
        Files.delete(data);
        Files.delete(bobFile);
        host.tick();
        assertFalse(Files.exists(data) || Files.exists(bobFile), "written once");
        restart();
        // bob now refers to the player who joined after the restart; the 2 bread from the one
        // trade were read from his saved file.
        assertEquals(2, bob.method_31548().method_18861(class_1802.field_8229), "the buyer's saved inventory, read back on joining");
    }

    @Test
    void placingClaimsAndIndexesTheShopWithinTheLimit() {
        ServerConfig original = TraderyConfig.server();
        // A limit of one shop per player; the finally block restores the original config so later
        // tests don't inherit it.
        TraderyConfig.setServerForTests(withMaxShops(original, 1));
        try {
            assertTrue(place(alice, TraderyBlocks.MARKET_COUNTER_ITEM, at(1)));
            MarketCounterBlockEntity counter = (MarketCounterBlockEntity) level.method_8321(at(1));
            assertTrue(counter.isOwner(alice));
            VendorsData.Entry entry = VendorsData.get(host.server).get(class_4208.method_19443(level.method_27983(), at(1)));
            assertEquals(AccountId.player(alice.method_5667()), entry.owner());
            assertEquals(ShopSnapshot.Kind.COUNTER, entry.snapshot().kind());

            assertFalse(place(alice, TraderyBlocks.VENDING_BLOCK_ITEM, at(3)), "the second shop is over the limit");
            // The refused placement leaves the position empty, and the owner is told how many
            // shops she has.
            assertTrue(level.method_8320(at(3)).method_26215());
            assertTrue(last(alice).contains("already own 1 shops"));

            // The assertion message below calls alice an operator after this call; the placement
            // then succeeds and the owner has two shops in the index.
            host.server.method_3760().method_14582(alice.method_7334());
            assertTrue(place(alice, TraderyBlocks.VENDING_BLOCK_ITEM, at(3)), "operators are exempt");
            assertEquals(2, VendorsData.get(host.server).countOwnedBy(AccountId.player(alice.method_5667())));
        } finally {
            TraderyConfig.setServerForTests(original);
        }
    }

    @Test
    void ownerStocksAndPricesACounterAndABuyerBuysFromIt() {
        place(alice, TraderyBlocks.MARKET_COUNTER_ITEM, at(1));
        MarketCounterBlockEntity counter = (MarketCounterBlockEntity) level.method_8321(at(1));
        use(alice, at(1));
        CounterOwnerMenu owner = assertInstanceOf(CounterOwnerMenu.class, alice.field_7512);
        // A stack is put on the cursor and clicked into a sample slot, which sets the first
        // offer's sample to 2 bread.
        owner.method_34254(new class_1799(class_1802.field_8229, 2));
        owner.method_7593(CounterOwnerMenu.SAMPLE_START, 0, class_1713.field_7790, alice);
        owner.method_34254(new class_1799(class_1802.field_8542));
        owner.method_7593(CounterOwnerMenu.SAMPLE_START + 1, 0, class_1713.field_7790, alice);
        // The second sample is refused, so its slot stays empty.
        assertTrue(owner.sample(1).method_7960(), "bedrock can't be traded");
        // The cursor is emptied so no leftover stack travels with the later clicks.
        owner.method_34254(class_1799.field_8037);
        alice.method_31548().method_5447(0, new class_1799(class_1802.field_8229, 20));
        // Quick-moves the 20 bread from the slot at INVENTORY_END - 9 into the counter's stock.
        owner.method_7601(alice, CounterOwnerMenu.INVENTORY_END - 9);
        // One price per offer; only the first offer gets one.
        CounterConfigurator.save(alice, owner, List.of(100L, 0L, 0L, 0L, 0L, 0L));
        assertEquals(100L, counter.settings().offer(0).price());
        assertEquals(10, counter.tradesInStock(0), "20 bread in stock, 2 a trade");
        alice.method_7346();

        use(bob, at(1));
        CounterBuyerMenu buyer = assertInstanceOf(CounterBuyerMenu.class, bob.field_7512);
        pay(bob, 150);
        // BUY_EIGHT asks for eight trades, but 150 pays for only one at 100: 2 bread, 50 left.
        buyer.method_7604(bob, CounterBuyerMenu.buttonId(0, CounterBuyerMenu.BUY_EIGHT));
        assertEquals(2, bob.method_31548().method_18861(class_1802.field_8229), "money for one trade of eight asked");
        assertEquals(50, balance(bob));
        // 100 less 2% is 98.
        assertEquals(98, balance(alice), "the owner gets the price less the 2% fee");
    }

    @Test
    void vendingMachineSellsForMoneyOrItemsAndBuysBack() {
        place(alice, TraderyBlocks.VENDING_BLOCK_ITEM, at(1));
        VendingBlockEntity vendor = (VendingBlockEntity) level.method_8321(at(1));
        use(alice, at(1));
        VendingOwnerMenu owner = assertInstanceOf(VendingOwnerMenu.class, alice.field_7512);
        owner.method_34254(new class_1799(class_1802.field_8229, 4));
        owner.method_7593(VendingOwnerMenu.GOODS, 0, class_1713.field_7790, alice);
        owner.method_34254(class_1799.field_8037);
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, 8));
        // Goods of 4 bread against 8 in stock at 300 give 2 trades, and the block state shows it
        // is stocked.
        VendingConfigurator.save(alice, owner, 300);
        assertEquals(2, vendor.tradesInStock());
        assertTrue(level.method_8320(at(1)).method_11654(VendingBlock.STOCKED), "the front lights up when stocked");
        alice.method_7346();
        // The owner leaves, so her sale notice is stored and shown on her next join.
        host.leave(alice);

        use(bob, at(1));
        VendingBuyerMenu buyer = assertInstanceOf(VendingBuyerMenu.class, bob.field_7512);
        // With a balance of 0 nothing is bought.
        buyer.method_7604(bob, VendingBuyerMenu.BUY_ONE);
        assertEquals(0, bob.method_31548().method_18861(class_1802.field_8229), "too little money");
        pay(bob, 1_000);
        // BUY_MAX takes both trades: 8 bread for 600, leaving 1000 − 600 = 400 and no stock.
        buyer.method_7604(bob, VendingBuyerMenu.BUY_MAX);
        assertEquals(8, bob.method_31548().method_18861(class_1802.field_8229));
        assertEquals(400, balance(bob));
        assertEquals(0, vendor.tradesInStock());
        assertFalse(level.method_8320(at(1)).method_11654(VendingBlock.STOCKED));
        assertTrue(VendingTrades.execute(bob, vendor, 1).message().getString().contains("Out of stock"));

        alice = host.join("Alice");
        // 600 less 2% is 588.
        assertEquals(588, balance(alice), "one sale of two trades at 300, less 2%; told on the next join");
        assertTrue(alice.messages.get(0).getString().contains("made 1 sales"), alice.messages.get(0).getString());

        // an item price goes to the takings; then a buyback pays the seller from the owner's balance
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8229), PriceMode.ITEM, 0,
                new class_1799(class_1802.field_8687, 2), false, DisplayAnimation.STATIC));
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, 1));
        bob.method_31548().method_5447(9, new class_1799(class_1802.field_8687, 3));
        // Asks for 5 trades, but 1 bread in stock allows just one; the 2 price items go into
        // revenue slot 0 and no money moves.
        VendingTrades.Outcome paidInItems = VendingTrades.execute(bob, vendor, 5);
        assertEquals(1, paidInItems.trades());
        assertTrue(paidInItems.message().getString().endsWith("for 2 × item.minecraft.emerald"), paidInItems.message().getString());
        assertEquals(2, vendor.revenue().method_5438(0).method_7947());
        // The true flag here turns on buyback at 100 for 4 bread.
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8229, 4), PriceMode.CURRENCY, 100,
                class_1799.field_8037, true, DisplayAnimation.STATIC));
        // Bob has 8 + 1 = 9 bread, enough for 2 trades of 4. He receives 200 less 2%, so 400 + 196
        // = 596. The owner pays the full 200 (588 − 200 = 388), and the empty stock ends with the
        // 8 bread.
        VendingTrades.Outcome sold = VendingTrades.execute(bob, vendor, 2);
        assertEquals(2, sold.trades());
        assertEquals(400 + 196, balance(bob));
        assertEquals(388, balance(alice));
        assertEquals(8, StackMath.count(vendor.stock().getItems(), new class_1799(class_1802.field_8229)));
    }

    @Test
    void rateLimitOwnershipAndRoomAreEnforced() {
        place(alice, TraderyBlocks.VENDING_BLOCK_ITEM, at(1));
        VendingBlockEntity vendor = (VendingBlockEntity) level.method_8321(at(1));
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8858, 64), PriceMode.CURRENCY, 0,
                class_1799.field_8037, false, DisplayAnimation.STATIC));
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8858, 64));
        // An owner can't trade with her own machine.
        assertTrue(VendingTrades.execute(alice, vendor, 1).message().getString().contains("your own"));
        // Filling all 36 inventory slots with another item leaves no room for the goods.
        for (int i = 0; i < 36; i++) bob.method_31548().method_5447(i, new class_1799(class_1802.field_8831, 64));
        assertTrue(VendingTrades.execute(bob, vendor, 1).message().getString().contains("room"));

        int allowed = 0;
        // Of 15 attempts in one window, only ACTIONS_PER_WINDOW succeed.
        for (int i = 0; i < 15; i++) if (VendingTrades.allow(bob)) allowed++;
        assertEquals(VendingTrades.ACTIONS_PER_WINDOW, allowed, "ten shop actions a second");
        // After WINDOW_TICKS ticks a new window starts and the player is allowed again.
        for (int i = 0; i < VendingTrades.WINDOW_TICKS; i++) host.tick();
        assertTrue(VendingTrades.allow(bob), "a new second, a new allowance");
    }

    @Test
    void tradeCrateTakesPaymentsFromAboveAndGivesReceivedBelow() {
        place(alice, TraderyBlocks.TRADE_CRATE_ITEM, at(1));
        TradeCrateBlockEntity crate = (TradeCrateBlockEntity) level.method_8321(at(1));
        use(alice, at(1));
        TradeCrateMenu menu = assertInstanceOf(TradeCrateMenu.class, alice.field_7512);
        menu.method_34254(new class_1799(class_1802.field_8407, 24));
        // The cursor's 24-stack sets the first wanted entry with its count of 24.
        menu.method_7593(TradeCrateMenu.WANT_START, 0, class_1713.field_7790, alice);
        assertEquals(24, crate.wanted().get(0).method_7947());
        use(bob, at(1));
        // A non-owner using the crate gets a message naming the owner instead of the menu.
        assertTrue(last(bob).contains("Alice"), "a stranger only hears whose crate it is");

        // a hopper above feeds payments in, one below takes what the crate received out, while the config allows it
        level.method_8652(at(1).method_10084(), class_2246.field_10312.method_9564(), 3);
        level.method_8652(at(1).method_10074(), class_2246.field_10312.method_9564(), 3);
        class_2614 feeder = (class_2614) level.method_8321(at(1).method_10084());
        class_2614 drain = (class_2614) level.method_8321(at(1).method_10074());
        // Something for the lower hopper to take from the first received slot.
        crate.method_5447(TradeCrateBlockEntity.RECEIVED_START, new class_1799(class_1802.field_8407, 1));
        ServerConfig c = TraderyConfig.server();
        ServerConfig.TradeCratesSection t = c.tradeCrates();
        // The same config with the second TradeCratesSection field set to false, which the
        // assertions below show stops hoppers moving items in or out.
        TraderyConfig.setServerForTests(new ServerConfig(c.currency(), c.economy(), c.pay(), c.vending(), c.ore(),
                c.history(), c.log(), c.villagers(), c.market(), c.villagerTrading(), c.villages(),
                new ServerConfig.TradeCratesSection(t.enabled(), false, t.visitChance(), t.browseTicks(), t.maxTradesPerVisit()),
                c.integrations()));
        feeder.method_5447(0, new class_1799(class_1802.field_8687, 1));
        host.tick();
        assertEquals(1, feeder.method_5438(0).method_7947(), "hoppers turned off: nothing goes in");
        assertTrue(drain.method_5438(0).method_7960(), "nor out");
        // With the config restored, one tick moves the payment into crate slot 0 and the received
        // item into the lower hopper.
        TraderyConfig.setServerForTests(c);
        host.tick();
        assertEquals(class_1802.field_8687, crate.method_5438(0).method_7909(), "the payment went in from above");
        assertEquals(class_1802.field_8407, drain.method_5438(0).method_7909(), "the received book came out below");
    }

    @Test
    void displayOwnerPicksTheItemAndCyclesTheAnimation() {
        place(alice, TraderyBlocks.DISPLAY_BLOCK_ITEM, at(1));
        DisplayBlockEntity display = (DisplayBlockEntity) level.method_8321(at(1));
        // A non-owner using the display gets no DisplayMenu.
        use(bob, at(1));
        assertFalse(bob.field_7512 instanceof DisplayMenu, "only the owner edits it");
        use(alice, at(1));
        DisplayMenu menu = assertInstanceOf(DisplayMenu.class, alice.field_7512);
        menu.method_34254(new class_1799(class_1802.field_8687, 5));
        // Clicking slot 0 with a 5-stack makes the display show that stack, count included.
        menu.method_7593(0, 0, class_1713.field_7790, alice);
        assertEquals(5, display.shown().method_7947());
        DisplayAnimation before = display.animation();
        assertTrue(menu.method_7604(alice, DisplayMenu.CYCLE_ANIMATION));
        // The button moves the animation to the next constant, wrapping to the first after the
        // last.
        assertEquals((before.ordinal() + 1) % DisplayAnimation.values().length, display.animation().ordinal());
        assertEquals(display.animation(), menu.animation());
    }

    @Test
    void ledgerListsShowsAndTogglesTheOwnersShops() {
        place(alice, TraderyBlocks.VENDING_BLOCK_ITEM, at(1));
        place(alice, TraderyBlocks.MARKET_COUNTER_ITEM, at(3));
        place(bob, TraderyBlocks.VENDING_BLOCK_ITEM, at(5));
        VendingBlockEntity vendor = (VendingBlockEntity) level.method_8321(at(1));
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8229), PriceMode.CURRENCY, 10,
                class_1799.field_8037, false, DisplayAnimation.STATIC));

        // Using the ledger item opens the menu for its holder's shops only.
        TraderyBlocks.SHOP_LEDGER.get().method_7836(level, alice, class_1268.field_5808);
        ShopLedgerMenu menu = assertInstanceOf(ShopLedgerMenu.class, alice.field_7512);
        // Three shops exist, but only the two owned by alice are counted.
        assertEquals(2, menu.data().total(), "only Alice's two shops");
        // The first listed shop has the EMPTY alert bit set, checked by masking the alerts with
        // it.
        assertEquals(ShopSnapshot.EMPTY, ShopLedger.list(alice).get(0).snapshot().alerts() & ShopSnapshot.EMPTY);

        // After the owner's toggle succeeds, the vendor's villagers flag reads false.
        ShopLedger.Outcome toggled = ShopLedger.toggleVillagers(alice, class_4208.method_19443(level.method_27983(), at(1)));
        assertTrue(toggled.success());
        assertFalse(vendor.settings().villagers());
        // Toggling another player's shop fails.
        assertFalse(ShopLedger.toggleVillagers(bob, class_4208.method_19443(level.method_27983(), at(1))).success());
    }

    @Test
    void onlyOwnerOrKeyHoldingOperatorBreaksAndTheStockDropsOnce() {
        place(alice, TraderyBlocks.VENDING_BLOCK_ITEM, at(1));
        VendingBlockEntity vendor = (VendingBlockEntity) level.method_8321(at(1));
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, 30));
        // Breaking needs ownership; for an operator, the assertion message says holding the vendor
        // key is required too.
        assertFalse(host.breakBlock(bob, at(1)), "a stranger can't");
        host.server.method_3760().method_14582(bob.method_7334());
        assertFalse(host.breakBlock(bob, at(1)), "an operator needs the key");
        bob.method_6122(class_1268.field_5808, new class_1799(TraderyBlocks.VENDOR_KEY.get()));
        assertTrue(host.breakBlock(bob, at(1)));

        // Collects every item entity in the level to count what the break dropped.
        List<class_1542> drops = level.method_18198(class_5575.method_31795(class_1542.class), e -> true);
        // Exactly 30 bread, the whole stock once and not twice, plus one vending block item, and
        // the shop's entry is gone from the index.
        assertEquals(30, drops.stream().filter(d -> d.method_6983().method_31574(class_1802.field_8229))
                .mapToInt(d -> d.method_6983().method_7947()).sum(), "the stock dropped once");
        assertEquals(1, drops.stream().filter(d -> d.method_6983().method_31574(TraderyBlocks.VENDING_BLOCK_ITEM.get())).count());
        assertNull(VendorsData.get(host.server).get(class_4208.method_19443(level.method_27983(), at(1))));
    }
}
