/*
 * Game tests for the market counter, all built from the same helpers: counter() places the block
 * at a test-relative position, sets an owner, registers it in the vendor index and installs its
 * offers, while playerAt() supplies mock players standing beside it. Tests fill the counter's
 * stock by writing slots directly and set balances through EconomyService. They then drive trades
 * through CounterTrades, the buyer and owner menus, CounterConfigurator, block breaking,
 * explosions and villager purchases. Results are checked as balances, item counts, the currency's
 * ledger total and index snapshots against worked figures. Prices are in minor units, 100 to one
 * whole unit, as the messages "paid 3.00" for 300 show, and every test ends with method_36036 on
 * the helper.
 */
package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.CounterBuyerMenu;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.menu.GhostSlot;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.CounterConfigurator;
import dev.miderel.tradery.vending.CounterMenus;
import dev.miderel.tradery.vending.CounterOffer;
import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.CounterTrades;
import dev.miderel.tradery.vending.MarketCounterBlock;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.NotificationsData;
import dev.miderel.tradery.vending.ShopSnapshot;
import dev.miderel.tradery.vending.TradePersistence;
import dev.miderel.tradery.vending.VendingProtection;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.vending.VendorsData;
import dev.miderel.tradery.village.VillagerCompat;
import dev.miderel.tradery.village.VillagerLedger;
import dev.miderel.tradery.village.VillagerMarket;
import dev.miderel.tradery.village.VillagerPurchases;

import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2614;
import net.minecraft.class_3222;
import net.minecraft.class_3619;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_4516;

/** Trades at the market counter: the buyer's menu, the owner's setup, grief protection and villagers. */
public final class MarketCounterGameTests {
    /**
     * The class only holds static tests and helpers, so it is never instantiated.
     */
    private MarketCounterGameTests() {}

    /**
     * Twelve entries, each pairing a test name with the method that runs it; a test method is only
     * listed once it has an entry here.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("counter_sale_moves_goods_and_money", MarketCounterGameTests::saleMovesGoodsAndMoney),
            new TraderyGameTests.Entry("counter_failures_change_nothing", MarketCounterGameTests::failuresChangeNothing),
            new TraderyGameTests.Entry("counter_last_item_goes_once", MarketCounterGameTests::lastItemGoesOnce),
            new TraderyGameTests.Entry("counter_owner_only_setup", MarketCounterGameTests::ownerOnlySetup),
            new TraderyGameTests.Entry("counter_save_validates", MarketCounterGameTests::saveValidates),
            new TraderyGameTests.Entry("counter_menu_rules", MarketCounterGameTests::menuRules),
            new TraderyGameTests.Entry("counter_break_drops_once", MarketCounterGameTests::breakDropsOnce),
            new TraderyGameTests.Entry("counter_protection", MarketCounterGameTests::protection),
            new TraderyGameTests.Entry("counter_villager_hooks", MarketCounterGameTests::villagerHooks),
            new TraderyGameTests.Entry("counter_trades_saved_with_chunk", MarketCounterGameTests::tradesSavedWithChunk),
            new TraderyGameTests.Entry("counter_in_vending_index", MarketCounterGameTests::inVendingIndex),
            new TraderyGameTests.Entry("counter_villager_buys_wanted_offer", MarketCounterGameTests::villagerBuysWantedOffer));

    /**
     * Test-relative position of the main counter in every test; failuresChangeNothing adds two
     * more counters on neighbouring positions of it, and players and the villager are placed
     * beside it.
     */
    private static final class_2338 COUNTER = new class_2338(2, 1, 2);

    /**
     * Builds a ready counter without a player placing it: places the block facing field_11043,
     * takes its block entity, sets the owner with the display name "owner", adds it to the
     * server's vendor index under the absolute position and finally installs the offers. That
     * absolute position is the one breakDropsOnce and inVendingIndex use in their index key, and
     * the index entry is why inVendingIndex sees a shop count of 1.
     */
    static MarketCounterBlockEntity counter(class_4516 helper, class_2338 at, AccountId owner, CounterSettings settings) {
        helper.method_35986(at, TraderyBlocks.MARKET_COUNTER.get().method_9564()
                .method_11657(MarketCounterBlock.FACING, class_2350.field_11043));
        MarketCounterBlockEntity counter = helper.method_36014(at);
        counter.setOwner(owner, "owner");
        VendorsData.get(helper.method_35943().method_8503()).add(helper.method_35943(),
                helper.method_36052(at), owner, true);
        counter.setSettings(settings);
        return counter;
    }

    /**
     * Wraps the offers in settings with the villagers flag true, so every counter built here
     * serves villagers until a test turns it off, as villagerHooks does. Offer indices follow
     * argument order, and CounterOffer.EMPTY keeps a place unconfigured, as at index 2 in
     * failuresChangeNothing and index 1 in menuRules.
     */
    static CounterSettings offers(CounterOffer... offers) {
        return new CounterSettings(List.of(offers), true);
    }

    /**
     * The stack's count is the number of goods per trade and the price is in minor units, so
     * offer(bread, 4, 250) sells four bread for 2.50 per trade.
     */
    static CounterOffer offer(class_1792 goods, int perTrade, long price) {
        return new CounterOffer(new class_1799(goods, perTrade), price);
    }

    /**
     * Creates a mock player and moves it to a neighbour of at, inside the reach the buyer menu
     * checks: menuRules moves the buyer 20 blocks away to be refused and back to be served.
     * Several players may stand on the same spot, as lastItemGoesOnce and protection show.
     */
    static class_3222 playerAt(class_4516 helper, class_2338 at) {
        class_3222 player = MockPlayers.create(helper);
        class_243 pos = class_243.method_24953(helper.method_36052(at.method_10095()));
        player.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        player.method_31548().method_5448();
        return player;
    }

    /**
     * Balance in the default currency, in minor units, read through the account for this id.
     */
    static long balance(java.util.UUID player) {
        return EconomyService.INSTANCE.account(player).balance(EconomyService.INSTANCE.defaultCurrency());
    }

    /**
     * Sets the balance to an exact amount under the ADMIN_SET reason; tests set both sides of a
     * trade before it, so the expected figures are absolute rather than relative.
     */
    static void setBalance(java.util.UUID player, long amount) {
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player), amount, Reason.of(Reasons.ADMIN_SET, "test"));
    }

    /**
     * Total held in the ledger for the default currency. A player-to-player sale only moves money
     * between ledger accounts, so only the fee changes this total: paying 300 with a 2% fee lowers
     * it by 6. A villager sale pays from a wallet kept outside the ledger, so the owner's share
     * raises it instead.
     */
    static long supply() {
        return EconomyService.INSTANCE.ledger().total(EconomyService.INSTANCE.defaultCurrency().id());
    }

    /**
     * Counts the item across the player's whole inventory, however many stacks it is split into.
     */
    static int count(class_3222 player, class_1792 item) {
        return player.method_31548().method_18861(item);
    }

    /**
     * Sums the item over every slot of the container, because the stock can hold one item in
     * several slots or at any index: lastItemGoesOnce puts its diamond in slot 5, breakDropsOnce
     * splits bread over slots 0 and 1.
     */
    static int count(class_1263 container, class_1792 item) {
        int total = 0;
        for (int i = 0; i < container.method_5439(); i++) {
            if (container.method_5438(i).method_31574(item)) total += container.method_5438(i).method_7947();
        }
        return total;
    }

    /** Everything a trade can change, frozen before the attempt. */
    private record State(long buyer, long owner, long supply, int buyerBread, int buyerApples,
                         int stockBread, int stockApples) {
        /**
         * Snapshot of the seven values a trade can move: both balances, the ledger total, the
         * buyer's bread and apples and the stock's bread and apples. Record equality compares
         * every component, so a value changed by even one unit makes assertUnchanged fail. Only
         * bread and apples are counted, which covers every good failuresChangeNothing offers.
         */
        static State of(class_3222 buyer, java.util.UUID owner, MarketCounterBlockEntity counter) {
            return new State(balance(buyer.method_5667()), balance(owner), MarketCounterGameTests.supply(),
                    count(buyer, class_1802.field_8229), count(buyer, class_1802.field_8279),
                    count(counter.stock(), class_1802.field_8229), count(counter.stock(), class_1802.field_8279));
        }
    }

    /**
     * Takes a fresh State and compares it with the earlier one; before must be captured after the
     * scenario's last setBalance, or the balance reset itself would count as a change.
     */
    private static void assertUnchanged(class_4516 helper, State before, class_3222 buyer,
                                        java.util.UUID owner, MarketCounterBlockEntity counter, String what) {
        GameTestAsserts.assertValueEqual(helper, State.of(buyer, owner, counter), before, what + ": nothing changed");
    }

    /**
     * Owner starts at 0 and the buyer at 1000; offer 0 is 4 bread for 250 with 64 bread in stock,
     * offer 1 is 2 apples for 100 with 10 apples in stock. Three apple trades cost 300, move 6
     * apples and leave 4, and the owner receives 294 after a fee of 6. The buyer then asks for
     * 9999 bread trades: the 700 left buys only 2 at 250, far fewer than the 16 the stock covers,
     * so 8 bread move and 56 remain.
     */
    public static void saleMovesGoodsAndMoney(class_4516 helper) {
        var ownerId = java.util.UUID.randomUUID();
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(ownerId),
                offers(offer(class_1802.field_8229, 4, 250), offer(class_1802.field_8279, 2, 100)));
        // Slots are written directly; the slot a good sits in need not match its offer index,
        // since offers draw on the whole stock.
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 64));
        counter.stock().method_5447(1, new class_1799(class_1802.field_8279, 10));
        counter.stock().method_5431();
        var buyer = playerAt(helper, COUNTER);
        setBalance(buyer.method_5667(), 1000);
        setBalance(ownerId, 0);
        // Read after both balances are set, so the ledger effect of setBalance itself is excluded
        // from the fee check.
        long supplyBefore = supply();

        // Three trades of the apples.
        var outcome = CounterTrades.buy(buyer, counter, 1, 3);
        GameTestAsserts.assertValueEqual(helper, outcome.trades(), 3,
                "three trades of apples: " + outcome.message().getString());
        GameTestAsserts.assertValueEqual(helper, count(buyer, class_1802.field_8279), 6, "buyer got 6 apples");
        GameTestAsserts.assertValueEqual(helper, count(counter.stock(), class_1802.field_8279), 4,
                "stock lost 6 apples");
        GameTestAsserts.assertValueEqual(helper, count(counter.stock(), class_1802.field_8229), 64,
                "the other offer's goods untouched");
        GameTestAsserts.assertValueEqual(helper, balance(buyer.method_5667()), 700L, "buyer paid 3.00");
        long fee = 6; // 2% of 300
        // The expected 294 and the supply drop of 6 assume the configured vending fee is 2%;
        // villagerBuysWantedOffer computes its fee from TraderyConfig instead.
        GameTestAsserts.assertValueEqual(helper, balance(ownerId), 300 - fee, "owner got the price minus the 2% fee");
        GameTestAsserts.assertValueEqual(helper, supply(), supplyBefore - fee, "the fee left the economy");

        // "As many as my money allows" — the bread.
        var bread = CounterTrades.buy(buyer, counter, 0, 9999);
        // The trade count is capped by money, not by the request: 700 at 250 per trade allows 2,
        // leaving 200.
        GameTestAsserts.assertValueEqual(helper, bread.trades(), 2,
                "money for two lots of bread: " + bread.message().getString());
        GameTestAsserts.assertValueEqual(helper, count(buyer, class_1802.field_8229), 8, "buyer got 8 bread");
        GameTestAsserts.assertValueEqual(helper, count(counter.stock(), class_1802.field_8229), 56, "stock lost 8 bread");
        GameTestAsserts.assertValueEqual(helper, balance(buyer.method_5667()), 200L, "buyer paid 5.00 more");
        // tradesInStock counts whole lots: 56 bread over 4 per trade gives 14.
        GameTestAsserts.assertValueEqual(helper, counter.tradesInStock(0), 14, "14 lots of bread left");
        helper.method_46226(counter.isStocked(0) && counter.isStocked(1), "both offers still in stock");
        helper.method_36036();
    }

    /**
     * Each refusal is checked against a State captured just before it, so a refused trade that
     * moved any money, goods or ledger total fails. Offer 0 has 16 bread in stock, offer 1 has no
     * apples in stock at all, and offer 2 is EMPTY.
     */
    public static void failuresChangeNothing(class_4516 helper) {
        var ownerId = java.util.UUID.randomUUID();
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(ownerId),
                offers(offer(class_1802.field_8229, 4, 250), offer(class_1802.field_8279, 2, 100), CounterOffer.EMPTY));
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 16));
        counter.stock().method_5431();
        var buyer = playerAt(helper, COUNTER);
        setBalance(ownerId, 0);
        setBalance(buyer.method_5667(), 249); // one minor unit short of a single trade

        State before = State.of(buyer, ownerId, counter);
        // 249 is one minor unit short of the 250 price, so even a single trade is unaffordable.
        helper.method_49994(CounterTrades.buy(buyer, counter, 0, 1).success(), "no money: refused");
        assertUnchanged(helper, before, buyer, ownerId, counter, "no money");

        // Money stops being the limit from here, so the next refusals come from the stock and the
        // offer checks; before is retaken after this reset.
        setBalance(buyer.method_5667(), 10_000);
        before = State.of(buyer, ownerId, counter);
        // Offer 1 names apples but the stock holds only bread, so it has zero lots to sell.
        helper.method_49994(CounterTrades.buy(buyer, counter, 1, 1).success(), "out of stock: refused");
        assertUnchanged(helper, before, buyer, ownerId, counter, "out of stock");

        // Bad offer indices and trade counts.
        helper.method_49994(CounterTrades.buy(buyer, counter, 2, 1).success(), "empty offer: refused");
        // MAX_OFFERS is one past the last valid index, since offer places run from 0 to MAX_OFFERS
        // - 1.
        helper.method_49994(CounterTrades.buy(buyer, counter, CounterSettings.MAX_OFFERS, 1).success(), "index past the end: refused");
        helper.method_49994(CounterTrades.buy(buyer, counter, -1, 1).success(), "negative index: refused");
        // A request for zero trades is refused rather than reported as a successful empty
        // purchase.
        helper.method_49994(CounterTrades.buy(buyer, counter, 0, 0).success(), "zero trades: refused");
        // One check covers all four bad requests, still against the State taken after the 10_000
        // balance.
        assertUnchanged(helper, before, buyer, ownerId, counter, "wrong offer");

        // No room in the inventory.
        for (int i = 0; i < buyer.method_31548().field_7547.size(); i++) {
            buyer.method_31548().field_7547.set(i, new class_1799(class_1802.field_8831, 64));
        }
        before = State.of(buyer, ownerId, counter);
        helper.method_49994(CounterTrades.buy(buyer, counter, 0, 1).success(), "no room: refused");
        assertUnchanged(helper, before, buyer, ownerId, counter, "no room");

        // Your own counter.
        buyer.method_31548().method_5448();
        // The owner is a second mock player whose own account owns a new counter on a neighbouring
        // position, with money and stock, so only the self-purchase rule can refuse it. This case
        // checks stock and balance directly because State tracks the first counter.
        var owner = playerAt(helper, COUNTER);
        MarketCounterBlockEntity own = counter(helper, COUNTER.method_10078(), AccountId.player(owner.method_5667()),
                offers(offer(class_1802.field_8229, 1, 10)));
        own.stock().method_5447(0, new class_1799(class_1802.field_8229, 5));
        own.stock().method_5431();
        setBalance(owner.method_5667(), 1000);
        helper.method_49994(CounterTrades.buy(owner, own, 0, 1).success(), "own counter: refused");
        GameTestAsserts.assertValueEqual(helper, count(own.stock(), class_1802.field_8229), 5, "own stock untouched");
        GameTestAsserts.assertValueEqual(helper, balance(owner.method_5667()), 1000L, "owner paid nothing");

        // A counter that is not configured serves nobody.
        MarketCounterBlockEntity blank = counter(helper, COUNTER.method_10067(), AccountId.player(ownerId), CounterSettings.EMPTY);
        // before covers the first counter, so this checks that the buyer's money and items, the
        // first counter's owner and the ledger total stay put when a counter with
        // CounterSettings.EMPTY is asked for offer 0.
        before = State.of(buyer, ownerId, counter);
        helper.method_49994(CounterTrades.buy(buyer, blank, 0, 1).success(), "not configured: refused");
        assertUnchanged(helper, before, buyer, ownerId, counter, "not configured");
        helper.method_36036();
    }

    /** One diamond, two offers sharing the stock, exactly one sale. */
    public static void lastItemGoesOnce(class_4516 helper) {
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(java.util.UUID.randomUUID()),
                offers(offer(class_1802.field_8477, 1, 100), offer(class_1802.field_8477, 1, 90)));
        counter.stock().method_5447(5, new class_1799(class_1802.field_8477, 1)); // not at the front
        counter.stock().method_5431();
        var first = playerAt(helper, COUNTER);
        // The second buyer is another mock player on the same spot, funded with the same 1000.
        var second = playerAt(helper, COUNTER);
        setBalance(first.method_5667(), 1000);
        setBalance(second.method_5667(), 1000);

        helper.method_46226(CounterTrades.buy(first, counter, 0, 1).success(), "first buyer gets it");
        helper.method_49994(CounterTrades.buy(second, counter, 1, 1).success(),
                "the second offer shares the stock: it's gone");
        GameTestAsserts.assertValueEqual(helper, count(first, class_1802.field_8477) + count(second, class_1802.field_8477)
                + count(counter.stock(), class_1802.field_8477), 1, "exactly one diamond in total");
        GameTestAsserts.assertValueEqual(helper, balance(second.method_5667()), 1000L, "second buyer paid nothing");
        helper.method_49994(counter.isStocked(0) || counter.isStocked(1), "both offers sold out");
        helper.method_36036();
    }

    /**
     * The owner drives the owner menu as a client would: cursor contents via method_34254, slot
     * clicks with button 0 or 1, count buttons and shift-clicks. Sample slots copy the cursor
     * instead of taking it, so the bread sample is 5 while the cursor still holds 5; a button-1
     * click on place 3 makes an apple sample of 1, and PLUS_8 raises it to 9. The save then
     * records bread 5 for 250 at place 0 and apples 9 for 120 at place 3.
     */
    public static void ownerOnlySetup(class_4516 helper) {
        var owner = playerAt(helper, COUNTER);
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(owner.method_5667()), CounterSettings.EMPTY);

        CounterMenus.openOwner(owner, counter, false);
        helper.method_46226(owner.field_7512 instanceof CounterOwnerMenu, "owner menu open");
        var menu = (CounterOwnerMenu) owner.field_7512;

        // The sample comes from the cursor and stays there untouched.
        menu.method_34254(new class_1799(class_1802.field_8229, 5));
        // Button 0 with 5 bread on the cursor copies the whole stack into sample 0.
        menu.method_7593(CounterOwnerMenu.SAMPLE_START, 0, class_1713.field_7790, owner);
        GameTestAsserts.assertValueEqual(helper, menu.method_34255().method_7947(), 5,
                "cursor keeps all 5 bread");
        helper.method_46226(menu.sample(0).method_31574(class_1802.field_8229) && menu.sample(0).method_7947() == 5,
                "sample is a copy of 5");
        // Right click puts down a sample of one.
        menu.method_34254(new class_1799(class_1802.field_8279, 2));
        // Button 1 on place 3 stores one apple even though the cursor holds two.
        menu.method_7593(CounterOwnerMenu.SAMPLE_START + 3, 1, class_1713.field_7790, owner);
        GameTestAsserts.assertValueEqual(helper, menu.sample(3).method_7947(), 1, "right click: a sample of one");
        // The cursor is empty again, so the slot is a sample, not stock: it can't be picked up.
        menu.method_34254(class_1799.field_8037);
        helper.method_46226(menu.method_7611(CounterOwnerMenu.SAMPLE_START) instanceof GhostSlot, "offer slots are samples");
        helper.method_49994(menu.method_7611(CounterOwnerMenu.SAMPLE_START).method_7674(owner), "a sample can't be picked up");

        // The count buttons.
        helper.method_46226(menu.method_7604(owner, CounterOwnerMenu.buttonId(3, CounterOwnerMenu.PLUS_8)), "count +8");
        // Sample 3 held 1 apple, so +8 gives 9 apples per trade.
        GameTestAsserts.assertValueEqual(helper, menu.sample(3).method_7947(), 9, "apples per trade: 9");
        // buttonId with MAX_OFFERS names a place that doesn't exist, and the button is refused.
        helper.method_49994(menu.method_7604(owner, CounterOwnerMenu.buttonId(CounterSettings.MAX_OFFERS, CounterOwnerMenu.MINUS)),
                "no seventh offer");

        // Shift-click: only offered items move into the stock.
        owner.method_31548().field_7547.set(0, new class_1799(class_1802.field_8831, 10));  // dirt: not on offer
        owner.method_31548().field_7547.set(1, new class_1799(class_1802.field_8229, 20));  // bread: on offer
        // The test takes menu slot 60 to show inventory slot 0 and 61 slot 1. Shift-clicking moves
        // a stack into the stock only when its item matches a sample, so the dirt stays and all 20
        // bread move, bread being sample 0.
        int hotbar = 60;
        menu.method_7601(owner, hotbar);
        GameTestAsserts.assertValueEqual(helper, count(counter.stock(), class_1802.field_8831), 0,
                "dirt isn't on offer: stays with the owner");
        menu.method_7601(owner, hotbar + 1);
        GameTestAsserts.assertValueEqual(helper, count(counter.stock(), class_1802.field_8229), 20,
                "bread goes into the stock");

        // Save: prices and count settings land, empty places stay empty.
        CounterConfigurator.save(owner, menu, List.of(250L, 0L, 0L, 120L, 0L, 0L));
        // The list holds one price per place, six in all, and the per-trade count comes from the
        // sample: 5 bread and 9 apples. Place 1 has no sample and stays unconfigured.
        helper.method_46226(counter.settings().offer(0).sameAs(offer(class_1802.field_8229, 5, 250)),
                "bread offer saved");
        helper.method_46226(counter.settings().offer(3).sameAs(offer(class_1802.field_8279, 9, 120)),
                "apple offer saved");
        helper.method_49994(counter.settings().offer(1).isConfigured(), "empty place stays empty");

        // Another account's menu is refused: closed, and nothing it sends lands.
        var stranger = playerAt(helper, COUNTER);
        // Builds an owner menu for a player who isn't the owner, as a forged open would. The menu
        // must report itself invalid for the stranger, and its slot click, its save with price 1
        // everywhere and its TOGGLE_VILLAGERS button must all leave the counter's settings as
        // saved above.
        var foreign = new CounterOwnerMenu(77, stranger.method_31548(), new CounterOwnerMenu.Data(
                counter.method_11016(), counter.settings(), false, "2%"), counter);
        helper.method_49994(foreign.method_7597(stranger), "not the owner: menu invalid");
        foreign.method_34254(new class_1799(class_1802.field_8477));
        foreign.method_7593(CounterOwnerMenu.SAMPLE_START, 0, class_1713.field_7790, stranger);
        CounterConfigurator.save(stranger, foreign, List.of(1L, 1L, 1L, 1L, 1L, 1L));
        helper.method_46226(counter.settings().offer(0).sameAs(offer(class_1802.field_8229, 5, 250)),
                "a stranger's save changed nothing");
        helper.method_49994(foreign.method_7604(stranger, CounterOwnerMenu.TOGGLE_VILLAGERS), "a stranger's clicks are refused");
        // The villagers flag keeps the true value offers() gave it.
        helper.method_46226(counter.settings().villagers(), "villagers toggle unchanged");
        owner.method_7346();
        helper.method_36036();
    }

    /**
     * Checks that CounterConfigurator.save drops whole payloads that are short or carry a
     * disallowed sample, and clamps prices in one that passes. A buyer keeps a screen open
     * throughout: it must survive a save that changes nothing and close once a price changes.
     */
    public static void saveValidates(class_4516 helper) {
        var owner = playerAt(helper, COUNTER);
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(owner.method_5667()),
                offers(offer(class_1802.field_8229, 1, 100)));
        var buyer = playerAt(helper, COUNTER);
        CounterMenus.openBuyer(buyer, counter);
        helper.method_46226(buyer.field_7512 instanceof CounterBuyerMenu, "buyer screen open");
        CounterMenus.openOwner(owner, counter, false);
        var menu = (CounterOwnerMenu) owner.field_7512;

        // A stale or forged payload can't shrink the configured offer set.
        VendingTrades.forget(owner);
        // One price where six places exist: the save is dropped and offer 0 keeps its price of
        // 100. forget is called just before, as it is at the end of this test and before request
        // counting in menuRules.
        CounterConfigurator.save(owner, menu, List.of(500L));
        GameTestAsserts.assertValueEqual(helper, counter.settings().offer(0).price(), 100L,
                "a short price list saves nothing");

        // A blacklisted sample is rejected.
        menu.method_34254(new class_1799(class_1802.field_8542));
        menu.method_7593(CounterOwnerMenu.SAMPLE_START + 1, 0, class_1713.field_7790, owner); // the free slot
        // The menu refuses field_8542 as a sample, leaving place 1 empty.
        helper.method_46226(menu.sample(1).method_7960(), "the sample slot refuses a blacklisted item");
        // Stage one anyway (what a tampered client sends) and make sure the server refuses it too.
        menu.method_34254(class_1799.field_8037);
        // Writing the slot directly skips the click path that refused the item, so only the save's
        // own check stands between it and the settings.
        menu.method_7611(CounterOwnerMenu.SAMPLE_START + 1).method_7673(new class_1799(class_1802.field_8542));
        // Place 0 also carries a new price of 500 here; it must not land either, showing that one
        // bad place rejects the whole save.
        CounterConfigurator.save(owner, menu, List.of(500L, 10L, 0L, 0L, 0L, 0L));
        GameTestAsserts.assertValueEqual(helper, counter.settings().offer(0).price(), 100L,
                "a blacklisted sample saves nothing");
        helper.method_46226(buyer.field_7512 instanceof CounterBuyerMenu,
                "buyers keep their screen while nothing changed");

        // The refused sample is cleared; negative prices become 0 and absurd ones are capped.
        menu.method_7593(CounterOwnerMenu.SAMPLE_START + 1, 0, class_1713.field_7790, owner); // clear it
        // -5 for place 0 is stored as 0, and Long.MAX_VALUE falls on place 5, which has no sample
        // and stays empty. Because 100 became 0 the price changed, so the buyer's screen is
        // closed.
        CounterConfigurator.save(owner, menu, List.of(-5L, 0L, 0L, 0L, 0L, Long.MAX_VALUE));
        GameTestAsserts.assertValueEqual(helper, counter.settings().offer(0).price(), 0L, "a negative price becomes 0");
        helper.method_49994(counter.settings().offer(1).isConfigured(), "the cleared sample is an empty offer");
        helper.method_46226(buyer.field_7512 == buyer.field_7498, "a new price closed the buyer's screen");

        // Long.MAX_VALUE on a real offer is capped at EconomyService.maxBalance(); a maxBalance of
        // 0 or less is taken as no cap, so the expected price stays Long.MAX_VALUE.
        CounterConfigurator.save(owner, menu, List.of(Long.MAX_VALUE, 0L, 0L, 0L, 0L, 0L));
        long cap = EconomyService.INSTANCE.maxBalance();
        GameTestAsserts.assertValueEqual(helper, counter.settings().offer(0).price(), cap > 0 ? cap : Long.MAX_VALUE,
                "a huge price is capped");
        VendingTrades.forget(owner);
        owner.method_7346();
        helper.method_36036();
    }

    /** Nothing a buyer's click can name gets past the menu's own ids. */
    public static void menuRules(class_4516 helper) {
        var ownerId = java.util.UUID.randomUUID();
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(ownerId),
                offers(offer(class_1802.field_8229, 4, 250), CounterOffer.EMPTY, offer(class_1802.field_8279, 1, 50)));
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 64));
        counter.stock().method_5447(1, new class_1799(class_1802.field_8279, 64));
        counter.stock().method_5431();
        var buyer = playerAt(helper, COUNTER);
        setBalance(buyer.method_5667(), 10_000);
        VendingTrades.forget(buyer);

        var menu = new CounterBuyerMenu(91, buyer.method_31548(),
                new CounterBuyerMenu.Data(counter.method_11016(), counter.settings(), "owner"), counter);
        helper.method_46226(menu.field_7761.isEmpty(), "buyer menu has no slots");
        // A negative id, an id on the EMPTY place and one on a place at MAX_OFFERS are each
        // refused by the click handler.
        helper.method_49994(menu.method_7604(buyer, -1), "negative id");
        helper.method_49994(menu.method_7604(buyer, CounterBuyerMenu.buttonId(1, CounterBuyerMenu.BUY_ONE)), "empty offer");
        helper.method_49994(menu.method_7604(buyer, CounterBuyerMenu.buttonId(CounterSettings.MAX_OFFERS, CounterBuyerMenu.BUY_ONE)),
                "offer past the end");
        GameTestAsserts.assertValueEqual(helper, count(buyer, class_1802.field_8229) + count(buyer, class_1802.field_8279), 0,
                "nothing bought by bad clicks");

        // The honest click and the after-sale sync.
        helper.method_46226(menu.method_7604(buyer, CounterBuyerMenu.buttonId(2, CounterBuyerMenu.BUY_EIGHT)), "eight apples");
        // BUY_EIGHT on the one-apple offer buys 8 trades for 8 × 50 = 400, leaving 9600.
        GameTestAsserts.assertValueEqual(helper, count(buyer, class_1802.field_8279), 8, "got 8 apples through the window");
        menu.method_7623();
        // 64 apples less 8 leaves 56 available on offer 2; offer 0 is affordable 38 times, since
        // 9600 / 250 = 38.4 rounded down.
        GameTestAsserts.assertValueEqual(helper, menu.available(2), 56, "the window shows the stock left");
        GameTestAsserts.assertValueEqual(helper, menu.affordable(0), 38, "and what the buyer can pay for");

        // The price is re-read on the server: holding a stale screen can't steal at the old price.
        counter.setSettings(offers(offer(class_1802.field_8229, 4, 900), CounterOffer.EMPTY,
                offer(class_1802.field_8279, 1, 50)));
        // The server's settings now price bread at 900 while the menu still holds 250. The click
        // is answered but buys nothing and takes nothing, charging neither the old price nor the
        // new one.
        long before = balance(buyer.method_5667());
        helper.method_46226(menu.method_7604(buyer, CounterBuyerMenu.buttonId(0, CounterBuyerMenu.BUY_ONE)), "click answered");
        GameTestAsserts.assertValueEqual(helper, count(buyer, class_1802.field_8229), 0,
                "no bread at a price the buyer didn't see");
        GameTestAsserts.assertValueEqual(helper, balance(buyer.method_5667()), before, "no money taken");

        // Standing far away buys nothing.
        buyer.method_5814(buyer.method_23317() + 20, buyer.method_23318(), buyer.method_23321());
        // Moving 20 blocks along x puts the buyer beyond the reach check; the next line moves it
        // back by the same amount.
        helper.method_49994(menu.method_7604(buyer, CounterBuyerMenu.buttonId(2, CounterBuyerMenu.BUY_ONE)), "too far: refused");
        GameTestAsserts.assertValueEqual(helper, count(buyer, class_1802.field_8279), 8, "nothing bought from afar");
        buyer.method_5814(buyer.method_23317() - 20, buyer.method_23318(), buyer.method_23321());

        // Anti-spam: only the first 10 requests go through.
        VendingTrades.forget(buyer);
        // forget runs just before, so the limit counts this loop alone: of 15 BUY_ONE clicks 10
        // succeed, adding 10 apples to the 8 already bought for 18.
        for (int i = 0; i < 15; i++) menu.method_7604(buyer, CounterBuyerMenu.buttonId(2, CounterBuyerMenu.BUY_ONE));
        GameTestAsserts.assertValueEqual(helper, count(buyer, class_1802.field_8279), 18,
                "only 10 requests went through");
        VendingTrades.forget(buyer);
        helper.method_36036();
    }

    /** Breaking the counter closes its menus, drops the stock once and removes it from the index. */
    public static void breakDropsOnce(class_4516 helper) {
        // The stock holds 64 + 5 = 69 bread in two slots; both menus are opened before the break
        // so the test can see them closed afterwards.
        var owner = playerAt(helper, COUNTER);
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(owner.method_5667()),
                offers(offer(class_1802.field_8229, 1, 100)));
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 64));
        counter.stock().method_5447(1, new class_1799(class_1802.field_8229, 5));
        counter.stock().method_5431();
        var buyer = playerAt(helper, COUNTER);
        CounterMenus.openBuyer(buyer, counter);
        CounterMenus.openOwner(owner, counter, false);
        // The index key pairs the level's dimension with the absolute position, the same position
        // counter() registered.
        class_4208 key = class_4208.method_19443(helper.method_35943().method_27983(), helper.method_36052(COUNTER));
        helper.method_46226(VendorsData.get(helper.method_35943().method_8503()).get(key) != null, "indexed");

        // Destroys the block at the absolute position with the drop flag true, the path that also
        // drops the counter item.
        helper.method_35943().method_22352(helper.method_36052(COUNTER), true);

        helper.method_46226(buyer.field_7512 == buyer.field_7498, "buyer menu closed");
        helper.method_46226(owner.field_7512 == owner.field_7498, "owner menu closed");
        int bread = 0;
        int blocks = 0;
        // Sums stacks of entities of type field_6052 within 3.0 of COUNTER, bread and counter
        // items separately, ignoring anything else; 69 bread means the stock dropped once and not
        // twice.
        for (class_1542 item : helper.method_44335(class_1299.field_6052, COUNTER, 3.0)) {
            var stack = item.method_6983();
            if (stack.method_31574(class_1802.field_8229)) bread += stack.method_7947();
            else if (stack.method_31574(TraderyBlocks.MARKET_COUNTER_ITEM.get())) blocks += stack.method_7947();
        }
        GameTestAsserts.assertValueEqual(helper, bread, 69, "stock dropped exactly once");
        GameTestAsserts.assertValueEqual(helper, blocks, 1, "the counter itself dropped");
        helper.method_46226(VendorsData.get(helper.method_35943().method_8503()).get(key) == null, "gone from the index");
        helper.method_36036();
    }

    /**
     * Owner and stranger stand on the same spot, so only ownership separates their answers.
     */
    public static void protection(class_4516 helper) {
        var owner = playerAt(helper, COUNTER);
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(owner.method_5667()),
                offers(offer(class_1802.field_8229, 1, 100)));
        var stranger = playerAt(helper, COUNTER);
        var level = helper.method_35943();
        class_2338 pos = helper.method_36052(COUNTER);

        helper.method_46226(VendingProtection.mayBreak(owner, level, pos), "the owner may break it");
        helper.method_49994(VendingProtection.mayBreak(stranger, level, pos), "a stranger may not");
        GameTestAsserts.assertValueEqual(helper,
                level.method_8320(pos).method_26165(stranger, level, pos), 0.0f, "no progress for strangers");
        GameTestAsserts.assertValueEqual(helper,
                level.method_8320(pos).method_26223(), class_3619.field_15972,
                "pistons can't move it");

        // Not a container, so hoppers can't reach the stock.
        helper.method_49994(level.method_8321(pos) instanceof class_1263, "not a container");
        // The stock is a class_1263, as count() reads it, but the block entity holding it is not,
        // so the container lookup at the position finds nothing.
        helper.method_46226(class_2614.method_11250(level, pos) == null, "hoppers see no container");

        // Explosions can't remove the counter either.
        level.method_8437(null, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() - 1.5,
                4.0f, class_1937.class_7867.field_40891);
        // The explosion has power 4 and no source entity and is centred two blocks from the
        // counter's centre along z (z - 1.5 against z + 0.5); the block type must survive it.
        helper.method_46226(level.method_8320(pos).method_27852(TraderyBlocks.MARKET_COUNTER.get()),
                "explosions can't break it");
        // Identity comparison: a replacement block entity, even with equal contents, would fail.
        helper.method_46226(level.method_8321(pos) == counter, "same block entity after the explosion");
        helper.method_36036();
    }

    /**
     * Offers: 0 is 2 apples for 0, 1 is 4 bread for 200, 2 is 8 carrots for 100; the stock has 10
     * bread and 10 apples but no carrots. The counter as a whole serves villagers while its flag
     * is on, but an offer only when it has a non-zero price and stock for a lot.
     */
    public static void villagerHooks(class_4516 helper) {
        var ownerId = java.util.UUID.randomUUID();
        // Villagers only trade at a counter that allows it and has the goods on offer.
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(ownerId),
                offers(offer(class_1802.field_8279, 2, 0), offer(class_1802.field_8229, 4, 200),
                        offer(class_1802.field_8179, 8, 100)));
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 10));
        counter.stock().method_5447(1, new class_1799(class_1802.field_8279, 10));
        counter.stock().method_5431();
        setBalance(ownerId, 0);

        // Read before the sale so the expected rise is exactly the owner's share.
        long supplyBefore = supply();
        helper.method_46226(CounterTrades.servesVillagers(counter), "a player's counter with villagers on serves villagers");
        helper.method_49994(CounterTrades.servesVillagers(counter, 0), "a free offer doesn't");
        helper.method_46226(CounterTrades.servesVillagers(counter, 1), "bread does");
        helper.method_49994(CounterTrades.servesVillagers(counter, 2), "carrots are out of stock");

        // The villager picks an offer it wants that is in stock.
        GameTestAsserts.assertValueEqual(helper,
                CounterTrades.pickOffer(counter, stack -> stack.method_31574(class_1802.field_8229)
                        || stack.method_31574(class_1802.field_8179)), 1,
                "the villager picks the offer it wants that is in stock");
        // pickOffer returns the index of an in-stock offer whose goods satisfy the predicate, or
        // -1: wanting bread or carrots yields 1 because carrots have no stock, and wanting carrots
        // alone yields -1.
        GameTestAsserts.assertValueEqual(helper,
                CounterTrades.pickOffer(counter, stack -> stack.method_31574(class_1802.field_8179)), -1,
                "nothing to pick");

        // sellToVillager refuses the free offer and index 7, which lies past the offers.
        helper.method_49994(CounterTrades.sellToVillager(counter, 0, "Farmer", 1).success(), "free offer: refused");
        helper.method_49994(CounterTrades.sellToVillager(counter, 7, "Farmer", 1).success(), "bad index: refused");

        var outcome = CounterTrades.sellToVillager(counter, 1, "Farmer", 5); // wants 20 bread, the stock has 10
        // Five lots are asked for, but 10 bread cover only 2 lots of 4, so 2 trades go through for
        // 2 × 200 = 400, leaving 2 bread.
        GameTestAsserts.assertValueEqual(helper, outcome.trades(), 2,
                "stock for two lots only: " + outcome.message().getString());
        GameTestAsserts.assertValueEqual(helper, outcome.price(), 400L, "the villager pays 4.00");
        GameTestAsserts.assertValueEqual(helper, count(counter.stock(), class_1802.field_8229), 2, "8 bread left with the villager");
        long fee = 8; // 2% of 400
        GameTestAsserts.assertValueEqual(helper, balance(ownerId), 400 - fee, "the owner got the price minus the fee");
        // Unlike a player sale the ledger total rises: the 400 comes from outside the ledger and
        // only the owner's 392 lands in it.
        GameTestAsserts.assertValueEqual(helper, supply(), supplyBefore + 400 - fee,
                "the payment was created (the wallet lives outside the ledger)");
        // The sale leaves the counter's position waiting for a chunk save, as a player purchase
        // does in tradesSavedWithChunk.
        helper.method_46226(dev.miderel.tradery.vending.TradePersistence.waitsForSave(
                helper.method_35943(), helper.method_36052(COUNTER)), "the stock waits for the chunk save");
        // Takes the notifications queued for the owner by the sale.
        NotificationsData.get(helper.method_35943().method_8503()).take(ownerId);

        // The counter declines: villagers off.
        counter.setSettings(counter.settings().withVillagers(false));
        helper.method_49994(CounterTrades.servesVillagers(counter), "villagers off: not served");
        helper.method_49994(CounterTrades.sellToVillager(counter, 1, "Farmer", 1).success(), "villagers off: refused");
        GameTestAsserts.assertValueEqual(helper, count(counter.stock(), class_1802.field_8229), 2, "nothing more sold");
        helper.method_36036();
    }

    /** A farmer buys the offer it wants, paying from its own wallet. */
    public static void villagerBuysWantedOffer(class_4516 helper) {
        // A stone floor for the villager to stand on.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
            // Stone floor over the 5 × 5 base at y 0, x and z from 0 to 4.
            helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
        }
        var server = helper.method_35943().method_8503();
        var ownerId = java.util.UUID.randomUUID();
        // A lot of bread priced at 90% of its fair price.
        long fair = EconomyService.INSTANCE.defaultCurrency()
                .toMinor(VillagerMarket.fairPrice(new class_1799(class_1802.field_8229)).orElseThrow());
        // Price per lot is 90% of four times the fair price of one bread, in minor units and at
        // least 1; if fair were 50, that is round(50 × 4 × 0.9) = 180.
        long price = Math.max(1, Math.round(fair * 4L * 0.9));
        // Offer 0 sells 8 of field_20391 for 100 and offer 1 sells 4 bread at the derived price;
        // the stock holds 12 bread and 16 of the other item.
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(ownerId),
                offers(offer(class_1802.field_20391, 8, 100),
                        offer(class_1802.field_8229, 4, price))); // 4 bread per lot
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 12));
        counter.stock().method_5447(1, new class_1799(class_1802.field_20391, 16));
        counter.stock().method_5431();
        setBalance(ownerId, 0);

        // Spawns a villager beside the counter and sets its data to profession field_17056 at
        // level 2.
        var farmer = helper.method_36009(class_1299.field_6077, COUNTER.method_10095());
        farmer.method_7195(farmer.method_7231()
                .method_16921(class_3852.field_17056)
                .method_16920(2));
        // Gives the farmer a meeting point inside the structure.
        farmer.method_18868()
                .method_18878(class_4140.field_18440, class_4208.method_19443(helper.method_35943().method_27983(),
                        helper.method_36052(new class_2338(0, 1, 0))));
        // Wallets are read per day: today is taken from the server once and passed both when
        // funding the wallet with ten lots' worth and when reading it back.
        long today = VillagerPurchases.today(server);
        VillagerLedger.get(server).setWallet(farmer.method_5667(), price * 10, today);

        // Pick the offer first; the farmer wants the bread.
        int wanted = CounterTrades.pickOffer(counter,
                goods -> VillagerMarket.weight(VillagerCompat.profession(farmer), goods) > 0);
        // A good is wanted when VillagerMarket weighs it above 0 for the farmer's profession;
        // bread passes and the other offer's item doesn't, so index 1.
        GameTestAsserts.assertValueEqual(helper, wanted, 1, "the farmer wants the bread, not the stone");

        // visit performs the purchase on the chosen offer and reports whether it bought, how many
        // lots and what it paid. The lot count is left to visit, so the checks below scale with
        // visit.lots() instead of fixing a number.
        var visit = VillagerPurchases.visit(farmer, counter, wanted, 0.0);
        helper.method_46226(visit.bought(), "bought: " + visit.result());
        long paid = visit.paid();
        GameTestAsserts.assertValueEqual(helper, paid, price * visit.lots(), "paid the offer's price per lot");
        GameTestAsserts.assertValueEqual(helper,
                count(counter.stock(), class_1802.field_8229), 12 - 4 * visit.lots(), "bread taken");
        GameTestAsserts.assertValueEqual(helper,
                count(counter.stock(), class_1802.field_20391), 16, "the other offer untouched");
        // The fee is computed from the configured percentage with Money.percentOf, not assumed to
        // be 2%.
        long fee = Money.percentOf(paid,
                TraderyConfig.server().vending().feePercent());
        GameTestAsserts.assertValueEqual(helper, balance(ownerId), paid - fee, "the owner got the price minus the fee");
        // The wallet drops by exactly what was paid, starting from price × 10.
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.wallet(farmer, today), price * 10 - paid,
                "from the farmer's wallet");
        // Offer 0's goods have no weight for the farmer, so a visit to it buys nothing.
        helper.method_49994(VillagerPurchases.visit(farmer, counter, 0, 0.0).bought(), "stone: not wanted");
        NotificationsData.get(server).take(ownerId);
        farmer.method_31472();
        helper.method_36036();
    }

    /**
     * A player purchase lists the buyer as pending for the counter's position; saving the level's
     * chunks with method_17298(true) must empty that list, showing the trade's money and trader
     * are written together with the chunk.
     */
    public static void tradesSavedWithChunk(class_4516 helper) {
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(java.util.UUID.randomUUID()),
                offers(offer(class_1802.field_8229, 4, 250)));
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 64));
        counter.stock().method_5431();
        var buyer = playerAt(helper, COUNTER);
        setBalance(buyer.method_5667(), 1000);
        var pos = helper.method_36052(COUNTER);

        helper.method_46226(CounterTrades.buy(buyer, counter, 0, 1).success(), "bought");
        helper.method_46226(TradePersistence.pending(helper.method_35943(), pos).contains(buyer.method_5667()),
                "the trader waits for the chunk save");
        helper.method_35943().method_14178().method_17298(true);
        helper.method_46226(TradePersistence.pending(helper.method_35943(), pos).isEmpty(),
                "saving the chunk saved the trade's money and trader");
        helper.method_36036();
    }

    /**
     * Relies on counter() having registered the counter: the owner's count is 1, and the snapshot
     * under the key describes a COUNTER with two offers and an EMPTY alert while the stock is
     * still empty.
     */
    public static void inVendingIndex(class_4516 helper) {
        var ownerId = java.util.UUID.randomUUID();
        MarketCounterBlockEntity counter = counter(helper, COUNTER, AccountId.player(ownerId),
                offers(offer(class_1802.field_8229, 4, 250), offer(class_1802.field_8279, 2, 100)));
        VendorsData index = VendorsData.get(helper.method_35943().method_8503());
        class_4208 key = class_4208.method_19443(helper.method_35943().method_27983(), helper.method_36052(COUNTER));
        GameTestAsserts.assertValueEqual(helper, index.countOwnedBy(AccountId.player(ownerId)), 1,
                "counters count toward the shop limit");

        ShopSnapshot snapshot = index.get(key).snapshot();
        helper.method_46226(snapshot != null && snapshot.kind() == ShopSnapshot.Kind.COUNTER, "a counter snapshot");
        GameTestAsserts.assertValueEqual(helper, snapshot.offers().size(), 2, "two offers in the snapshot");
        helper.method_46226(snapshot.has(ShopSnapshot.EMPTY), "empty stock: alert");

        // The snapshot follows the stock: five lots of bread, three of apples.
        counter.stock().method_5447(0, new class_1799(class_1802.field_8229, 20));
        counter.stock().method_5447(1, new class_1799(class_1802.field_8279, 7));
        counter.stock().method_5431();
        // The snapshot is read again after the stock write; it counts whole lots, so 20 bread / 4
        // = 5 and 7 apples / 2 = 3, with one apple left over.
        snapshot = index.get(key).snapshot();
        GameTestAsserts.assertValueEqual(helper, snapshot.offers().get(0).stock(), 5, "the snapshot follows the stock: 5 lots of bread");
        GameTestAsserts.assertValueEqual(helper, snapshot.offers().get(1).stock(), 3, "3 lots of apples");
        // With both offers stocked no alert remains, so alerts() is 0.
        GameTestAsserts.assertValueEqual(helper, snapshot.alerts(), 0, "stocked: no alerts");
        helper.method_46226(counter.isStocked(0) && counter.isStocked(1), "both offers in stock");
        helper.method_36036();
    }
}
