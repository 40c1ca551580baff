/*
 * Six GameTests, all built around one bell position in the test structure, check the village
 * features: the census, levels and decay, the treasury, the trade tax and level-scaled wages. The
 * shared helpers lay a floor and spawn villagers whose memory points at that bell. They also
 * resolve the VillageState at the bell's absolute position and convert major currency amounts into
 * minor units. Most tests first call Villages.set with zero prosperity and a zero treasury so that
 * earlier tests leave no trace. To simulate elapsed days they call Villages.backdate and then
 * Villages.touch, because touch is what applies the days.
 */
package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillagerLedger;
import dev.miderel.tradery.village.VillagerPurchases;
import dev.miderel.tradery.village.VillagerTrading;
import dev.miderel.tradery.village.Villages;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_4516;
import net.minecraft.server.MinecraftServer;

/**
 * GameTests for villages: the census, levels and how prosperity decays, the
 * treasury's income and its cap, the trade tax and what it does to prosperity,
 * the wage that follows the village's level, and villages found by their bell.
 */
public final class VillageGameTests {

    /** The village bell, relative to the test structure; the test villagers
     *  use it as their meeting point. */
    private static final class_2338 BELL = new class_2338(0, 1, 0);

    /**
     * Each entry pairs a test name with the static method that runs it, in the order listed here.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("village_census_counts_villagers", VillageGameTests::censusCountsVillagers),
            new TraderyGameTests.Entry("village_levels_and_decay", VillageGameTests::levelsAndDecay),
            new TraderyGameTests.Entry("village_treasury_income_and_cap", VillageGameTests::treasuryIncomeAndCap),
            new TraderyGameTests.Entry("village_trade_tax_and_prosperity", VillageGameTests::tradeTaxAndProsperity),
            new TraderyGameTests.Entry("village_level_raises_wages", VillageGameTests::levelRaisesWages),
            new TraderyGameTests.Entry("village_found_by_bell", VillageGameTests::foundByBell));

    private VillageGameTests() {}

    /**
     * The server is reached through the helper's level, so every test works on the same
     * server-wide village data.
     */
    private static MinecraftServer server(class_4516 helper) {
        return helper.method_35943().method_8503();
    }

    /**
     * Combines the level's dimension with the absolute bell position; both villager() and
     * village() use it, so spawned villagers and the looked-up village share one key.
     */
    private static class_4208 bell(class_4516 helper) {
        // The bell's absolute position in the test's level
        return class_4208.method_19443(helper.method_35943().method_27983(), helper.method_36052(BELL));
    }

    /** Spawn a villager, optionally employed as a level 2 farmer, whose
     *  meeting point is the test bell. */
    private static class_1646 villager(class_4516 helper, class_2338 at, boolean employed) {
        // A stone floor under the test area
        for (int x = 0; x < 5; x++) {
            // A 5 by 5 floor at y 0 covers the spawn points used by the tests (x 1 to 3, z 1 to
            // 2), and it is laid again on every spawn.
            for (int z = 0; z < 5; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
        class_1646 villager = helper.method_36009(class_1299.field_6077, at);
        // Employed villagers get the same profession at level 2; the census test counts them under
        // "minecraft:farmer".
        if (employed) {
            villager.method_7195(villager.method_7231()
                    .method_16921(class_3852.field_17056)
                    .method_16920(2));
        }
        // Puts the bell into the villager's memory, which is the position village() later
        // resolves; census treats these villagers as living in that village.
        villager.method_18868().method_18878(class_4140.field_18440, bell(helper));
        return villager;
    }

    private static VillageState village(class_4516 helper) {
        class_4208 bell = bell(helper);
        // Looks the village up by dimension and position, taken from the same position record that
        // villager() stores.
        return Villages.at(server(helper), bell.method_19442(), bell.method_19446());
    }

    /**
     * Scales by the default currency's decimals and rounds, so with 2 decimals 1.5 becomes 150 and
     * 0.125 becomes 13.
     */
    private static long minor(double major) {
        return Math.round(major * Math.pow(10, EconomyService.INSTANCE.defaultCurrency().decimals()));
    }

    private static VillagesConfig config() {
        return TraderyConfig.server().villages();
    }

    /**
     * Two of the three villagers are employed, so population 3, employed 2 and farmers 2 all come
     * from this setup; the type check expects the type most of the villagers have.
     */
    public static void censusCountsVillagers(class_4516 helper) {
        class_1646 a = villager(helper, new class_2338(1, 1, 1), true);
        class_1646 b = villager(helper, new class_2338(2, 1, 1), true);
        class_1646 c = villager(helper, new class_2338(3, 1, 1), false);
        // The census has to run on the level before the state is read, or the counts would not
        // include the new villagers.
        Villages.census(helper.method_35943());
        VillageState.Census census = village(helper).census();
        GameTestAsserts.assertValueEqual(helper, census.population(), 3, "population");
        GameTestAsserts.assertValueEqual(helper, census.employed(), 2, "employed");
        GameTestAsserts.assertValueEqual(helper, census.professions().get("minecraft:farmer"), 2, "farmers");
        GameTestAsserts.assertValueEqual(helper, census.type(), "minecraft:plains", "type of most villagers");
        a.method_31472();
        b.method_31472();
        c.method_31472();
        helper.method_36036();
    }

    /**
     * Reaching a threshold exactly counts: prosperity thresholds.get(1) gives level 2, so index i
     * leads to level i + 1, and the top level equals thresholds.size().
     */
    public static void levelsAndDecay(class_4516 helper) {
        MinecraftServer server = server(helper);
        VillageState village = village(helper);
        List<Double> thresholds = config().levels().thresholds();
        Villages.set(server, village, 0D, 0L);
        GameTestAsserts.assertValueEqual(helper, Villages.level(village), 1, "starts as a hamlet");
        Villages.set(server, village, thresholds.get(1), 0L);
        GameTestAsserts.assertValueEqual(helper, Villages.level(village), 2, "second threshold: level 2");
        Villages.set(server, village, thresholds.get(thresholds.size() - 1) + 1, 0L);
        GameTestAsserts.assertValueEqual(helper, Villages.level(village), thresholds.size(), "top level");
        GameTestAsserts.assertValueEqual(helper, Villages.nextThreshold(village), -1D, "nothing above the top");
        // Decay: a village loses prosperity over the days it goes untouched
        Villages.set(server, village, 1000D, 0L);
        // The village is marked as last touched two days ago, and touch then applies both days:
        // with a 0.05 daily decay, 1000 becomes 1000 × 0.95² = 902.5, checked within 1e-6.
        Villages.backdate(server, village, 2);
        Villages.touch(server, village);
        double expected = 1000D * Math.pow(1D - config().prosperityDecayPerDay(), 2);
        helper.method_46226(Math.abs(village.prosperity() - expected) < 1e-6,
                "two days of decay: " + village.prosperity() + " vs " + expected);
        helper.method_36036();
    }

    /**
     * Setting the treasury to 0L first makes its later value equal the accrued income alone.
     */
    public static void treasuryIncomeAndCap(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_1646 a = villager(helper, new class_2338(1, 1, 1), true);
        class_1646 b = villager(helper, new class_2338(2, 1, 1), true);
        class_1646 c = villager(helper, new class_2338(3, 1, 1), false);
        Villages.census(helper.method_35943());
        VillageState village = village(helper);
        Villages.set(server, village, 0D, 0L);
        // At level 1, income is villagers × treasuryPerVillager in minor units; with 3 villagers,
        // 0.5 each and 2 decimals it is minor(1.5) = 150.
        long daily = Villages.dailyIncome(village);
        // Three villagers, level 1 (a hamlet)
        GameTestAsserts.assertValueEqual(helper, daily, minor(3 * config().treasuryPerVillager().doubleValue()),
                "income: three villagers at level 1");
        // Days pass: the treasury fills…
        Villages.backdate(server, village, 2);
        Villages.touch(server, village);
        GameTestAsserts.assertValueEqual(helper, village.treasury(), daily * 2, "two days of income");
        // …until it hits its cap…
        Villages.backdate(server, village, 1000);
        Villages.touch(server, village);
        GameTestAsserts.assertValueEqual(helper, village.treasury(), Villages.treasuryCap(village), "capped");
        // …and the cap does not stop what is deposited directly, like the rent
        long cap = village.treasury();
        // Direct deposits skip the cap, so the treasury reaches cap + 500.
        Villages.addToTreasury(server, village, 500L);
        GameTestAsserts.assertValueEqual(helper, village.treasury(), cap + 500L, "rent and taxes go above the cap");
        // Withdrawals fail when the treasury holds less than asked
        helper.method_49994(Villages.takeFromTreasury(server, village, cap + 501L), "can't take more than there is");
        helper.method_46226(Villages.takeFromTreasury(server, village, 500L), "takes what's there");
        a.method_31472();
        b.method_31472();
        c.method_31472();
        helper.method_36036();
    }

    /**
     * The player starts with exactly the price and the wallet and treasury start at zero, so every
     * unit that moves shows up in the assertions.
     */
    public static void tradeTaxAndProsperity(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_1646 villager = villager(helper, new class_2338(2, 1, 2), true);
        class_1914 offer = new class_1914(new class_1799(class_1802.field_8687, 10), class_1799.field_8037,
                new class_1799(class_1802.field_8536), 0, 12, 1, 0.05F);
        // The offers are cleared first, so the single offer sits at index 0, which trade() is
        // called with.
        villager.method_8264().clear();
        villager.method_8264().add(offer);
        class_3222 player = MockPlayers.create(helper);
        // The player is placed one block from the villager before method_8259 hands the player to
        // the villager.
        class_243 at = class_243.method_24953(helper.method_36052(new class_2338(3, 1, 2)));
        player.method_5814(at.field_1352, at.field_1351, at.field_1350);
        villager.method_8259(player);
        // The price is 10 emerald values, matching the count of 10 on the offer's first stack.
        long price = 10L * VillagerTrading.emeraldValue();
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player.method_5667()), price,
                Reason.of(Reasons.ADMIN_SET, "test"));
        long today = VillagerPurchases.today(server);
        // The wallet is set to zero for today's day, so afterwards it holds only this trade's
        // share.
        VillagerLedger.get(server).setWallet(villager.method_5667(), 0L, today);
        VillageState village = village(helper);
        Villages.set(server, village, 0D, 0L);
        helper.method_46226(VillagerTrading.trade(player, villager, 0, false).success(), "bought");
        // The tax: a share of the price goes to the treasury. It is part
        // of what was paid, so the wallet holds the rest — and the player paid
        // the full price, tax included
        long tax = Money.percentOf(price, config().tradeTaxPercent());
        helper.method_46226(tax > 0L, "there is a tax");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), tax, "tax in the treasury");
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.wallet(villager, today), price - tax,
                "the rest in the wallet");
        GameTestAsserts.assertValueEqual(helper,
                EconomyService.INSTANCE.account(player.method_5667()).balance(EconomyService.INSTANCE.defaultCurrency()),
                0L, "the player paid the full price: the tax is part of it");
        helper.method_46226(village.prosperity() > 0D, "prosperity grew");
        villager.method_31472();
        helper.method_36036();
    }

    /**
     * Both wallets are read on the same day, one at level 1 and one at the top level, so only the
     * level's multiplier differs.
     */
    public static void levelRaisesWages(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_1646 villager = villager(helper, new class_2338(2, 1, 2), true);
        VillageState village = village(helper);
        long today = VillagerPurchases.today(server);
        Villages.set(server, village, 0D, 0L);
        // Forgetting the villager's ledger entry makes the next wallet call start again from the
        // village's current level; without it the second read could return the first wage.
        VillagerLedger.get(server).forget(villager.method_5667());
        long hamlet = VillagerPurchases.wallet(villager, today);
        List<Double> thresholds = config().levels().thresholds();
        // The exact last threshold is enough for the top level, as levelsAndDecay shows for
        // thresholds.get(1).
        Villages.set(server, village, thresholds.get(thresholds.size() - 1), 0L);
        VillagerLedger.get(server).forget(villager.method_5667());
        long city = VillagerPurchases.wallet(villager, today);
        // The top level's wage multiplier relative to the bottom level's
        double multiplier = config().levels().wageMultiplier().get(config().levels().wageMultiplier().size() - 1)
                / config().levels().wageMultiplier().get(0);
        helper.method_46226(hamlet > 0L, "a wage at all");
        helper.method_46226(Math.abs(city - hamlet * multiplier) <= 1D,
                "wage x" + multiplier + ": " + hamlet + " -> " + city);
        villager.method_31472();
        helper.method_36036();
    }

    public static void foundByBell(class_4516 helper) {
        class_3218 level = helper.method_35943();
        helper.method_35984(BELL, class_2246.field_16332);
        // The search starts three blocks from the bell on each horizontal axis, so it finds the
        // village from nearby, not at the bell itself.
        VillageState near = Villages.near(level, helper.method_36052(new class_2338(3, 1, 3)));
        // Checked before the dereferences below, since near() can return null.
        helper.method_46226(near != null, "a village next to the bell");
        GameTestAsserts.assertValueEqual(helper, near.bell(), helper.method_36052(BELL), "that bell's");
        // The key has to equal Villages.key for the same dimension and bell, so a village found by
        // its bell and one found through villagers are one record.
        GameTestAsserts.assertValueEqual(helper, near.key(), Villages.key(level.method_27983(), helper.method_36052(BELL)),
                "keyed like villagers' villages");
        helper.method_35984(BELL, class_2246.field_10124);
        helper.method_36036();
    }
}
