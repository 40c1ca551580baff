/*
 * Three game tests check a village's income split, building from savings and market-day festivals,
 * and ALL registers each under a name. Each test lays a small floor, may place a block at BELL or
 * spawn a villager, then calls Villages, VillageBuildings and VillageFestivals directly and checks
 * the results through the helper. State is forced with Villages.set, setSavings, setEvents and
 * backdate instead of waiting for game time, so prosperity, funds and the current day stay under
 * the test's control. Each test ends by discarding what it spawned and finishing through the
 * helper.
 */
package dev.miderel.tradery.gametest;

import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.village.VillageBuildings;
import dev.miderel.tradery.village.VillageFestivals;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillagerPurchases;
import dev.miderel.tradery.village.Villages;

import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2625;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_4516;
import net.minecraft.server.MinecraftServer;

/** The income split, building from savings and market-day festivals, in a real world. */
public final class VillageBuildingGameTests {

    /**
     * Relative test position. Every use converts it with helper.method_36052 before it reaches
     * world-level code, so village lookup, the farmer's remembered position and the placed block
     * all agree on one absolute spot.
     */
    private static final class_2338 BELL = new class_2338(2, 1, 4);
    private static final class_2960 WELL = new class_2960("tradery", "well");

    /**
     * Each Entry pairs a test name with its method. Adding a test means writing the method and
     * adding an Entry here.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("buildings_savings_from_income", VillageBuildingGameTests::savingsFromIncome),
            new TraderyGameTests.Entry("buildings_built_from_savings", VillageBuildingGameTests::builtFromSavings),
            new TraderyGameTests.Entry("festival_on_market_day", VillageBuildingGameTests::festivalOnMarketDay));

    private VillageBuildingGameTests() {
    }

    private static MinecraftServer server(class_4516 helper) {
        return helper.method_35943().method_8503();
    }

    /**
     * The village is looked up by server, the test level's dimension and the absolute bell
     * position, so each call in one test must use the same bell to get the same VillageState.
     */
    private static VillageState village(class_4516 helper, class_2338 bell) {
        return Villages.at(server(helper), helper.method_35943().method_27983(), helper.method_36052(bell));
    }

    /**
     * Fills 5 by 5 columns from y -2 to 0, 75 positions in all, so anything placed or spawned at y
     * 1 stands on solid ground inside the test area.
     */
    private static void floor(class_4516 helper) {
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                for (int y = -2; y <= 0; y++) {
                    helper.method_35984(new class_2338(x, y, z), class_2246.field_10340);
                }
            }
        }
    }

    /**
     * Only barrier blocks (the structure's roof) are removed; other blocks above the floor stay as they are.
     */
    private static void openRoof(class_4516 helper) {
        // Scans y 2 to 31 over the same 5 by 5 footprint that floor uses.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                for (int y = 2; y < 32; y++) {
                    if (helper.method_35980(new class_2338(x, y, z)).method_27852(class_2246.field_10499)) {
                        helper.method_35984(new class_2338(x, y, z), class_2246.field_10124);
                    }
                }
            }
        }
    }

    /**
     * The villager gets profession field_17056 and the value 2 on its data, plus a remembered
     * global position at the bell in the test's dimension. The census counts it toward that
     * village, as the population check after census shows.
     */
    private static class_1646 farmer(class_4516 helper, class_2338 at, class_2338 bell) {
        class_1646 villager = helper.method_36009(class_1299.field_6077, at);
        villager.method_7195(villager.method_7231()
                .method_16921(class_3852.field_17056).method_16920(2));
        villager.method_18868().method_18878(class_4140.field_18440,
                class_4208.method_19443(helper.method_35943().method_27983(), helper.method_36052(bell)));
        return villager;
    }

    /**
     * The mock player is moved to the absolute form of the given relative position.
     */
    private static class_3222 player(class_4516 helper, class_2338 at) {
        class_3222 player = MockPlayers.create(helper);
        class_243 pos = class_243.method_24955(helper.method_36052(at));
        player.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        return player;
    }

    private static VillagesConfig config() {
        return TraderyConfig.server().villages();
    }

    private static long today(class_4516 helper) {
        return VillagerPurchases.today(server(helper));
    }

    /**
     * Thresholds are indexed from zero, so level n reads entry n - 1, and level(2) returns
     * thresholds[1]. A level beyond the list size throws, which is why the festival test first
     * checks minLevel against the list size.
     */
    private static double level(int level) {
        return config().levels().thresholds().get(level - 1);
    }

    // ---- Hamlets save nothing; Villages set money aside ---------------------------------------

    public static void savingsFromIncome(class_4516 helper) {
        MinecraftServer server = server(helper);
        floor(helper);

        class_1646 villager = farmer(helper, new class_2338(3, 1, 3), BELL);
        // The census must run before the village is read, or population would not include the
        // farmer.
        Villages.census(helper.method_35943());
        VillageState village = village(helper, BELL);
        helper.method_46226(village.census().population() == 1, "one villager counted");

        // A Hamlet builds nothing: there is nothing to build.
        helper.method_46226(VillageBuildings.next(village) == null, "a Hamlet has nothing to build");

        // Zero prosperity keeps the village at Hamlet size for the first split.
        Villages.set(server, village, 0.0, 0L);
        long income = Villages.dailyIncome(village);
        helper.method_46226(income > 0L, "the villager earns");
        // At Hamlet size everything goes into the treasury.
        Villages.backdate(server, village, 2);
        Villages.touch(server, village);
        GameTestAsserts.assertValueEqual(helper, village.savings(), 0L, "nothing saved by a Hamlet");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), Math.min(Villages.treasuryCap(village), 2 * income),
                "all of it in the treasury");

        // As a Village, a share goes into the building fund.
        Villages.set(server, village, level(2) * 2, 0L);
        VillageBuildings.Building next = VillageBuildings.next(village);
        helper.method_46226(next != null && next.id().equals(WELL), "a Village saves for the well");
        // Income is read again because it may differ at the new level.
        income = Villages.dailyIncome(village);
        Villages.backdate(server, village, 4);
        Villages.touch(server, village);
        // The cast truncates. With income 100 and share 0.25, four days give (long) 100.0 = 100
        // saved, and the remaining 300 goes to the treasury, capped. The assertion expects exactly
        // this truncated amount.
        long saved = (long) (4 * income * config().buildings().savingsShare());
        GameTestAsserts.assertValueEqual(helper, village.savings(), saved, "the share put aside");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), Math.min(Villages.treasuryCap(village), 4 * income - saved),
                "the rest in the treasury");

        villager.method_31472();
        helper.method_36036();
    }

    // ---- A full fund buys the well: money debited, block placed, sign written -----------------

    public static void builtFromSavings(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        // Barrier blocks (the structure's roof) that would intrude above the test floor are cleared
        // so the well has room to be placed.
        openRoof(helper);
        // This block at BELL is checked again after building, to show the well did not replace it.
        helper.method_35984(BELL, class_2246.field_16332);
        VillageState village = village(helper, BELL);
        // Prosperity sits exactly at the level 2 threshold, the lowest value that still counts as
        // that level.
        Villages.set(server, village, level(2), 0L);
        class_3222 player = player(helper, new class_2338(4, 1, 4));
        // The box runs from the relative origin to (4, 8, 4), a 5 by 9 by 5 region. It is passed
        // to tryBuild and scanned afterwards.
        class_3341 area = class_3341.method_34390(helper.method_36052(class_2338.field_10980),
                helper.method_36052(new class_2338(4, 8, 4)));

        VillageBuildings.Building well = VillageBuildings.get(WELL).orElseThrow();
        long cost = VillageBuildings.costMinor(well);

        // Not enough money: nothing happens and nothing is spent.
        Villages.setSavings(server, village, cost - 1);
        helper.method_46226(VillageBuildings.tryBuild(level, village, 4, area) == null, "not enough in the fund");
        GameTestAsserts.assertValueEqual(helper, village.savings(), cost - 1, "the fund is untouched");

        // Enough money: the well rises in the square.
        Villages.setSavings(server, village, cost + 1);
        VillageBuildings.Building built = VillageBuildings.tryBuild(level, village, 4, area);
        helper.method_46226(built != null && built.id().equals(WELL), "the well is built");
        GameTestAsserts.assertValueEqual(helper, village.savings(), 1L, "paid from the fund");
        helper.method_46226(village.buildings().contains(WELL.toString()), "the village has it");

        // Count the well's water and banners, and read its sign.
        int water = 0;
        int banners = 0;
        String signLine = null;
        // Visits every block position inside the area's bounds.
        for (class_2338 pos : class_2338.method_10094(area.method_35415(), area.method_35416(), area.method_35417(),
                area.method_35418(), area.method_35419(), area.method_35420())) {
            if (level.method_8320(pos).method_27852(class_2246.field_10382)) water++;
            if (level.method_8320(pos).method_27852(class_2246.field_10406)) banners++;
            if (level.method_8321(pos) instanceof class_2625 sign) {
                // Reads the first entry of the sign's text lines as a plain string.
                signLine = sign.method_49853().method_49877(false)[0].getString();
                helper.method_46226(sign.method_49855(), "the sign can't be edited");
            }
        }
        GameTestAsserts.assertValueEqual(helper, water, 1, "the well's water");
        GameTestAsserts.assertValueEqual(helper, banners, 1, "the banner on top");
        String name = Villages.displayName(village).getString();
        // The sign's first line may hold only the start of the name.
        helper.method_46226(signLine != null && !signLine.isEmpty() && name.startsWith(signLine),
                "the sign says the village's name: " + signLine);

        helper.method_46226(level.method_8320(helper.method_36052(BELL)).method_27852(class_2246.field_16332), "the bell stays");

        // One building per day: a full fund does not raise two.
        Villages.setSavings(server, village, cost * 10);
        helper.method_46226(VillageBuildings.tryBuild(level, village, 4, area) == null, "one building a day, and the next needs a Town");

        // No further building at Village level: the next one requires a Town.
        helper.method_46226(VillageBuildings.next(village) == null, "nothing more to build at this level");
        // Raising prosperity to the level 3 threshold makes a level 3 building the next goal.
        Villages.set(server, village, level(3), 0L);
        helper.method_46226(VillageBuildings.next(village) != null && VillageBuildings.next(village).level() == 3,
                "a Town saves for the next one");

        player.method_31472();
        helper.method_36036();
    }

    // ---- Market days call to festivities: once, with wages in the wallet -----------------------

    public static void festivalOnMarketDay(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        helper.method_35984(BELL, class_2246.field_16332);
        class_1646 villager = farmer(helper, new class_2338(2, 1, 2), BELL);
        Villages.census(level);
        VillageState village = village(helper, BELL);
        // The same day value is used for the market day, for due, for start and for wallet reads,
        // so all of them refer to one day.
        long today = today(helper);
        VillageState.Events events = village.events();
        // The Events record is rebuilt with only its third component set to today and every other
        // component copied, making today the market day.
        Villages.setEvents(server, village, new VillageState.Events(
                events.ordersDay(), events.nextOrderId(), today, events.caravanDay(), events.restorationUntil(), events.raidActive()));

        int minLevel = config().festival().minLevel();
        // Guards the later level(minLevel) call against indexing past the threshold list.
        helper.method_46226(minLevel <= config().levels().thresholds().size(),
                "festivals are possible with this config");

        // Before the threshold is ever reached, there are no festivities.
        Villages.set(server, village, 0.0, 0L);
        // 9500L is the time the test treats as dusk and 6000L as noon.
        helper.method_49994(VillageFestivals.due(server, village, 9500L, today), "no festival in a Hamlet");

        Villages.set(server, village, level(minLevel), 0L);
        // At the minimum level, only at dusk on a market day.
        helper.method_46226(VillageFestivals.due(server, village, 9500L, today), "due at dusk on a market day");
        helper.method_49994(VillageFestivals.due(server, village, 6000L, today), "not at noon");
        // Not a market day: no festival.
        Villages.setEvents(server, village, new VillageState.Events(
                events.ordersDay(), events.nextOrderId(), today + 1, events.caravanDay(), events.restorationUntil(), events.raidActive()));
        helper.method_49994(VillageFestivals.due(server, village, 9500L, today), "no market today: no festival");
        Villages.setEvents(server, village, new VillageState.Events(
                events.ordersDay(), events.nextOrderId(), today, events.caravanDay(), events.restorationUntil(), events.raidActive()));

        // The festival itself: prosperity, and wages in every villager's wallet.
        long wallet = VillagerPurchases.wallet(villager, today);
        long wage = VillagerPurchases.dailyWage(villager);
        double prosperity = village.prosperity();
        // Starting records today as festivalDay, which is what makes due return false for the rest
        // of the day.
        VillageFestivals.start(level, village, today);
        GameTestAsserts.assertValueEqual(helper, village.festivalDay(), today, "held today");
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.wallet(villager, today), wallet + wage * config().festival().walletBonusDays(),
                "a day of wages on top");
        helper.method_46226(village.prosperity() > prosperity, "prosperity gained");

        // Once a day only.
        helper.method_49994(VillageFestivals.due(server, village, 9500L, today), "once a day");

        // The spawned villager is discarded before the test finishes, so it does not outlive the
        // test.
        villager.method_31472();
        helper.method_36036();
    }
}
