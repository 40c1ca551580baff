package dev.miderel.tradery.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.command.TraderyPermission;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.ShopLedgerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.ShopLedger;
import dev.miderel.tradery.vending.ShopSnapshot;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.vending.VendorsData;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4208;
import net.minecraft.class_4516;

/**
 * Server-side tests for the shop ledger.
 *
 * <p>The ledger lists the shops the player owns. These tests cover:
 *
 * <ul>
 *   <li>what's listed (own shops only) and that the book opens the ledger
 *   <li>the alert list: order (alerts first, then nearest) and what counts as an alert
 *   <li>unloaded shops: the snapshot in the vendor index is what the list shows
 *   <li>snapshot persistence: codec save/load, broken entries, the offer cap
 *   <li>the menu buttons and the villagers quick-switch (owner only, rate limited)
 *   <li>the caps on the list, the page and the payloads
 * </ul>
 *
 * <p>Each test {@code try/finally}-removes what it adds to the persisted index.
 */
public final class ShopLedgerGameTests {

    // far enough away that these positions are never loaded
    private static final int FAR = 2000000;

    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("ledger_lists_own_shops_only", ShopLedgerGameTests::listsOwnShopsOnly),
            new TraderyGameTests.Entry("ledger_alerts_and_order", ShopLedgerGameTests::alertsAndOrder),
            new TraderyGameTests.Entry("ledger_snapshot_for_unloaded", ShopLedgerGameTests::snapshotForUnloaded),
            new TraderyGameTests.Entry("ledger_snapshot_saved_with_index", ShopLedgerGameTests::snapshotSavedWithIndex),
            new TraderyGameTests.Entry("ledger_menu_actions", ShopLedgerGameTests::menuActions),
            new TraderyGameTests.Entry("ledger_payload_bounds", ShopLedgerGameTests::payloadBounds)
    );

    private ShopLedgerGameTests() {
    }

    /** Places a vending block with a given config, owned by {@code owner}, and records it. */
    private static VendingBlockEntity vending(class_4516 h, class_2338 pos, AccountId owner, VendingSettings config) {
        // The block faces a fixed direction so placement does not depend on where the test is
        // built.
        h.method_35986(pos, TraderyBlocks.VENDING_BLOCK.get().method_9564()
                .method_11657(VendingBlock.FACING, class_2350.field_11043));
        VendingBlockEntity be = h.method_36014(pos);
        be.setOwner(owner, "owner");
        // Recording the shop in the server-wide index is what makes it show up in ShopLedger.list;
        // a block that is only placed would not be listed.
        VendorsData.get(h.method_35943().method_8503()).add(h.method_35943(), h.method_36052(pos), owner, true);
        // Settings are applied after the owner and index entry exist, so a snapshot written on the
        // settings change can land in an existing entry.
        be.setSettings(config);
        return be;
    }

    /** A vending sell config: one given item for a price in Tradery currency. */
    private static VendingSettings sell(class_1792 item, int giveCount, long price) {
        return new VendingSettings(new class_1799(item, giveCount), PriceMode.CURRENCY,
                price, class_1799.field_8037, false, DisplayAnimation.STATIC);
    }

    /** A mock player standing at the centre of the relative cell, with an empty inventory. */
    private static class_3222 playerAt(class_4516 h, class_2338 relative) {
        class_3222 player = MockPlayers.create(h);
        // Places the player at the centre of the relative cell, so the distance sort in the tests
        // is measured from a fixed point.
        class_243 abs = class_243.method_24953(h.method_36052(relative));
        player.method_5814(abs.field_1352, abs.field_1351, abs.field_1350);
        // The inventory is cleared so trades and balances start from nothing.
        player.method_31548().method_5448();
        return player;
    }

    /** The global position of a relative spot, for lookups in the list. */
    private static class_4208 key(class_4516 h, class_2338 relative) {
        return class_4208.method_19443(h.method_35943().method_27983(), h.method_36052(relative));
    }

    private static List<class_4208> positions(List<ShopLedger.Listing> listings) {
        List<class_4208> out = new ArrayList<>();
        listings.forEach(l -> out.add(l.pos()));
        return out;
    }

    /** An unloaded-side snapshot for the index: something to sell with a given stock and alert flags. */
    private static ShopSnapshot unloadedSnapshot(class_1792 item, int stock, int alerts) {
        // Both extra item slots are filled with the same item and count 0, so only goods, stock
        // and alerts vary between uses.
        return new ShopSnapshot(
                ShopSnapshot.Kind.VENDING,
                false,
                true,
                List.of(new ShopSnapshot.Offer(item, 1, 500L, class_1802.field_8162, 0, stock)),
                class_1802.field_8162,
                0,
                alerts);
    }

    /**
     * Only shops owned by the viewer are listed — another player's and server shops are not.
     * The book opens the ledger window, which has no item slots.
     */
    public static void listsOwnShopsOnly(class_4516 h) {
        class_3222 player = playerAt(h, new class_2338(0, 1, 0));
        AccountId me = AccountId.player(player.method_5667());

        VendingBlockEntity mine = vending(h, new class_2338(1, 1, 1), me, sell(class_1802.field_8229, 1, 100));
        // The stock slot is marked changed after it is set, so the shop's snapshot sees the new
        // stock.
        mine.stock().method_5447(0, new class_1799(class_1802.field_8229, 5));
        mine.stock().method_5431();
        MarketCounterGameTests.counter(h, new class_2338(3, 1, 1), me, CounterSettings.EMPTY);

        // another player's shop: not listed
        vending(h, new class_2338(1, 1, 3), AccountId.player(UUID.randomUUID()),
                sell(class_1802.field_8279, 1, 100));
        // a server-owned shop is not mine either
        vending(h, new class_2338(3, 1, 3), AccountId.system(EconomyService.SERVER_ACCOUNT),
                sell(class_1802.field_8179, 1, 100));

        List<ShopLedger.Listing> listed = ShopLedger.list(player);
        GameTestAsserts.assertValueEqual(h, listed.size(), 2, "only my two shops");
        h.method_46226(positions(listed).contains(key(h, new class_2338(1, 1, 1))), "my vending block");
        h.method_46226(positions(listed).contains(key(h, new class_2338(3, 1, 1))), "my counter");
        for (ShopLedger.Listing listing : listed) {
            h.method_46226(listing.live(), "loaded shops are read live");
        }

        // the ledger permission is granted to everyone by default
        h.method_46226(Platform.get().hasPermission(player, TraderyPermission.SHOPS),
                "everyone may use the ledger by default");

        // the book opens the window — it owns no slots
        VendingTrades.forget(player);
        TraderyBlocks.SHOP_LEDGER.get().method_7836(h.method_35943(), player, class_1268.field_5808);
        h.method_46226(player.field_7512 instanceof ShopLedgerMenu, "the book opens the ledger");
        ShopLedgerMenu menu = (ShopLedgerMenu) player.field_7512;
        GameTestAsserts.assertValueEqual(h, menu.data().total(), 2, "the window lists the two shops");
        GameTestAsserts.assertValueEqual(h, menu.data().rows().size(), 2, "on one page");
        // The ledger menu has no item slots, so it has nothing to move or lose.
        h.method_46226(menu.field_7761.isEmpty(), "the ledger has no item slots");

        player.method_7346();
        // Clears this player's state again after closing, so later tests start fresh.
        VendingTrades.forget(player);
        h.method_36036();
    }

    /**
     * The alert list: alerts first, then by distance. A blank counter (not set up) and a
     * vending block with nothing to sell both warn; item revenue that no longer fits and a
     * buyback stock that is full do too — and so does a counter with one of two offers sold
     * out, even though the other is still selling.
     */
    public static void alertsAndOrder(class_4516 h) {
        class_3222 player = playerAt(h, new class_2338(0, 1, 0));
        AccountId me = AccountId.player(player.method_5667());

        // positions are relative; the player stands at (0,1,0)
        // 0: healthy vending block — stocked, revenue empty
        VendingBlockEntity ok = vending(h, new class_2338(1, 1, 0), me, sell(class_1802.field_8229, 1, 100));
        ok.stock().method_5447(0, new class_1799(class_1802.field_8229, 5));
        ok.stock().method_5431();

        // 1: healthy counter
        MarketCounterBlockEntity okCounter = MarketCounterGameTests.counter(h, new class_2338(4, 1, 4), me,
                MarketCounterGameTests.offers(MarketCounterGameTests.offer(class_1802.field_8229, 1, 100)));
        okCounter.stock().method_5447(0, new class_1799(class_1802.field_8229, 5));
        okCounter.stock().method_5431();

        // 2: nothing in stock (yet it has a price)
        vending(h, new class_2338(4, 1, 0), me, sell(class_1802.field_8279, 1, 100));

        // 3: item revenue full — no room for the next payment
        VendingBlockEntity full = vending(h, new class_2338(0, 1, 4), me,
                new VendingSettings(new class_1799(class_1802.field_8463), PriceMode.ITEM, 0,
                        new class_1799(class_1802.field_8477, 2), false, DisplayAnimation.STATIC));
        full.stock().method_5447(0, new class_1799(class_1802.field_8463, 3));
        // All nine revenue slots are filled. That is enough for the ledger to report no
        // room for the next payment of two.
        for (int i = 0; i < VendingBlockEntity.REVENUE_SIZE; i++) {
            full.revenue().method_5447(i, new class_1799(class_1802.field_8831, 64));
        }
        full.stock().method_5431();

        // 4: a counter that was never set up
        MarketCounterGameTests.counter(h, new class_2338(2, 1, 2), me, CounterSettings.EMPTY);

        // 5: a vending block buying back with its stock full — no room for what it buys
        VendingBlockEntity buyback = vending(h, new class_2338(2, 1, 4), me,
                new VendingSettings(new class_1799(class_1802.field_20412, 8), PriceMode.CURRENCY,
                        100, class_1799.field_8037, true, DisplayAnimation.STATIC));
        // All 27 stock slots are filled with the bought-back item, so nothing more can be taken
        // in.
        for (int i = 0; i < VendingBlockEntity.STOCK_SIZE; i++) {
            buyback.stock().method_5447(i, new class_1799(class_1802.field_20412, 64));
        }
        buyback.stock().method_5431();

        // 6: a counter with one of two offers sold out
        MarketCounterBlockEntity part = MarketCounterGameTests.counter(h, new class_2338(4, 1, 2), me,
                MarketCounterGameTests.offers(
                        MarketCounterGameTests.offer(class_1802.field_8229, 1, 100),
                        MarketCounterGameTests.offer(class_1802.field_8279, 1, 100)));
        part.stock().method_5447(0, new class_1799(class_1802.field_8229, 5));
        part.stock().method_5431();

        List<ShopLedger.Listing> listed = ShopLedger.list(player);
        // Alerted shops come first and are then ordered by distance from (0,1,0), the same as
        // healthy ones. The two healthy shops follow, nearest first: (1,1,0) before (4,1,4).
        List<class_4208> expected = List.of(
                key(h, new class_2338(2, 1, 2)), // alert: blank counter
                key(h, new class_2338(0, 1, 4)), // alert: revenue full
                key(h, new class_2338(4, 1, 0)), // alert: sold out
                key(h, new class_2338(2, 1, 4)), // alert: no room for the buyback
                key(h, new class_2338(4, 1, 2)), // alert: one offer sold out
                key(h, new class_2338(1, 1, 0)), // fine, nearest
                key(h, new class_2338(4, 1, 4))); // fine, farther
        GameTestAsserts.assertValueEqual(h, positions(listed), expected, "alerts first, then by distance");

        int[] alerts = new int[listed.size()];
        for (int i = 0; i < listed.size(); i++) {
            alerts[i] = listed.get(i).snapshot().alerts();
        }
        // The alert value is a bit set: 1 means not set up, 2 means empty and 4 means no room.
        // Each shop here raises exactly one of them.
        GameTestAsserts.assertValueEqual(h, alerts[0], ShopSnapshot.NOT_CONFIGURED, "a blank counter: not set up");
        GameTestAsserts.assertValueEqual(h, alerts[1], ShopSnapshot.NO_ROOM, "item revenue full: no room for payment");
        GameTestAsserts.assertValueEqual(h, alerts[2], ShopSnapshot.EMPTY, "no stock: empty");
        GameTestAsserts.assertValueEqual(h, alerts[3], ShopSnapshot.NO_ROOM, "buyback stock full: no room");
        GameTestAsserts.assertValueEqual(h, alerts[4], ShopSnapshot.EMPTY, "one counter offer out: empty");
        // A partly sold-out counter still counts as empty, and emptyOffers says how many of its
        // offers are out.
        GameTestAsserts.assertValueEqual(h, listed.get(4).snapshot().emptyOffers(), 1, "one of two offers sold out");
        GameTestAsserts.assertValueEqual(h, alerts[5], 0, "stocked vending block: fine");
        GameTestAsserts.assertValueEqual(h, alerts[6], 0, "stocked counter: fine");

        // the window's rows carry all of it, count included
        ShopLedgerMenu.Row revenue = ShopLedger.page(listed, 0).rows().get(1);
        // Nine revenue slots of 64 items each: 9 × 64 = 576.
        GameTestAsserts.assertValueEqual(h, revenue.revenueCount(), 576, "item revenue waiting is listed");
        h.method_46226(revenue.offers().get(0).priceItem().method_31574(class_1802.field_8477),
                "with its price item");
        // Item-priced shops report villagersUsed as false, so the window offers no toggle for
        // them.
        h.method_49994(revenue.villagersUsed(), "no villagers toggle for an item price");
        h.method_36036();
    }

    /**
     * An unloaded shop is listed from the snapshot stored in the index. The far shop has an
     * alert, so it is listed above the nearer healthy shop, whose chunk is loaded and which is
     * read live; a shop without a snapshot comes last.
     */
    public static void snapshotForUnloaded(class_4516 h) {
        class_3222 player = playerAt(h, new class_2338(0, 1, 0));
        AccountId me = AccountId.player(player.method_5667());
        class_3218 level = h.method_35943();
        VendorsData index = VendorsData.get(level.method_8503());

        // a loaded shop that must lose the sort to the unloaded one above it
        VendingBlockEntity loaded = vending(h, new class_2338(2, 1, 2), me, sell(class_1802.field_8229, 4, 100));
        loaded.stock().method_5447(0, new class_1799(class_1802.field_8229, 12));
        loaded.stock().method_5431();

        // the far shops: their chunks aren't loaded, so the snapshot is all the server knows
        class_2338 far = new class_2338(FAR, 64, FAR);
        class_2338 farNoSnapshot = new class_2338(FAR + 16, 64, FAR);
        ShopSnapshot stored = unloadedSnapshot(class_1802.field_8477, 0, ShopSnapshot.EMPTY);

        try {
            // registered straight into the index; the ledger must never need to load them
            index.add(level, far, me, true);
            index.updateSnapshot(level, far, stored);
            index.add(level, farNoSnapshot, me, true);
            // The test depends on this chunk being unloaded. If it were loaded, the ledger would
            // read the shop live and the snapshot checks would prove nothing.
            h.method_49994(level.method_8477(far), "the far shop's chunk isn't loaded");

            List<ShopLedger.Listing> listed = ShopLedger.list(player);
            // Two far index entries plus the one loaded block.
            GameTestAsserts.assertValueEqual(h, listed.size(), 3, "three shops");

            // the far one has an alert, so it comes before the loaded one
            ShopLedger.Listing first = listed.get(0);
            GameTestAsserts.assertValueEqual(h, first.pos(), class_4208.method_19443(level.method_27983(), far),
                    "the far one has an alert: first");
            h.method_49994(first.live(), "not loaded: last known state");
            GameTestAsserts.assertValueEqual(h, first.snapshot(), stored, "the stored snapshot");

            // Stock here is in lots: 12 items at 4 per lot gives 3.
            h.method_46226(listed.get(1).live()
                            && listed.get(1).snapshot().offers().get(0).stock() == 3,
                    "the loaded one, read live");

            // a shop with no stored snapshot lands last and renders as "unknown"
            h.method_46226(listed.get(2).snapshot() == null, "no snapshot yet: listed last");

            List<ShopLedgerMenu.Row> rows = ShopLedger.page(listed, 0).rows();
            // A VENDING snapshot becomes row kind 1.
            GameTestAsserts.assertValueEqual(h, rows.get(0).kind(), ShopLedgerMenu.KIND_VENDING, "row kind from the snapshot");
            h.method_46226(rows.get(0).offers().get(0).goods().method_31574(class_1802.field_8477),
                    "row goods from the snapshot");
            GameTestAsserts.assertValueEqual(h, rows.get(0).offers().get(0).price(), 500L,
                    "row price from the snapshot");
            // Bit 2 is the empty alert carried over from the stored snapshot, whose single offer
            // has stock 0.
            h.method_46226(rows.get(0).has(ShopSnapshot.EMPTY) && !rows.get(0).live(),
                    "row alert and state");
            // Kind 0 is how a row marks a shop that has no snapshot.
            GameTestAsserts.assertValueEqual(h, rows.get(2).kind(), ShopLedgerMenu.KIND_UNKNOWN, "no snapshot: unknown kind");

            // selling two lots rewrites the snapshot of that loaded shop
            class_3222 buyer = MarketCounterGameTests.playerAt(h, new class_2338(2, 1, 2));
            MarketCounterGameTests.setBalance(buyer.method_5667(), 1000);
            h.method_46226(VendingTrades.execute(buyer, loaded, 2).success(), "two lots sold");
            ShopSnapshot after = index.get(class_4208.method_19443(level.method_27983(),
                    loaded.method_11016())).snapshot();
            // The shop gives 4 per lot from 12 in stock, so it listed 3 lots; two lots sold take
            // 8, leaving 4 items, which is 1 whole lot. The snapshot counts lots, not items.
            GameTestAsserts.assertValueEqual(h, after.offers().get(0).stock(), 1, "the snapshot follows the sale");
            VendingTrades.forget(buyer);
        } finally {
            // The index is shared and persisted, so these entries must be removed even when an
            // assertion throws. Otherwise they leak into later tests and saves.
            index.remove(level, far);
            index.remove(level, farNoSnapshot);
        }
        h.method_36036();
    }

    /**
     * The snapshot is part of the index entry and is saved with it: decoding the saved data
     * gives back the same snapshot. Entries without a snapshot load too, and a snapshot naming
     * an unknown goods item is dropped while its entry is kept.
     */
    public static void snapshotSavedWithIndex(class_4516 h) {
        class_3218 level = h.method_35943();
        AccountId owner = AccountId.player(UUID.randomUUID());
        // A fresh, unregistered data object keeps this round trip apart from the live server
        // index, so there is nothing to clean up.
        VendorsData data = new VendorsData();

        class_2338 withSnapshot = new class_2338(FAR, 64, FAR + 32);
        class_2338 broken = new class_2338(FAR + 16, 64, FAR + 32);
        class_2338 without = new class_2338(FAR + 32, 64, FAR + 32);

        ShopSnapshot counterSnapshot = new ShopSnapshot(
                ShopSnapshot.Kind.COUNTER, false, false, List.of(
                new ShopSnapshot.Offer(class_1802.field_8229, 4, 250, class_1802.field_8162, 0, 7),
                new ShopSnapshot.Offer(class_1802.field_8279, 2, 100, class_1802.field_8162, 0, 0)),
                class_1802.field_8162, 0, ShopSnapshot.EMPTY);

        data.add(level, withSnapshot, owner, true);
        data.updateSnapshot(level, withSnapshot, counterSnapshot);
        data.add(level, broken, owner, true);
        // This snapshot's goods item is the one the loop below looks for in the JSON in order to
        // corrupt it.
        data.updateSnapshot(level, broken, unloadedSnapshot(class_1802.field_8477, 3, 0));
        data.add(level, without, owner, true);

        // encode, replace the goods of one snapshot with an unknown item id, then decode
        JsonElement json = VendorsData.CODEC.encodeStart(JsonOps.INSTANCE, data).getOrThrow(false, e -> {
        });
        for (JsonElement element : json.getAsJsonObject().getAsJsonArray("vendors")) {
            JsonObject entry = element.getAsJsonObject();
            // Only the entry holding the diamond snapshot is altered; the counter snapshot at
            // another position must reach the decoder untouched so the round-trip assertion below
            // still compares it against the original.
            if (!entry.has("snapshot") || !entry.toString().contains("minecraft:diamond")) {
                continue;
            }
            JsonArray offers = entry.getAsJsonObject("snapshot").getAsJsonArray("offers");
            // Rewriting just the first offer's goods is enough for the decoder to drop the whole
            // snapshot; the entry itself, with its owner, must still load.
            offers.get(0).getAsJsonObject().addProperty("goods", "tradery:no_such_item");
        }

        // Parsing the edited JSON, not the original data object, is what proves the snapshot
        // survives save and load rather than being read back from memory.
        VendorsData loaded = VendorsData.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow(false, e -> {
        });

        VendorsData.Entry restored = loaded.get(class_4208.method_19443(level.method_27983(), withSnapshot));
        h.method_46226(restored != null && counterSnapshot.equals(restored.snapshot()),
                "the snapshot is saved with the index");

        VendorsData.Entry dropped = loaded.get(class_4208.method_19443(level.method_27983(), broken));
        h.method_46226(dropped != null && dropped.snapshot() == null,
                "a broken snapshot is dropped, the entry kept");

        VendorsData.Entry plain = loaded.get(class_4208.method_19443(level.method_27983(), without));
        h.method_46226(plain != null && plain.snapshot() == null && plain.owner().equals(owner),
                "an entry without a snapshot loads");

        // the offer cap: twenty offers are cut down to six
        ShopSnapshot.Offer one = new ShopSnapshot.Offer(class_1802.field_8229, 1, 1, class_1802.field_8162, 0, 1);
        List<ShopSnapshot.Offer> many = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            many.add(one);
        }
        // Twenty offers are given to the constructor and only six remain, so the cap is applied
        // when the snapshot is built, not when it is saved.
        GameTestAsserts.assertValueEqual(h, new ShopSnapshot(ShopSnapshot.Kind.COUNTER, false, true, many,
                        class_1802.field_8162, 0, 0).offers().size(),
                6, "a snapshot keeps at most six offers");
        h.method_36036();
    }

    // MENU ACTIONS

    /**
     * Buttons, validated on the server: page and row bounds, the villagers quick-switch, which
     * only the shop's owner may use, and the limit on how many actions go through.
     */
    public static void menuActions(class_4516 h) {
        class_3222 player = playerAt(h, new class_2338(0, 1, 0));
        AccountId me = AccountId.player(player.method_5667());
        class_3218 level = h.method_35943();
        VendorsData index = VendorsData.get(level.method_8503());

        VendingBlockEntity vendor = vending(h, new class_2338(1, 1, 1), me, sell(class_1802.field_8229, 1, 100));
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, 5));
        vendor.stock().method_5431();
        MarketCounterBlockEntity counter = MarketCounterGameTests.counter(h, new class_2338(2, 1, 1), me,
                MarketCounterGameTests.offers(MarketCounterGameTests.offer(class_1802.field_8279, 1, 100)));
        counter.stock().method_5447(0, new class_1799(class_1802.field_8279, 5));
        counter.stock().method_5431();
        // an ITEM price: villagers don't apply here
        VendingBlockEntity itemPrice = vending(h, new class_2338(3, 1, 1), me,
                new VendingSettings(new class_1799(class_1802.field_8179), PriceMode.ITEM,
                        0, new class_1799(class_1802.field_8687), false, DisplayAnimation.STATIC));
        itemPrice.stock().method_5447(0, new class_1799(class_1802.field_8179, 5));
        itemPrice.stock().method_5431();

        // one more shop, unloaded: it must NOT be toggled
        class_2338 far = new class_2338(FAR, 64, FAR + 64);
        ShopSnapshot stored = unloadedSnapshot(class_1802.field_8477, 4, 0);
        try {
            index.add(level, far, me, true);
            index.updateSnapshot(level, far, stored);

            List<ShopLedger.Listing> all = ShopLedger.list(player);
            GameTestAsserts.assertValueEqual(h, all.size(), 4, "four shops");
            // The menu gets the full listing as well as page 0, so row buttons can resolve back to
            // shops. 42 is only a window id for this menu.
            ShopLedgerMenu menu = new ShopLedgerMenu(42, player.method_31548(), ShopLedger.page(all, 0), all);

            // Clears earlier action history for this player so the bound checks below are not cut
            // short by the rate limit.
            VendingTrades.forget(player);
            h.method_49994(menu.method_7604(player, -1), "negative id");
            // With four shops there is one page, so page index 1 does not exist.
            h.method_49994(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.PAGE, 1)), "there is no second page");
            // Row index 4 would be a fifth row; only four are listed.
            h.method_49994(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.SHOW, 4)), "no fifth row");
            h.method_49994(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.VILLAGERS, 999)),
                    "no such row");
            // Action 9 matches no button kind and must be refused.
            h.method_49994(menu.method_7604(player, ShopLedgerMenu.buttonId(9, 0)), "unknown action");

            // page and show buttons are answered
            h.method_46226(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.PAGE, 0)),
                    "page 1");
            h.method_46226(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.SHOW, 0)),
                    "show the first shop");

            // the vending block: the toggle turns its villagers off, and the index snapshot follows
            h.method_46226(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.VILLAGERS, 0)),
                    "toggle the vending block");
            h.method_49994(vendor.settings().villagers(), "villagers off on the loaded vending block");
            h.method_49994(index.get(class_4208.method_19443(level.method_27983(), vendor.method_11016()))
                    .snapshot().villagers(), "the snapshot follows");
            // the open window is refreshed with the new state
            h.method_49994(menu.data().rows().get(0).villagersFlag(), "the window got the new state");

            // the counter: same toggle
            h.method_46226(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.VILLAGERS, 1)),
                    "toggle the counter");
            h.method_49994(counter.settings().villagers(), "villagers off on the counter");

            // an item-priced shop: the button still answers
            h.method_46226(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.VILLAGERS, 2)),
                    "answered");
            // The click on an item-priced shop is accepted, but its villagers setting stays true
            // because there is nothing to switch.
            h.method_46226(itemPrice.settings().villagers(), "an item price has no villagers to switch");

            // unloaded: the button answers, the stored snapshot stays as it was
            h.method_46226(menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.VILLAGERS, 3)),
                    "answered");
            // An unloaded shop is never changed by the toggle, so its stored snapshot must equal
            // the object stored before.
            GameTestAsserts.assertValueEqual(h, index.get(class_4208.method_19443(level.method_27983(), far)).snapshot(),
                    stored, "an unloaded shop isn't touched");

            // owner only: a stranger can't toggle the counter, and their ledger lists nothing
            class_3222 stranger = playerAt(h, new class_2338(0, 1, 0));
            h.method_49994(ShopLedger.toggleVillagers(stranger,
                    class_4208.method_19443(level.method_27983(), counter.method_11016())).success(),
                    "not your shop");
            h.method_49994(counter.settings().villagers(), "the counter is unchanged");
            h.method_46226(ShopLedger.list(stranger).isEmpty(), "a stranger's ledger is empty");

            // rate limit: of fifteen quick clicks only ten go through
            VendingTrades.forget(player);
            int toggles = 0;
            boolean last = vendor.settings().villagers();
            // Fifteen clicks happen in one tick. The toggle flips the flag each time it goes
            // through, so counting the changes counts accepted actions.
            for (int i = 0; i < 15; i++) {
                menu.method_7604(player, ShopLedgerMenu.buttonId(ShopLedgerMenu.VILLAGERS, 0));
                if (vendor.settings().villagers() != last) {
                    toggles++;
                    last = vendor.settings().villagers();
                }
            }
            // Ten of fifteen means the limit is 10 actions in this window; the last five are
            // dropped.
            GameTestAsserts.assertValueEqual(h, toggles, VendingTrades.ACTIONS_PER_WINDOW, "only 10 actions went through");
        } finally {
            index.remove(level, far);
            // Clears the rate-limit state so later tests with this player are not blocked.
            VendingTrades.forget(player);
        }
        h.method_36036();
    }

    // LIMITS

    /**
     * The hard caps hold with 600 shops in the index: the list stops at 512, a page is 64 rows,
     * the encoded page stays below 64 KiB even with six offers per shop, and the codecs refuse
     * a page with too many rows. The counter save payload refuses a seventh price.
     */
    public static void payloadBounds(class_4516 h) {
        class_3222 player = playerAt(h, new class_2338(0, 1, 0));
        AccountId me = AccountId.player(player.method_5667());
        class_3218 level = h.method_35943();
        VendorsData index = VendorsData.get(level.method_8503());

        // maximum content: six offers with giant prices and stocks in every shop
        List<ShopSnapshot.Offer> six = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Long.MAX_VALUE prices and 9,999 stock make every number encode at its largest,
            // giving the worst case for the size check below.
            six.add(new ShopSnapshot.Offer(class_1802.field_8229, 64, Long.MAX_VALUE,
                    class_1802.field_8162, 0, 9_999));
        }
        ShopSnapshot big = new ShopSnapshot(ShopSnapshot.Kind.COUNTER, false, true, six,
                class_1802.field_8162, 0, 0);

        List<class_2338> added = new ArrayList<>();
        try {
            for (int i = 0; i < 600; i++) {
                // Positions 16 apart put each shop in its own chunk column, far from the test
                // area, so none are loaded. 600 shops run up to FAR + 9,584.
                class_2338 pos = new class_2338(FAR + i * 16, 64, FAR + 128);
                index.add(level, pos, me, true);
                index.updateSnapshot(level, pos, big);
                added.add(pos);
            }

            List<ShopLedger.Listing> all = ShopLedger.list(player);
            // 600 entries are indexed, but the list stops at 512.
            GameTestAsserts.assertValueEqual(h, all.size(), ShopLedger.MAX_ENTRIES, "the list is capped");

            ShopLedgerMenu.Data first = ShopLedger.page(all, 0);
            GameTestAsserts.assertValueEqual(h, first.rows().size(), ShopLedger.PAGE_SIZE, "one page of rows");
            // 512 listings at 64 rows per page make 8 pages.
            GameTestAsserts.assertValueEqual(h, first.pages(), 8, "pages");
            // a page past the end snaps back instead of throwing
            GameTestAsserts.assertValueEqual(h, ShopLedger.page(all, 99).page(), first.pages() - 1,
                    "a page past the end is the last page");

            // the full round trip through the payload encoding
            class_2540 buf = new class_2540(Unpooled.buffer());
            ShopLedgerMenu.Data.STREAM_CODEC.encode(buf, first);
            // The size is read before decoding, because decoding consumes the readable bytes.
            int bytes = buf.readableBytes();
            ShopLedgerMenu.Data decoded = ShopLedgerMenu.Data.STREAM_CODEC.decode(buf);
            GameTestAsserts.assertValueEqual(h, decoded.rows().size(), ShopLedger.PAGE_SIZE, "a page survives the wire");
            GameTestAsserts.assertValueEqual(h, decoded.rows().get(5).pos(), first.rows().get(5).pos(),
                    "rows in order");
            // 1 << 16 is 65,536 bytes: 64 rows of six maximal offers each must stay below it.
            h.method_46226(bytes < (1 << 16),
                    "a full page of full counters stays small: " + bytes + " bytes");

            // the hard gate: a page can never grow beyond a page — the encoder AND the decoder reject it
            List<ShopLedgerMenu.Row> tooMany = new ArrayList<>(first.rows());
            // A duplicate of row 0 makes 65 rows, one past a page; the encoder must throw on it.
            tooMany.add(first.rows().get(0));
            h.method_46226(throwsOnEncode(level, new ShopLedgerMenu.Data(0, 1, tooMany.size(), tooMany)),
                    "more rows than a page: refused");
            class_2540 save = new class_2540(Unpooled.buffer());
            // The first varint comes before the price count; only the count of 7 matters here.
            save.method_10804(1);
            save.method_10804(7); // seven prices for six slots
            // Seven longs are written so the refusal comes from the count limit, not from the
            // buffer running out.
            for (int i = 0; i <= 6; i++) {
                save.method_10791(1L);
            }
            h.method_46226(throwsOnDecode(() -> TraderyPayloads.CounterSavePayload.STREAM_CODEC.decode(save)),
                    "seven prices: refused");

            // a row count on the wire larger than a page is refused by the decoder
            class_2540 rowCount = new class_2540(Unpooled.buffer());
            // These four varints follow the wire order page, pages, total, count. The decoder has
            // to refuse the count of 65 before reading any row, since no row data follows.
            rowCount.method_10804(0); // page   (wire order: page, pages, total, count)
            rowCount.method_10804(1); // pages
            rowCount.method_10804(1); // total
            rowCount.method_10804(65); // one row more than a page
            h.method_46226(throwsOnDecode(() -> ShopLedgerMenu.Data.STREAM_CODEC.decode(rowCount)),
                    "too many rows: refused");
        } finally {
            // Removes all 600 entries even when a check fails, so the emptiness check after the
            // block holds.
            added.forEach(pos -> index.remove(level, pos));
        }

        // Confirms the shared index holds none of this player's shops again.
        h.method_46226(ShopLedger.list(player).isEmpty(), "cleaned up");
        h.method_36036();
    }

    /**
     * Any RuntimeException counts as refused. The level parameter is not used.
     */
    private static boolean throwsOnEncode(class_3218 level, ShopLedgerMenu.Data data) {
        try {
            ShopLedgerMenu.Data.STREAM_CODEC.encode(new class_2540(Unpooled.buffer()), data);
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Takes the decode as a Runnable so every payload codec can be checked the same way; a
     * RuntimeException counts as refused.
     */
    private static boolean throwsOnDecode(Runnable decode) {
        try {
            decode.run();
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }
}
