/*
 * Game tests for the trade crate, where a villager trades with a crate that a player owns. Two
 * helpers set up each case. crate lays a floor, places the crate and gives it an owner and wanted
 * items. villager spawns a villager with fixed remembered places and only the offers the test
 * passes in. Each test then calls TradeCrates.findOffer, TradeCrates.visit or
 * VillagerCustomers.invite and checks the owner's balance, the villager's wallet, the crate's
 * stores and the offers. These tests share the server-wide EconomyService, the per-server
 * VillagerLedger and the server config, which emeraldsAsItems swaps out and then puts back.
 */
package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.TradeCrateBlock;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.VendorsData;
import dev.miderel.tradery.village.TradeCrates;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillagerCustomers;
import dev.miderel.tradery.village.VillagerLedger;
import dev.miderel.tradery.village.VillagerPurchases;
import dev.miderel.tradery.village.VillagerTrading;
import dev.miderel.tradery.village.Villages;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2377;
import net.minecraft.class_238;
import net.minecraft.class_2614;
import net.minecraft.class_3218;
import net.minecraft.class_3852;
import net.minecraft.class_4139;
import net.minecraft.class_4140;
import net.minecraft.class_4168;
import net.minecraft.class_4208;
import net.minecraft.class_4516;
import net.minecraft.class_5321;

/**
 * {@link TradeCrateBlock}: villagers trading with a crate a player owns, paid with the owner's
 * money or with emerald items.
 */
public final class TradeCrateGameTests {

    /** Where the crate stands in the test structure. */
    private static final class_2338 CRATE = new class_2338(1, 1, 2);

    /**
     * The class holds only static tests and helpers, so it is never instantiated.
     */
    private TradeCrateGameTests() {
    }

    /**
     * Each name here is what TraderyGameTests.all() collects, paired with a body that takes the
     * test helper; a new test is registered by adding an entry here.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("crate_buys_with_money", TradeCrateGameTests::buysWithMoney),
            new TraderyGameTests.Entry("crate_sells_for_money", TradeCrateGameTests::sellsForMoney),
            new TraderyGameTests.Entry("crate_village_tax", TradeCrateGameTests::villageTax),
            new TraderyGameTests.Entry("crate_emeralds_as_items", TradeCrateGameTests::emeraldsAsItems),
            new TraderyGameTests.Entry("crate_failures_change_nothing", TradeCrateGameTests::failuresChangeNothing),
            new TraderyGameTests.Entry("crate_owner_reputation_discount", TradeCrateGameTests::ownerReputationDiscount),
            new TraderyGameTests.Entry("crate_hopper_sides", TradeCrateGameTests::hopperSides),
            new TraderyGameTests.Entry("crate_break_drops_stores", TradeCrateGameTests::breakDropsStores),
            new TraderyGameTests.Entry("crate_villager_walks_and_trades", TradeCrateGameTests::villagerWalksAndTrades));

    // --- Harness -------------------------------------------------------------------------------

    private static TradeCrateBlockEntity crate(class_4516 helper, UUID owner, class_1792... wants) {
        // Lays a 4 by 4 floor at y 0 under the crate and the villager spawn spots, so they have
        // ground to stand on.
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
        // The crate always faces the same fixed direction, so the hopper and side checks in
        // hopperSides mean the same thing every run.
        helper.method_35986(CRATE, TraderyBlocks.TRADE_CRATE.get().method_9564()
                .method_11657(TradeCrateBlock.FACING, class_2350.field_11043));
        TradeCrateBlockEntity crate = helper.method_36014(CRATE);
        // Every test identifies the owner by a fresh random UUID, so balances and gossip never
        // carry over between tests.
        crate.setOwner(AccountId.player(owner), "Owner");
        for (int i = 0; i < wants.length; i++) {
            // Wanted items fill the wants slots in argument order, starting at slot 0.
            crate.wants().method_5447(i, new class_1799(wants[i]));
        }
        return crate;
    }

    /**
     * Builds the villager that trades with the crate; the offers passed in become its whole trade
     * list, in the given order, and visit and findOffer refer to them by that index.
     */
    private static class_1646 villager(class_4516 helper, boolean ai, class_1914... offers) {
        // An AI villager starts a few blocks off; one without AI stands right next to the crate.
        class_2338 at = ai
                ? new class_2338(3, 1, 0)
                : CRATE.method_10095();
        // The ai flag picks one of two spawn calls: the AI villager must walk on its own in
        // villagerWalksAndTrades, while the others are driven directly by visit.
        class_1646 villager = ai
                ? helper.method_35964(class_1299.field_6077, at)
                : helper.method_36009(class_1299.field_6077, at);
        class_3218 level = helper.method_35943();
        // Sets a fixed profession at level 1 so the villager keeps the offer list this helper
        // installs.
        villager.method_7195(villager.method_7231()
                .method_16921(class_3852.field_17060)
                .method_16920(1));
        // Ties the villager's remembered places to positions inside the test structure.
        class_5321<class_1937> dimension = level.method_27983();
        // The positions are relative to the structure, and the helper converts them to absolute
        // ones before they are stored as global positions in the test level's dimension.
        villager.method_18868().method_18878(class_4140.field_18438,
                class_4208.method_19443(dimension,
                        helper.method_36052(new class_2338(0, 1, 4))));
        villager.method_18868().method_18878(class_4140.field_18439,
                class_4208.method_19443(dimension,
                        helper.method_36052(new class_2338(4, 1, 4))));
        // Only the AI villager gets this third remembered place; villageTax sets the same memory
        // itself to put the villager inside a village.
        if (ai) {
            villager.method_18868().method_18878(class_4140.field_18440,
                    class_4208.method_19443(dimension,
                            helper.method_36052(new class_2338(0, 1, 0))));
        }
        // The villager's activity is reset right after its memories change, so it starts from the
        // places just set.
        villager.method_18868().method_24526(class_4168.field_18595);
        villager.method_19625(1);
        class_1916 list = villager.method_8264();
        // Clearing the list first leaves only the test's offers, so index 0 is always the first
        // offer passed in.
        list.clear();
        list.addAll(List.of(offers));
        return villager;
    }

    /** An offer of emeralds for an item. */
    private static class_1914 buy(int emeralds, class_1792 item, int count, int maxUses) {
        // The last two arguments are the experience for a trade (5 here) and a price multiplier
        // of 0.05; buysWithMoney expects 15 experience for three trades, which is 3 x 5.
        return new class_1914(new class_1799(class_1802.field_8687, emeralds), class_1799.field_8037,
                new class_1799(item, count), 0, maxUses, 5, 0.05F);
    }

    /** An offer of an item for one emerald. */
    private static class_1914 sell(class_1792 item, int count, int maxUses) {
        // Offers count items for a single emerald with 2 experience; the emeralds come back as
        // money or as an item, depending on whether villager trading is on.
        return new class_1914(new class_1799(item, count), class_1799.field_8037,
                new class_1799(class_1802.field_8687), 0, maxUses, 2, 0.05F);
    }

    /**
     * The money value of one emerald; every expected balance and wallet is a multiple of it, so
     * the tests hold whatever value the config sets.
     */
    private static long emerald() {
        return VillagerTrading.emeraldValue();
    }

    private static long balance(UUID player) {
        // Reads the player's account in the default currency, the same currency setBalance writes.
        return EconomyService.INSTANCE.account(player)
                .balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static void setBalance(UUID player, long amount) {
        // Sets the balance outright under an admin reason, so each test starts from an exact
        // amount.
        EconomyService.INSTANCE.setBalance(
                EconomyService.INSTANCE.account(player), amount,
                Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long today(class_4516 helper) {
        // Wallets are read and written for the current day's key, so setWallet and wallet must use
        // the same day to see each other.
        return VillagerPurchases.today(helper.method_35943().method_8503());
    }

    private static void setWallet(class_4516 helper, class_1646 villager, long amount) {
        // Writes the villager's wallet straight into the ledger, so tests start with a known
        // amount, often zero.
        VillagerLedger.get(helper.method_35943().method_8503()).setWallet(villager.method_5667(), amount, today(helper));
    }

    private static long wallet(class_4516 helper, class_1646 villager) {
        // Reads through VillagerPurchases with today's key, the same view that trading uses.
        return VillagerPurchases.wallet(villager, today(helper));
    }

    private static long count(List<class_1799> slots, class_1792 item) {
        // Adds up matching items over every stack in the slots; buysWithMoney expects 48 from
        // three stacks of 16.
        return StackMath.countMatching(slots, stack -> stack.method_31574(item));
    }

    /** A config with the villager-trading section switched, everything else untouched. */
    private static ServerConfig withTrading(ServerConfig config, boolean enabled) {
        // Copies every section of the config and rebuilds only the villager-trading one with the
        // new flag, keeping its emerald value; a new section in ServerConfig means this
        // constructor call must change too.
        return new ServerConfig(config.currency(), config.economy(), config.pay(), config.vending(),
                config.ore(), config.history(), config.log(), config.villagers(), config.market(),
                new ServerConfig.VillagerTradingSection(enabled, config.villagerTrading().emeraldValue()),
                config.villages(), config.tradeCrates(), config.integrations());
    }

    // --- Tests ---------------------------------------------------------------------------------

    /**
     * The crate buys arrows from a villager: the owner pays with money, the villager's wallet
     * gets it, the offer is used up and the owner earns trading gossip.
     */
    public static void buysWithMoney(class_4516 helper) {
        // The offer costs 1 emerald for 16 arrows and has 3 uses, so with 10 emeralds' worth the
        // owner can afford all 3 trades: 48 arrows, a balance of 10 - 3 = 7 emeralds' worth, and 3
        // in the wallet.
        UUID owner = UUID.randomUUID();
        TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8107);
        class_1646 villager = villager(helper, false, buy(1, class_1802.field_8107, 16, 3));
        setBalance(owner, 10 * emerald());
        // The wallet starts at zero, so the wallet check afterwards is exactly what was paid.
        setWallet(helper, villager, 0);
        // The experience is recorded before the visit, so only the gain from these trades is
        // compared with 3 trades of 5 each.
        int xpBefore = villager.method_19269();

        GameTestAsserts.assertValueEqual(helper, TradeCrates.findOffer(villager, crate), 0,
                "the arrow offer is the one");
        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 0), 3,
                "three trades: the offer's uses");
        GameTestAsserts.assertValueEqual(helper, count(crate.received(), class_1802.field_8107), 48L,
                "48 arrows received");
        GameTestAsserts.assertValueEqual(helper, balance(owner), 7 * emerald(),
                "the owner paid three emeralds' worth");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), 3 * emerald(),
                "into the villager's wallet (no village: no tax)");

        helper.method_46226(villager.method_8264().get(0).method_8255(), "the offer is used up");
        GameTestAsserts.assertValueEqual(helper, villager.method_19269() - xpBefore, 15,
                "vanilla experience for three trades");

        // The owner earns trading gossip.
        helper.method_46226(villager.method_21651().method_19073(owner,
                        t -> t == class_4139.field_18428) > 0,
                "the owner earns TRADING gossip");

        // And nothing more until it restocks.
        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 0), 0,
                "nothing more until it restocks");
        // Once the only offer is used up, findOffer returns -1 rather than an index.
        GameTestAsserts.assertValueEqual(helper, TradeCrates.findOffer(villager, crate), -1,
                "no offer it can do");
        // The test passes only if every assertion above held.
        helper.method_36036();
    }

    /**
     * In a village the owner pays the full price, the trade tax goes into the village treasury
     * and the villager's wallet gets the rest.
     */
    public static void villageTax(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8107);
        // The offer has a single use at 2 emeralds, so exactly one trade happens and the price is
        // 2 emeralds' worth.
        class_1646 villager = villager(helper, false, buy(2, class_1802.field_8107, 16, 1));
        // Points the villager's memory at the same spot where the village is looked up, so the
        // trade is seen as inside that village.
        villager.method_18868().method_18878(class_4140.field_18440,
                class_4208.method_19443(
                        helper.method_35943().method_27983(), helper.method_36052(new class_2338(3, 1, 3))));
        VillageState village = Villages.at(
                helper.method_35943().method_8503(), helper.method_35943().method_27983(),
                helper.method_36052(new class_2338(3, 1, 3)));
        // Resets the village's stored values so the treasury starts empty, and the treasury check
        // equals this trade's tax alone.
        Villages.set(helper.method_35943().method_8503(), village, 0.0, 0);
        setBalance(owner, 10 * emerald());
        setWallet(helper, villager, 0);

        long price = 2 * emerald();
        // The expected tax is worked out from the live config percentage, the same way the crate
        // should work it out; the next check stops the test from passing trivially with a zero
        // tax.
        long tax = Money.percentOf(price,
                TraderyConfig.server().villages().tradeTaxPercent());
        helper.method_46226(tax > 0, "a tax to test");

        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 0), 1, "bought");
        // The owner pays the full 2 emeralds, 10 to 8, because the tax comes out of what the
        // villager receives, not on top of the price.
        GameTestAsserts.assertValueEqual(helper, balance(owner), 8 * emerald(), "the full price");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), price - tax,
                "the wallet gets the price less the tax");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), tax, "the tax in the treasury");
        helper.method_36036();
    }

    /**
     * The crate sells paper to a villager: the owner is paid with money out of the villager's
     * wallet, not with emerald items.
     */
    public static void sellsForMoney(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        // The crate wants emeralds but is paid in money, which is why the received store is
        // checked for emerald items at the end.
        TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8687);
        class_1646 villager = villager(helper, false, sell(class_1802.field_8407, 24, 5));
        // 50 paper in slot 0 against an offer of 24 paper per emerald covers two trades, 48 paper,
        // and leaves 2; that is the count checked in the payment store.
        crate.method_5447(0, new class_1799(class_1802.field_8407, 50));
        setBalance(owner, 0);
        // The wallet holds 10 emeralds' worth, enough for both trades, so it is the paper that
        // limits the count, not the money.
        setWallet(helper, villager, 10 * emerald());

        // The offer index passed here is -1 rather than the offer's position.
        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, -1), 2,
                "two trades: paper for two");
        GameTestAsserts.assertValueEqual(helper, count(crate.payment(), class_1802.field_8407), 2L,
                "48 paper went");
        // The owner goes from 0 to 2 emeralds' worth as the wallet goes from 10 to 8: money moves
        // between the two, with no item made.
        GameTestAsserts.assertValueEqual(helper, balance(owner), 2 * emerald(), "the owner got two emeralds' worth");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), 8 * emerald(), "from the villager's wallet");
        GameTestAsserts.assertValueEqual(helper, count(crate.received(), class_1802.field_8687), 0L,
                "no emerald item: money");
        helper.method_36036();
    }

    /**
     * With villager trading off, emeralds are items all the way through and no money moves.
     */
    public static void emeraldsAsItems(class_4516 helper) {
        // The live config is kept so the finally block can put it back even if an assertion
        // throws; otherwise the other tests would run with villager trading off.
        ServerConfig original = TraderyConfig.server();
        try {
            TraderyConfig.setServerForTests(withTrading(original, false));

            UUID owner = UUID.randomUUID();
            // Both arrows and emeralds are wanted, so the crate may take arrows and also emerald
            // items.
            TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8107, class_1802.field_8687);
            class_1646 villager = villager(helper, false,
                    buy(1, class_1802.field_8107, 16, 5),           // emeralds → arrows
                    sell(class_1802.field_8600, 32, 5));            // sticks → an emerald
            // Only two emerald items pay for arrows, so the offer's 5 uses and the owner's 100
            // emeralds of money don't matter: two trades, 32 arrows.
            crate.method_5447(0, new class_1799(class_1802.field_8687, 2));     // two emeralds
            crate.method_5447(1, new class_1799(class_1802.field_8600, 32));    // the item to sell
            setBalance(owner, 100 * emerald());

            // Two arrow trades: two emeralds from the crate...
            GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 0), 2,
                    "two arrow trades: two emeralds");
            GameTestAsserts.assertValueEqual(helper, count(crate.payment(), class_1802.field_8687), 0L,
                    "the emeralds went");
            GameTestAsserts.assertValueEqual(helper, count(crate.received(), class_1802.field_8107), 32L,
                    "32 arrows came");

            // ...and the villager pays for the sticks with an emerald item.
            GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 1), 1,
                    "the sticks for an emerald");
            GameTestAsserts.assertValueEqual(helper, count(crate.received(), class_1802.field_8687), 1L,
                    "an emerald item received");
            // The balance stays at 100 emeralds' worth, so the arrow trades used only the emerald
            // items and the stick sale paid an item, not money.
            GameTestAsserts.assertValueEqual(helper, balance(owner), 100 * emerald(),
                    "no money moved");
        } finally {
            TraderyConfig.setServerForTests(original);
        }
        // The test is marked done only after the config has been put back.
        helper.method_36036();
    }

    /**
     * Nothing changes when a trade can't happen: a full received store, an empty wallet, a
     * missing second cost item, or an owner who can't pay.
     */
    public static void failuresChangeNothing(class_4516 helper) {
        // Each offer is set up to fail for a different reason, and every one is tried with visit;
        // the asserts then show that no balance, wallet or store changed.
        UUID owner = UUID.randomUUID();
        TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8107, class_1802.field_8687,
                class_1802.field_8536);
        // The third offer also needs a book, which the crate doesn't have.
        class_1914 shelf = new class_1914(new class_1799(class_1802.field_8687, 1),
                new class_1799(class_1802.field_8529), new class_1799(class_1802.field_8536), 0, 5, 5, 0.05F);
        // Index 0 buys arrows, 1 sells paper and 2 is the two-item shelf offer; the visit calls
        // below rely on this order.
        class_1646 villager = villager(helper, false,
                buy(1, class_1802.field_8107, 16, 5),
                sell(class_1802.field_8407, 24, 5),
                shelf);
        // 24 paper is exactly one sale of the paper offer, so only the empty wallet stops it.
        crate.method_5447(0, new class_1799(class_1802.field_8407, 24));
        // And there is no room left for arrows.
        for (int i = 0; i < TradeCrateBlockEntity.STORE_SIZE; i++) {
            // Fills every slot of the received store with full stacks of an item the crate doesn't
            // want, so the arrows have no room.
            crate.method_5447(TradeCrateBlockEntity.RECEIVED_START + i, new class_1799(class_1802.field_8831, 64));
        }
        // The owner has 5 emeralds' worth, so lack of money is not why the first arrow visit
        // fails; that case is tested later with a balance of zero.
        setBalance(owner, 5 * emerald());
        setWallet(helper, villager, 0);

        GameTestAsserts.assertValueEqual(helper, TradeCrates.findOffer(villager, crate), -1, "nothing it can do");
        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 0), 0, "a full crate takes no arrows");
        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 1), 0, "an empty wallet buys no paper");
        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 2), 0, "no book, no bookshelf");
        GameTestAsserts.assertValueEqual(helper, balance(owner), 5 * emerald(), "balance unchanged");
        GameTestAsserts.assertValueEqual(helper, count(crate.payment(), class_1802.field_8407), 24L, "paper unchanged");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), 0L, "wallet unchanged");

        // A crate that CAN take the arrows but whose owner can't pay: nothing moves, and nothing
        // arrives.
        crate.received().replaceAll(s -> class_1799.field_8037);
        // With the received store cleared, only the zero balance stops the arrow trade; the
        // offer-use check shows that a failed payment doesn't use up an offer either.
        setBalance(owner, 0);
        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 0), 0, "the owner can't pay");
        GameTestAsserts.assertValueEqual(helper, count(crate.received(), class_1802.field_8107), 0L, "no arrows");
        helper.method_46226(villager.method_8264().stream().allMatch(o -> o.method_8249() == 0),
                "no offer was used");
        helper.method_36036();
    }

    /** The owner's reputation lowers the price paid, and the discount isn't left on the offer. */
    public static void ownerReputationDiscount(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8598);
        // The offer costs 10 emeralds, has one use and a 0.2 price multiplier; the test uses that
        // same multiplier to work out the discount it expects.
        class_1914 offer = new class_1914(new class_1799(class_1802.field_8687, 10), class_1799.field_8037,
                new class_1799(class_1802.field_8598), 0, 1, 5, 0.2F);
        class_1646 villager = villager(helper, false, offer);

        // Gives the owner 4 points of one gossip type; the predicate that accepts every type then
        // sums all gossip the owner has.
        villager.method_21651().method_19072(owner, class_4139.field_18427, 4);
        int reputation = villager.method_21651().method_19073(owner, t -> true);
        // For instance, a reputation of 20 gives floor(20 × 0.2) = 4, so the owner pays 10 - 4 = 6
        // emeralds out of 10 and keeps 4, which is why the expected balance is discount times an
        // emerald.
        int discount = (int) Math.floor(reputation * 0.2F);
        helper.method_46226(discount > 0, "a discount to test");

        setBalance(owner, 10 * emerald());
        GameTestAsserts.assertValueEqual(helper, TradeCrates.visit(villager, crate, 0), 1, "bought");
        GameTestAsserts.assertValueEqual(helper, balance(owner), discount * emerald(),
                "paid the discounted price");
        // The offer's special-price value must be back at 0 after the trade, or later trades would
        // keep the owner's discount.
        GameTestAsserts.assertValueEqual(helper, offer.method_19277(), 0,
                "the discount doesn't stay on the offer");
        helper.method_36036();
    }

    /**
     * Hoppers put items into the payment store from the top and sides and take them out of the
     * received store from below, and nowhere else.
     */
    public static void hopperSides(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8107);
        // Slot 0 is in the payment store and RECEIVED_START is the first slot of the received
        // store.
        int payment = 0;
        int received = TradeCrateBlockEntity.RECEIVED_START;
        class_1799 any = new class_1799(class_1802.field_8687);

        // Inserting: only into the payment store, and never from below.
        helper.method_46226(crate.method_5492(payment, any, class_2350.field_11036), "in from the top into the payment");
        helper.method_46226(crate.method_5492(payment, any, class_2350.field_11034), "in from a side into the payment");
        helper.method_49994(crate.method_5492(received, any, class_2350.field_11036), "never into the received store");
        helper.method_49994(crate.method_5492(payment, any, class_2350.field_11033), "nothing in from below");

        // Extracting: only from the received store, and only from below.
        helper.method_46226(crate.method_5493(received, any, class_2350.field_11033), "out from below from the received store");
        helper.method_49994(crate.method_5493(payment, any, class_2350.field_11033), "never out of the payment");
        helper.method_49994(crate.method_5493(received, any, class_2350.field_11043), "nothing out from a side");

        // A hopper above fills the payment store; one below drains the received store.
        crate.method_5447(received, new class_1799(class_1802.field_8107, 5));
        crate.method_5447(1, new class_1799(class_1802.field_8407, 7));
        class_2338 below = CRATE.method_10074();
        // The upper hopper points down into the crate and holds 3 emeralds, which it should push
        // into the payment store.
        helper.method_35986(CRATE.method_10084(), class_2246.field_10312.method_9564()
                .method_11657(class_2377.field_11129, class_2350.field_11033));
        ((class_2614) helper.method_36014(CRATE.method_10084()))
                .method_5447(0, new class_1799(class_1802.field_8687, 3));
        // The lower hopper's output points sideways, away from the crate, so arrows may go on past
        // it.
        helper.method_35986(below, class_2246.field_10312.method_9564()
                .method_11657(class_2377.field_11129, class_2350.field_11034));

        // The checks run in a callback the helper is given, because hoppers move items over time
        // and not at once.
        helper.method_36018(() -> {
            class_2614 hopper = helper.method_36014(below);
            // Arrows in the lower hopper and arrows as item entities nearby are counted together,
            // so all 5 pass however far they went.
            GameTestAsserts.assertValueEqual(helper,
                    count(contents(hopper), class_1802.field_8107)
                            + count(itemsNear(helper), class_1802.field_8107),
                    5L, "the arrows came out below");
            GameTestAsserts.assertValueEqual(helper, count(contents(hopper), class_1802.field_8407), 0L,
                    "the payment stayed");
            GameTestAsserts.assertValueEqual(helper, count(crate.payment(), class_1802.field_8687), 3L,
                    "the emeralds went into the payment");
            GameTestAsserts.assertValueEqual(helper, count(crate.payment(), class_1802.field_8407), 7L,
                    "the paper is still there");
        });
    }

    /**
     * Copies every slot of the container into a list so count can sum it like the crate's stores.
     */
    private static List<class_1799> contents(class_1263 container) {
        List<class_1799> items = new ArrayList<>();
        for (int i = 0; i < container.method_5439(); i++) {
            items.add(container.method_5438(i));
        }
        return items;
    }

    private static List<class_1799> itemsNear(class_4516 helper) {
        // Gathers the stacks of all item entities within 4 blocks of the crate's absolute
        // position, where broken blocks and hoppers leave their items.
        return helper.method_35943().method_18467(class_1542.class,
                        new class_238(helper.method_36052(CRATE)).method_1014(4.0)).stream()
                .map(class_1542::method_6983).toList();
    }

    /** Breaking the crate drops both stores and removes it from the vendor index. */
    public static void breakDropsStores(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8107);
        class_3218 level = helper.method_35943();
        // Registers the crate in the vendor index first, so the test can show that breaking it
        // removes the entry.
        VendorsData.get(level.method_8503())
                .add(level, helper.method_36052(CRATE), AccountId.player(owner), true);
        crate.method_5447(0, new class_1799(class_1802.field_8407, 10));
        crate.method_5447(TradeCrateBlockEntity.RECEIVED_START, new class_1799(class_1802.field_8107, 20));

        // The false argument breaks the block without dropping it as an item; the counts below
        // expect only the stores' contents to be dropped.
        level.method_22352(helper.method_36052(CRATE), false);

        List<class_1799> dropped = itemsNear(helper);
        GameTestAsserts.assertValueEqual(helper, count(dropped, class_1802.field_8407), 10L, "the payment dropped");
        GameTestAsserts.assertValueEqual(helper, count(dropped, class_1802.field_8107), 20L,
                "the received items dropped");
        // The index is looked up by the crate's global position, which is built the same way the
        // entry was added.
        helper.method_46226(VendorsData.get(level.method_8503())
                .get(class_4208.method_19443(level.method_27983(), helper.method_36052(CRATE))) == null,
                "gone from the index");
        helper.method_36036();
    }

    /**
     * The visit, end to end: the villager is invited, walks to the crate and trades.
     */
    public static void villagerWalksAndTrades(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        TradeCrateBlockEntity crate = crate(helper, owner, class_1802.field_8107);
        // This villager has AI and its offer has 2 uses, so a full visit is 2 trades: 32 arrows,
        // and the owner goes from 10 to 8 emeralds' worth.
        class_1646 villager = villager(helper, true, buy(1, class_1802.field_8107, 16, 2));
        setBalance(owner, 10 * emerald());

        helper.method_46226(VillagerCustomers.invite(villager, crate),
                "invited to the crate");
        // A second invite while the first visit is still open must be refused.
        helper.method_49994(VillagerCustomers.invite(villager, crate),
                "one visit at a time");

        // Walking and trading take ticks, so the visit is checked in the helper's callback: the
        // villager is no longer a customer and both trades are done.
        helper.method_36018(() -> {
            helper.method_49994(VillagerCustomers
                            .isCustomer(villager.method_5667()), "the visit is over");
            GameTestAsserts.assertValueEqual(helper, count(crate.received(), class_1802.field_8107), 32L,
                    "two trades of arrows");
            GameTestAsserts.assertValueEqual(helper, balance(owner), 8 * emerald(), "paid for both");
        });
    }
}
