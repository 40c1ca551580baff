package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.HistoryData;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.AdminFlags;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.NotificationsData;
import dev.miderel.tradery.vending.TradePersistence;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.village.VillagerCompat;
import dev.miderel.tradery.village.VillagerCustomers;
import dev.miderel.tradery.village.VillagerLedger;
import dev.miderel.tradery.village.VillagerMarket;
import dev.miderel.tradery.village.VillagerPurchases;
import dev.miderel.tradery.village.VillagerSupplies;
import dev.miderel.tradery.village.Villages;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4168;
import net.minecraft.class_4208;
import net.minecraft.class_4516;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Game tests for villagers that sell their produce to a player's buyback
 * vending block, and for every refusal, which must leave the money and the
 * goods untouched.
 */
public final class SupplierGameTests {

    private static final int PER_TRADE = 8;
    private static final class_2338 VENDOR = new class_2338(2, 1, 2);
    private static final class_1792 WHEAT = class_1802.field_8861;
    private static final String WHEAT_KEY = "minecraft:wheat";
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("supplier_walks_up_and_sells", SupplierGameTests::walksUpAndSells),
            new TraderyGameTests.Entry("supplier_sale_atomic", SupplierGameTests::saleAtomic),
            new TraderyGameTests.Entry("supplier_price_threshold", SupplierGameTests::priceThreshold),
            new TraderyGameTests.Entry("supplier_stock_and_money_limits", SupplierGameTests::stockAndMoneyLimits),
            new TraderyGameTests.Entry("supplier_room_limit", SupplierGameTests::roomLimit),
            new TraderyGameTests.Entry("supplier_not_served", SupplierGameTests::notServed),
            new TraderyGameTests.Entry("supplier_production_piles_up", SupplierGameTests::productionPilesUp),
            new TraderyGameTests.Entry("supplier_default_supplies", SupplierGameTests::defaultSupplies));

    private SupplierGameTests() {}

    private static MinecraftServer server(class_4516 helper) {
        return helper.method_35943().method_8503();
    }

    // --- fixtures -----------------------------------------------------------

    /** A 5×5 stone floor and a vendor facing north. */
    private static VendingBlockEntity vendor(class_4516 helper, AccountId owner, VendingSettings settings) {
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
        helper.method_35986(VENDOR, TraderyBlocks.VENDING_BLOCK.get().method_9564()
                .method_11657(VendingBlock.FACING, class_2350.field_11043));
        VendingBlockEntity vendor = helper.method_36014(VENDOR);
        vendor.setOwner(owner, "owner");
        vendor.setSettings(settings);
        return vendor;
    }

    /** A buyback: the owner pays {@code price} per 8 wheat. */
    private static VendingSettings buyback(long price) {
        return new VendingSettings(new class_1799(WHEAT, PER_TRADE), PriceMode.CURRENCY, price, class_1799.field_8037,
                true, DisplayAnimation.STATIC);
    }

    private static class_1646 villager(class_4516 helper, class_2338 at, boolean ai, class_3852 profession, int level) {
        class_1646 villager = ai
                ? helper.method_35964(class_1299.field_6077, at)
                : helper.method_36009(class_1299.field_6077, at);
        net.minecraft.class_3218 serverLevel = helper.method_35943();
        villager.method_7195(villager.method_7231()
                .method_16921(profession)
                .method_16920(level));
        net.minecraft.class_5321<net.minecraft.class_1937> dim = serverLevel.method_27983();
        villager.method_18868().method_18878(class_4140.field_18438,
                class_4208.method_19443(dim, helper.method_36052(new class_2338(0, 1, 4))));
        villager.method_18868().method_18878(class_4140.field_18439,
                class_4208.method_19443(dim, helper.method_36052(new class_2338(4, 1, 4))));
        villager.method_18868().method_18878(class_4140.field_18440,
                class_4208.method_19443(dim, helper.method_36052(class_2338.field_10980)));
        // Every villager starts in the idle activity
        villager.method_18868().method_24526(class_4168.field_18595);
        return villager;
    }

    private static class_1646 farmer(class_4516 helper, class_2338 at, boolean ai) {
        return villager(helper, at, ai, class_3852.field_17056, 2);
    }

    private static long minPrice(class_4516 helper, class_1646 villager) {
        return VillagerSupplies.minLotPrice(new class_1799(WHEAT), PER_TRADE, Villages.of(villager)).orElseThrow();
    }

    private static VillagerLedger ledger(class_4516 helper) {
        return VillagerLedger.get(server(helper));
    }

    private static long today(class_4516 helper) {
        return VillagerPurchases.today(server(helper));
    }

    private static void prepare(class_4516 helper, class_1646 villager, int wheat) {
        ledger(helper).setWallet(villager.method_5667(), 0, today(helper));
        ledger(helper).setStock(villager.method_5667(), WHEAT_KEY, wheat, today(helper));
    }

    /** What the villager still has to sell, read straight from the ledger. */
    private static int produce(class_4516 helper, class_1646 villager) {
        return ledger(helper).stock(villager.method_5667(), WHEAT_KEY);
    }

    /** What the villager's wallet holds today. */
    private static long wallet(class_4516 helper, class_1646 villager) {
        return VillagerPurchases.wallet(villager, today(helper));
    }

    private static long balance(UUID player) {
        return EconomyService.INSTANCE.account(player).balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static void setBalance(UUID player, long amount) {
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player), amount,
                Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long supply() {
        return EconomyService.INSTANCE.ledger().total(EconomyService.INSTANCE.defaultCurrency().id());
    }

    private static long fee(long total) {
        return Money.percentOf(total, TraderyConfig.server().vending().feePercent());
    }

    private static int stock(VendingBlockEntity vendor, class_1792 item) {
        int total = 0;
        for (class_1799 stack : vendor.stock().getItems()) {
            if (stack.method_31574(item)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    /** Every observable thing a refused sale must leave untouched. */
    private record Snapshot(long ownerBalance, long moneySupply, int vendorWheat, int villagerWheat,
                            long villagerWallet) {
        static Snapshot of(class_4516 helper, UUID owner, VendingBlockEntity vendor, class_1646 villager) {
            return new Snapshot(balance(owner), supply(), stock(vendor, WHEAT),
                    produce(helper, villager), wallet(helper, villager));
        }
    }

    private static void assertUnchanged(class_4516 helper, Snapshot before, UUID owner, VendingBlockEntity vendor,
                                        class_1646 villager, String why) {
        GameTestAsserts.assertValueEqual(helper, Snapshot.of(helper, owner, vendor, villager), before,
                why + ": nothing changed");
    }

    // --- 1. The happy path --------------------------------------------------

    /**
     * A farmer is invited to the buyback block, walks there and sells: the
     * wheat ends up in the block, the price (less the fee) in the villager's
     * wallet, and the owner pays.
     */
    public static void walksUpAndSells(class_4516 helper) {
        UUID ownerId = UUID.randomUUID();
        // The price of 1 is only a placeholder until the villager exists; minPrice needs the
        // villager's village, so the real price is set once the farmer is spawned.
        VendingBlockEntity vendor = vendor(helper, AccountId.player(ownerId), buyback(1));
        class_1646 villager = farmer(helper, new class_2338(0, 1, 0), true);
        // Twice the minimum lot price, so the vendor sits well above the threshold and is worth
        // inviting the villager to.
        long price = minPrice(helper, villager) * 2;
        vendor.setSettings(buyback(price));
        int lots = TraderyConfig.server().villages().suppliers().maxLotsPerVisit();
        long total = price * lots;
        // Five units more than maxLotsPerVisit lots, so the visit is capped by the lot limit
        // rather than by the produce, and exactly 5 must remain afterwards.
        prepare(helper, villager, PER_TRADE * lots + 5);
        // Only the price moves, so the owner should end on total * 2; a balance that covered the
        // pay exactly could not tell "paid the price" from "paid everything".
        setBalance(ownerId, total * 3); // more than the pay, proving only the pay moved

        helper.method_46226(VillagerCustomers.isEligible(villager), "eligible");
        helper.method_46226(VillagerCustomers.invite(villager, vendor), "invited to the buyback");
        helper.method_46226(VillagerCustomers.isSupplier(villager.method_5667()), "on the way to sell");
        // One visit at a time
        helper.method_49994(VillagerCustomers.invite(villager, vendor), "one visit at a time");

        // Wait until the visit is over
        helper.method_36018(() -> {
            helper.method_49994(VillagerCustomers.isCustomer(villager.method_5667()), "the visit is over");
            GameTestAsserts.assertValueEqual(helper, stock(vendor, WHEAT), PER_TRADE * lots,
                    "the block bought the lots");
            GameTestAsserts.assertValueEqual(helper, balance(ownerId), total * 2, "the owner paid the price");
            // The goods left the villager's own produce
            GameTestAsserts.assertValueEqual(helper, produce(helper, villager), 5,
                    "the villager's produce shrank by the goods sold");
            // The wallet gets the price minus the fee on the whole visit, not per lot: for a total
            // of 100 and a 5% fee it holds 95.
            GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), total - fee(total),
                    "the villager got the price minus the fee");
            helper.method_46226(ledger(helper).onCooldown(villager.method_5667(),
                            helper.method_35943().method_8510()),
                    "cooldown after the visit");
            // The owner is offline: the sale waits in their notifications, as a
            // supply to the vendor, not a customer
            NotificationsData.Pending pending = NotificationsData.get(server(helper)).take(ownerId).orElse(null);
            // The sale is counted as a supply and not as a sale, since the money went from the
            // owner to a villager rather than the other way.
            helper.method_46226(pending != null && pending.supplies() == 1 && pending.sales() == 0,
                    "the offline owner's summary counts the supply");
            GameTestAsserts.assertValueEqual(helper, pending.supplySpent(), total,
                    "the summary has the money spent");
        });
    }

    // --- 2. Atomic ----------------------------------------------------------

    /**
     * The sale itself: the money moves, the goods move, the wallet, the history
     * and the village are all updated. Drives the visit directly so the
     * arithmetic is visible without a walking villager.
     */
    public static void saleAtomic(class_4516 helper) {
        UUID ownerId = UUID.randomUUID();
        // ai is false, so the villager stands still and the visit is driven by the direct call
        // below instead of by walking.
        class_1646 villager = farmer(helper, new class_2338(2, 1, 1), false);
        long price = minPrice(helper, villager);
        VendingBlockEntity vendor = vendor(helper, AccountId.player(ownerId), buyback(price));
        int lots = TraderyConfig.server().villages().suppliers().maxLotsPerVisit();
        long total = price * lots;
        // 100 units leaves plenty after maxLotsPerVisit lots, so only the lot limit decides how
        // much is sold.
        prepare(helper, villager, 100);
        setBalance(ownerId, total * 5);
        long supplyBefore = supply();
        dev.miderel.tradery.village.VillageState village = Villages.of(villager);
        helper.method_46226(village != null, "the farmer has a village");
        double prosperityBefore = village.prosperity();

        VillagerSupplies.Visit visit = VillagerSupplies.visit(villager, vendor);
        helper.method_46226(visit.sold(), "sold: " + visit.result());
        GameTestAsserts.assertValueEqual(helper, visit.lots(), lots, "maxLotsPerVisit lots");
        GameTestAsserts.assertValueEqual(helper, visit.earned(), total - fee(total), "earned the price minus the fee");

        GameTestAsserts.assertValueEqual(helper, stock(vendor, WHEAT), PER_TRADE * lots, "the block got the goods");
        GameTestAsserts.assertValueEqual(helper, produce(helper, villager), 100 - PER_TRADE * lots,
                "made from the villager's produce: no more, no less");
        GameTestAsserts.assertValueEqual(helper, balance(ownerId), total * 4, "the owner paid the price");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), total - fee(total),
                "the wallet got the price minus the fee");
        // The owner's money leaves the ledger: the rest to the wallet, the fee burnt
        GameTestAsserts.assertValueEqual(helper, supplyBefore - supply(), total,
                "the owner's money left the ledger (to the wallet, the fee burnt)");
        // The money and the villager's produce wait for the same save as the block's stock
        helper.method_46226(
                TradePersistence.waitsForSave(helper.method_35943(), helper.method_36052(VENDOR)),
                "the money and the villager's produce are saved together with the chunk's stock");

        HistoryData.Entry last = EconomyService.INSTANCE.history(ownerId).get(0);
        GameTestAsserts.assertValueEqual(helper, last.reason(), Reasons.VILLAGER_SUPPLY,
                "reason tradery:villager/supply");
        // A single history entry of -total, not one per lot, so get(0) is the whole visit.
        GameTestAsserts.assertValueEqual(helper, last.delta(), -total, "one transaction for the whole visit");

        helper.method_46226(village.prosperity() > prosperityBefore, "the village gained prosperity");

        // The summary says who brought it and what it cost
        NotificationsData.Pending pending = NotificationsData.get(server(helper)).take(ownerId).orElse(null);
        helper.method_46226(pending != null && pending.supplies() == 1, "one supply in the summary");
        // The message key is checked rather than the text; the expected text is given only as the
        // failure message and assumes two lots of 8.
        GameTestAsserts.assertValueEqual(helper, pending.lines().get(pending.lines().size() - 1).key(),
                "tradery.notify.villager_supply", "\"Farmer sold 16 × Wheat for …\"");

        // Villagers are discarded and the test ends by hand, since only the happy path waits for
        // the result.
        villager.method_31472();
        helper.method_36036();
    }

    // --- 3. The price threshold ---------------------------------------------

    /**
     * One unit below the minimum lot price nothing happens, and the scan would
     * not send the villager either. At the threshold it sells without gossip;
     * at a fair price it sells with TRADING gossip about the owner.
     */
    public static void priceThreshold(class_4516 helper) {
        UUID ownerId = UUID.randomUUID();
        class_1646 villager = farmer(helper, new class_2338(1, 1, 1), false);
        long min = minPrice(helper, villager);
        // A minimum of 1 would make min - 1 a zero price, which is refused as not served rather
        // than too cheap, so this case would test the wrong refusal.
        helper.method_46226(min > 1, "a threshold above one minor unit: " + min);
        VendingBlockEntity vendor = vendor(helper, AccountId.player(ownerId), buyback(min - 1));
        prepare(helper, villager, 100);
        setBalance(ownerId, min * 100);
        Snapshot before = Snapshot.of(helper, ownerId, vendor, villager);

        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(villager, vendor).result(),
                VillagerSupplies.Result.TOO_CHEAP, "one unit below: too cheap");
        assertUnchanged(helper, before, ownerId, vendor, villager, "too cheap");
        // …and the scan wouldn't have taken them either
        helper.method_49994(VillagerSupplies.canSupply(villager, vendor, today(helper)),
                "the scan wouldn't send it either");

        // At the threshold: sold, but below the fair price there is no gossip
        vendor.setSettings(buyback(min));
        helper.method_46226(VillagerSupplies.visit(villager, vendor).sold(), "at the threshold: sold");
        // Counts gossip of every type about the owner; the threshold sale must create none.
        GameTestAsserts.assertValueEqual(helper,
                villager.method_21651().method_19073(ownerId, type -> true), 0,
                "below the fair price: no TRADING gossip");

        // A fair price: TRADING gossip about the owner
        class_1646 fairFarmer = farmer(helper, new class_2338(3, 1, 1), false);
        prepare(helper, fairFarmer, 100);
        double ratio = TraderyConfig.server().villages().suppliers().minPriceRatio();
        // Fair price from the ratio: with min = 12 and minPriceRatio 0.6, ceil(12 / 0.6) + 1 = 21.
        // The +1 keeps it strictly above the fair line despite rounding.
        long fair = (long) Math.ceil(min / ratio) + 1;
        vendor.setSettings(buyback(fair));
        helper.method_46226(VillagerSupplies.visit(fairFarmer, vendor).sold(), "fair price: sold");
        helper.method_46226(fairFarmer.method_21651().method_19073(ownerId, type -> true) > 0,
                "a fair price: TRADING gossip about the owner");
        villager.method_31472();
        fairFarmer.method_31472();
        helper.method_36036();
    }

    // --- 4. Stock and money limits ------------------------------------------

    /**
     * A visit sells no more whole lots than the villager's produce and the
     * owner's money cover, and nothing when not even one lot is covered.
     */
    public static void stockAndMoneyLimits(class_4516 helper) {
        UUID ownerId = UUID.randomUUID();
        class_1646 villager = farmer(helper, new class_2338(1, 1, 1), false);
        long price = minPrice(helper, villager);
        VendingBlockEntity vendor = vendor(helper, AccountId.player(ownerId), buyback(price));
        // 11 units covers one lot of 8 and leaves 3, which is less than a lot.
        prepare(helper, villager, 11); // one full lot and a bit
        setBalance(ownerId, price * 100);

        // Produce for one trade: one lot
        VillagerSupplies.Visit visit = VillagerSupplies.visit(villager, vendor);
        GameTestAsserts.assertValueEqual(helper, visit.lots(), 1, "produce for one trade: one lot (" + visit.result() + ")");
        GameTestAsserts.assertValueEqual(helper, produce(helper, villager), 3, "the rest stays with the villager");
        Snapshot before = Snapshot.of(helper, ownerId, vendor, villager);
        // Three units left is less than one lot of 8: only whole lots are sold.
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(villager, vendor).result(),
                VillagerSupplies.Result.NO_STOCK, "not a trade's worth left");
        assertUnchanged(helper, before, ownerId, vendor, villager, "no produce");

        // The owner can pay for one lot only: a fresh villager with plenty sells just that
        class_1646 rich = farmer(helper, new class_2338(3, 1, 1), false);
        prepare(helper, rich, 100);
        // One and a half lots' worth: the money covers one whole lot, and price / 2 stays with the
        // owner as change.
        setBalance(ownerId, price + price / 2); // one lot and half a lot's worth
        int vendorBefore = stock(vendor, WHEAT);
        visit = VillagerSupplies.visit(rich, vendor);
        GameTestAsserts.assertValueEqual(helper, visit.lots(), 1,
                "the owner pays for one lot only (" + visit.result() + ")");
        GameTestAsserts.assertValueEqual(helper, balance(ownerId), price / 2, "the change stays with the owner");
        GameTestAsserts.assertValueEqual(helper, stock(vendor, WHEAT), vendorBefore + PER_TRADE, "one lot in the block");
        GameTestAsserts.assertValueEqual(helper, produce(helper, rich), 100 - PER_TRADE, "one lot from the produce");

        // Broke: nothing
        before = Snapshot.of(helper, ownerId, vendor, rich);
        // An owner who cannot pay for one lot gives FAILED, not NO_STOCK, and must leave every
        // snapshot value as it was.
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(rich, vendor).result(),
                VillagerSupplies.Result.FAILED, "the owner can't pay");
        assertUnchanged(helper, before, ownerId, vendor, rich, "owner short of money");
        // …and the trade itself refuses too
        helper.method_49994(VendingTrades.buyFromVillager(vendor, "test", 1).success(),
                "the trade itself refuses too");
        assertUnchanged(helper, before, ownerId, vendor, rich, "owner short of money (direct)");
        villager.method_31472();
        rich.method_31472();
        helper.method_36036();
    }

    // --- 5. The buffer limit ------------------------------------------------

    /**
     * The block's free room limits the sale: room for one lot sells one lot,
     * paid for and taken from the produce, and no room sells nothing and moves
     * nothing.
     */
    public static void roomLimit(class_4516 helper) {
        UUID ownerId = UUID.randomUUID();
        class_1646 villager = farmer(helper, new class_2338(1, 1, 1), false);
        long price = minPrice(helper, villager);
        VendingBlockEntity vendor = vendor(helper, AccountId.player(ownerId), buyback(price));
        prepare(helper, villager, 100);
        setBalance(ownerId, price * 100);

        // Every slot full but the first, which has room for one lot
        List<class_1799> slots = vendor.stock().getItems();
        // Every other slot is filled with a full stack of another item, so wheat can only go into
        // slot 0.
        for (int i = 1; i < slots.size(); i++) {
            slots.set(i, new class_1799(class_1802.field_8831, 64));
        }
        // 56 wheat in slot 0 leaves room for exactly 8, one lot.
        slots.set(0, new class_1799(WHEAT, 64 - PER_TRADE)); // room for 8 items
        // Marks the inventory as changed after the slots were edited directly.
        vendor.stock().method_5431();

        VillagerSupplies.Visit visit = VillagerSupplies.visit(villager, vendor);
        GameTestAsserts.assertValueEqual(helper, visit.lots(), 1,
                "room for one lot (" + visit.result() + ")");
        GameTestAsserts.assertValueEqual(helper, stock(vendor, WHEAT), 64, "the slot is full now");
        GameTestAsserts.assertValueEqual(helper, produce(helper, villager), 100 - PER_TRADE,
                "only what fitted left the produce");
        // One lot paid out of a balance of 100 prices leaves 99.
        GameTestAsserts.assertValueEqual(helper, balance(ownerId), price * 99, "only what fitted was paid");

        // Full: no sale, and nothing moves
        Snapshot before = Snapshot.of(helper, ownerId, vendor, villager);
        // A vendor with no room gives FAILED and moves neither money nor goods.
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(villager, vendor).result(),
                VillagerSupplies.Result.FAILED, "full: no sale");
        assertUnchanged(helper, before, ownerId, vendor, villager, "no room");
        // A count of 3 asks for three lots; the trade must refuse all of them, not fit a partial
        // lot.
        helper.method_49994(VendingTrades.buyFromVillager(vendor, "test", 3).success(),
                "the trade itself refuses too");
        assertUnchanged(helper, before, ownerId, vendor, villager, "no room (direct)");
        villager.method_31472();
        helper.method_36036();
    }

    // --- 6. The not-served moat ---------------------------------------------

    /**
     * Every silent refusal: a buyback switched off in any way, a server-owned
     * block, admin infinite stock, suppliers turned off in the config, a product
     * the villager doesn't make and a non-plain stack. None of them moves any
     * money or goods, and the owner hears of nothing.
     */
    public static void notServed(class_4516 helper) {
        UUID ownerId = UUID.randomUUID();
        class_1646 villager = farmer(helper, new class_2338(0, 1, 0), false);
        long price = minPrice(helper, villager);
        VendingSettings proper = buyback(price);
        VendingBlockEntity vendor = vendor(helper, AccountId.player(ownerId), proper);
        prepare(helper, villager, 100);
        setBalance(ownerId, price * 100);
        Snapshot before = Snapshot.of(helper, ownerId, vendor, villager);

        // Each way of turning the buyback off refuses the visit, the trade and the walk
        List<VendingSettings> refused = List.of(
                proper.withVillagers(false),
                proper.withBuyback(false),
                proper.withPriceMode(PriceMode.ITEM).withPriceItem(new class_1799(class_1802.field_8687)),
                proper.withPrice(0));
        for (VendingSettings settings : refused) {
            vendor.setSettings(settings);
            String what = "villagers " + settings.villagers() + ", buyback " + settings.buyback()
                    + ", " + settings.priceMode() + ", price " + settings.price();
            GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(villager, vendor).result(),
                    VillagerSupplies.Result.NOT_SERVED, what);
            helper.method_49994(VendingTrades.buyFromVillager(vendor, "test", 1).success(),
                    what + ": the trade refuses too");
            // A refused vendor must also leave the villager off the supplier list, so it never
            // starts walking.
            helper.method_49994(VillagerCustomers.isSupplier(villager.method_5667()), what + ": not on the way to sell");
            assertUnchanged(helper, before, ownerId, vendor, villager, what);
        }

        // A block closed to villagers sends no invitation
        vendor.setSettings(proper.withVillagers(false));
        helper.method_49994(VillagerCustomers.invite(villager, vendor), "toggle off: not invited");
        vendor.setSettings(proper);

        // A server-owned block is not served
        vendor.setOwner(AccountId.system(EconomyService.SERVER_ACCOUNT), "Server");
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(villager, vendor).result(),
                VillagerSupplies.Result.NOT_SERVED, "server-owned block");
        helper.method_49994(VillagerCustomers.invite(villager, vendor), "not invited to a server-owned block");
        vendor.setOwner(AccountId.player(ownerId), "owner");

        // A block with admin infinite stock is not served
        vendor.setAdmin(new AdminFlags(true, false, false));
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(villager, vendor).result(),
                VillagerSupplies.Result.NOT_SERVED, "admin infinite stock");
        vendor.setAdmin(AdminFlags.NONE);
        // One snapshot covers both the server-owned and the infinite-stock cases, since each
        // setting was restored before this check.
        assertUnchanged(helper, before, ownerId, vendor, villager, "server-owned, infinite stock");

        // The global switch
        ServerConfig original = TraderyConfig.server();
        // The global config is swapped for the test and always restored in finally, so a failing
        // assertion cannot leave suppliers turned off for the other tests.
        try {
            VillagesConfig.Suppliers s = original.villages().suppliers();
            TraderyConfig.setServerForTests(withSuppliers(original,
                    new VillagesConfig.Suppliers(false, s.minPriceRatio(), s.maxLotsPerVisit(), s.stockDays())));
            GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(villager, vendor).result(),
                    VillagerSupplies.Result.NOT_SERVED, "suppliers turned off");
            helper.method_49994(VendingTrades.buyFromVillager(vendor, "test", 1).success(),
                    "suppliers off: the trade refuses too");
            helper.method_49994(VillagerCustomers.invite(villager, vendor), "suppliers off: not invited");
        } finally {
            TraderyConfig.setServerForTests(original);
        }
        assertUnchanged(helper, before, ownerId, vendor, villager, "suppliers off");

        // A librarian makes no wheat: not produced
        class_1646 librarian = villager(helper, new class_2338(4, 1, 0), false, class_3852.field_17060, 5);
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(librarian, vendor).result(),
                VillagerSupplies.Result.NOT_PRODUCED, "librarians make no wheat");
        // Plain stacks only: a named lot is not produced
        class_1799 named = new class_1799(WHEAT, PER_TRADE);
        // A custom name makes the stack not plain, so it is refused even though the item is wheat.
        named.method_7977(net.minecraft.class_2561.method_43470("Golden harvest"));
        vendor.setSettings(new VendingSettings(named, PriceMode.CURRENCY, price, class_1799.field_8037, true,
                DisplayAnimation.STATIC));
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.visit(villager, vendor).result(),
                VillagerSupplies.Result.NOT_PRODUCED, "villagers make plain stacks only");
        assertUnchanged(helper, before, ownerId, vendor, villager, "not produced");
        // The owner heard of nothing
        helper.method_46226(NotificationsData.get(server(helper)).take(ownerId).isEmpty(),
                "the owner heard of nothing");

        // And restoring the proper config restores the trade
        vendor.setSettings(proper);
        helper.method_46226(VillagerCustomers.invite(villager, vendor),
                "a proper buyback: invited (the villager was eligible all along)");
        // The invite succeeded, so the visit is cancelled before the villager is removed, to leave
        // no pending supplier behind.
        VillagerCustomers.cancel(villager);
        villager.method_31472();
        librarian.method_31472();
        helper.method_36036();
    }

    // --- 7. Production --------------------------------------------------------

    /**
     * The produce model: a daily amount of the profession's product, scaled by
     * the villager's level and capped at stockDays of it, counted lazily by day;
     * a new profession drops the old produce.
     */
    public static void productionPilesUp(class_4516 helper) {
        class_1646 villager = villager(helper, new class_2338(1, 1, 1), false, class_3852.field_17056, 1);
        VillagerSupplies.Product wheat = VillagerSupplies.product(
                VillagerCompat.profession(villager), new class_1799(WHEAT)).orElse(null);
        helper.method_46226(wheat != null && wheat.key().equals("minecraft:wheat"), "farmers make wheat");
        int stockDays = TraderyConfig.server().villages().suppliers().stockDays();
        // A novice makes exactly the product's per_day
        int daily = VillagerSupplies.dailyAmount(wheat, 1);
        GameTestAsserts.assertValueEqual(helper, daily, wheat.perDay(), "a novice makes per_day");

        // Produce is counted lazily: each call to stock catches up to the given day and stores the
        // result.
        long today = today(helper);
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.stock(villager, wheat, today), daily,
                "first count: one day's produce");
        // A second count on the same day adds nothing, so repeated reads never create produce.
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.stock(villager, wheat, today), daily,
                "the same day: nothing more");
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.stock(villager, wheat, today + 1),
                Math.min(2, stockDays) * daily, "a day later: a day's more");
        // Thirty days on, the pile stops at the cap of stockDays days of produce.
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.stock(villager, wheat, today + 30),
                stockDays * daily, "piles up to stockDays days, no more");

        // Produce sold: shrink the pile, and it refills day by day
        ledger(helper).setStock(villager.method_5667(), WHEAT_KEY, 3, today + 30);
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.stock(villager, wheat, today + 31),
                Math.min(stockDays * daily, 3 + daily), "sold some: refills a day at a time");

        // Levels scale the daily amount and the cap
        villager.method_7195(villager.method_7231().method_16920(2));
        int apprentice = VillagerSupplies.dailyAmount(wheat, 2);
        // Level 2 is scaled by 1.25 and rounded: a perDay of 6 gives 7.5, which becomes 8.
        GameTestAsserts.assertValueEqual(helper, apprentice, (int) Math.round(wheat.perDay() * 1.25),
                "an apprentice makes 25% more");
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.dailyAmount(wheat, 5), 2 * wheat.perDay(),
                "a master makes twice as much");
        GameTestAsserts.assertValueEqual(helper, VillagerSupplies.stock(villager, wheat, today + 60),
                stockDays * apprentice, "the cap grows with the level");

        // A new profession makes something new: the wheat is gone
        villager.method_7195(villager.method_7231().method_16921(class_3852.field_17060));
        VillagerSupplies.Product paper = VillagerSupplies.product(
                VillagerCompat.profession(villager), new class_1799(class_1802.field_8407)).orElseThrow();
        // Counting the new product sees that the profession changed and drops the wheat.
        VillagerSupplies.stock(villager, paper, today + 61);
        GameTestAsserts.assertValueEqual(helper, ledger(helper).stock(villager.method_5667(), WHEAT_KEY), 0,
                "a new profession: the wheat is gone");
        helper.method_46226(ledger(helper).stock(villager.method_5667(), paper.key()) > 0, "and it makes paper now");

        // Forgetting a villager drops its produce
        ledger(helper).forget(villager.method_5667());
        GameTestAsserts.assertValueEqual(helper, ledger(helper).stock(villager.method_5667(), paper.key()), 0,
                "a dead villager's produce goes with it");
        villager.method_31472();
        helper.method_36036();
    }

    // --- 8. Defaults --------------------------------------------------------

    /**
     * Every working profession supplies something by default, and every
     * default product has an item, a fair price and someone who produces it.
     */
    public static void defaultSupplies(class_4516 helper) {
        // Every profession except none and nitwit, each of which must supply something.
        List<class_3852> working = List.of(
                class_3852.field_17052, class_3852.field_17053,
                class_3852.field_17054, class_3852.field_17055,
                class_3852.field_17056, class_3852.field_17057,
                class_3852.field_17058, class_3852.field_17059,
                class_3852.field_17060, class_3852.field_17061,
                class_3852.field_17063, class_3852.field_17064,
                class_3852.field_17065);
        for (class_3852 key : working) {
            class_6880<class_3852> profession = VillagerCompat.holder(key);
            List<VillagerSupplies.Product> products = VillagerSupplies.products(profession);
            helper.method_49994(products.isEmpty(), key.comp_818() + " supplies something");
            for (VillagerSupplies.Product product : products) {
                class_1799 sample = sample(product);
                // A product with neither an item nor a tag member would give an empty sample, and
                // the test fails on it.
                helper.method_49994(sample.method_7960(), product.key() + " has an item");
                helper.method_46226(VillagerMarket.fairPrice(sample).isPresent(),
                        product.key() + " has a fair price");
                helper.method_46226(VillagerSupplies.anyoneProduces(sample), product.key() + " is found");
            }
        }
        // Nitwits make nothing
        helper.method_46226(VillagerSupplies.products(VillagerCompat.holder(class_3852.field_17062)).isEmpty(),
                "nitwits make nothing");
        // A tag product matches any item in the tag
        helper.method_46226(VillagerSupplies.product(
                VillagerCompat.holder(class_3852.field_17063), new class_1799(class_1802.field_19049)).isPresent(),
                "a shepherd sells any wool (tag)");
        helper.method_36036();
    }

    private static class_1799 sample(VillagerSupplies.Product product) {
        // A product is either a single item or a tag; for a tag, any member is a good enough
        // sample.
        if (product.item() != null) {
            return new class_1799(product.item());
        }
        // Returns the first member of the tag; an empty tag falls through to the empty stack.
        for (class_6880<class_1792> member : class_7923.field_41178.method_40286(product.tag())) {
            return new class_1799(member.comp_349());
        }
        return class_1799.field_8037;
    }

    // --- config ---------------------------------------------------------------

    private static ServerConfig withSuppliers(ServerConfig config, VillagesConfig.Suppliers suppliers) {
        VillagesConfig v = config.villages();
        // Copies every villages setting except suppliers, since the config records have no
        // copy-with method; a new field in VillagesConfig or ServerConfig must be added here as
        // well.
        VillagesConfig villages = new VillagesConfig(v.censusIntervalTicks(), v.prosperityDecayPerDay(),
                v.treasuryPerVillager(), v.treasuryDays(), v.tradeTaxPercent(), v.boardRadius(), v.levels(), v.orders(),
                suppliers, v.caravans(),
                v.marketDay(), v.rent(), v.threats(), v.buildings(),
                v.festival(), v.council());
        return new ServerConfig(config.currency(), config.economy(), config.pay(), config.vending(), config.ore(),
                config.history(), config.log(), config.villagers(), config.market(), config.villagerTrading(),
                villages, config.tradeCrates(), config.integrations());
    }

}
