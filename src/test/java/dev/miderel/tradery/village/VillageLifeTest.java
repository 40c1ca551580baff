/*
 * Drives each village system from a prepared village. start() lays a small floor, places a bell at
 * the origin with the board beside it, joins alice with 1,000,000, spawns a farmer that meets at
 * the bell, and ticks 600 times so the census registers the village. Tests then act as a player
 * would: they open the board with a right-click, press its encoded buttons, send the donate
 * payload through the server's receive path, and move the world clock with clock() and ticks().
 * Results are read from the shared VillageState, player balances, villager wallets, block scans,
 * and the chat messages and payloads each player received.
 */
package dev.miderel.tradery.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.VendingTrades;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3765;
import net.minecraft.class_3852;
import net.minecraft.class_3965;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The council, rent, market days, raids, festivals, buildings, lamps, paving and deaths, as the
 * game reaches them: the board block and its buttons, the donate packet, the world tick and the world's clock.
 * Amounts are in minor units (2 decimals).
 */
class VillageLifeTest {
    static final EconomyService ECONOMY = EconomyService.INSTANCE;
    /**
     * The bell at the origin anchors the village; the board stands two blocks from it along x.
     */
    static final class_2338 BELL = new class_2338(0, 1, 0);
    static final class_2338 BOARD = new class_2338(2, 1, 0);

    @TempDir
    Path dir;
    Main host;
    MinecraftServer server;
    class_3218 level;
    class_3222 alice;
    /**
     * The setup's farmer, whose wallet, offers and death the tests use.
     */
    class_1646 farmer;
    /**
     * The village found at the bell once the census has run.
     */
    VillageState village;

    @BeforeEach
    void start() {
        host = Main.start(dir, true);
        server = host.server;
        level = server.method_30002();
        // A 3 by 3 floor around the bell; tests that need more flat ground call floor(8, ...)
        // later.
        floor(1, class_2246.field_10340);
        level.method_8652(BELL, class_2246.field_16332.method_9564(), 3);
        level.method_8652(BOARD, TraderyBlocks.VILLAGE_BOARD.get().method_9564(), 3);
        alice = join("Alice");
        farmer = farmer(3, 3);
        // 600 ticks let the census on the world tick find the bell and the farmer before the
        // village is looked up.
        ticks(600);
        village = Villages.near(level, BELL);
        assertTrue(village.census().known(), "the census on the world tick knows the village");
    }

    @AfterEach
    void stop() {
        // Each player's vending trade state is forgotten before the host stops; the loop walks a
        // copy of the player list.
        for (class_3222 player : List.copyOf(level.method_18456())) {
            VendingTrades.forget(player);
        }
        host.stop();
    }

    private class_3222 join(String name) {
        class_3222 player = host.join(name);
        // Each joined player stands beside the bell and starts with 1,000,000 minor units, i.e.
        // 10,000.00.
        player.method_5814(1.5, 1, 1.5);
        ECONOMY.setBalance(ECONOMY.account(player.method_5667()), 1_000_000, Reason.of(Reasons.ADMIN_SET, "test"));
        return player;
    }

    /** A level-2 farmer whose meeting point is the bell, spawned into the world. */
    private class_1646 farmer(int x, int z) {
        // Created and then added to the level. It gets a meeting point but no home or job-site
        // memory.
        class_1646 villager = class_1299.field_6077.method_5883(level);
        villager.method_5814(x + 0.5, 1, z + 0.5);
        villager.method_7195(villager.method_7231().method_16921(class_3852.field_17056).method_16920(2));
        villager.method_18868().method_18878(class_4140.field_18440, class_4208.method_19443(level.method_27983(), BELL));
        level.method_8649(villager);
        return villager;
    }

    /** Three layers of ground up to y 0 within {@code radius} of the bell. */
    private void floor(int radius, class_2248 block) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Fixed layers at y -2 and -1 with the given block on top at y 0; a radius of 8
                // covers 17 by 17 columns.
                for (int y = -2; y <= 0; y++) {
                    level.method_8652(new class_2338(x, y, z), (y < 0 ? class_2246.field_10340 : block).method_9564(), 3);
                }
            }
        }
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) {
            host.tick();
        }
    }

    /** Sets the world's clock to {@code dayTime} of day {@code day}, as /time set does. */
    private void clock(long day, long dayTime) {
        // 24000 ticks per day, so clock(7, 0) sets the time to 168000.
        level.method_29199(day * 24_000L + dayTime);
    }

    private long today() {
        return VillagerPurchases.today(server);
    }

    private VillageBoardMenu board(class_3222 player) {
        // Uses the board block as a main-hand right-click on its top face, then requires that the
        // board menu opened.
        level.method_8320(BOARD).method_26204().method_9534(level.method_8320(BOARD), level, BOARD, player,
                class_1268.field_5808, new class_3965(class_243.method_24953(BOARD), class_2350.field_11036, BOARD, false));
        return assertInstanceOf(VillageBoardMenu.class, player.field_7512);
    }

    private static boolean click(class_3222 player, VillageBoardMenu menu, int action, int index) {
        // The action and index are encoded into one button id; the return says whether the menu
        // accepted it.
        return menu.method_7604(player, VillageBoardMenu.buttonId(action, index));
    }

    private static void donate(class_3222 player, VillageBoardMenu menu, long amount) {
        // Serializes the payload with the open menu's sync id and the amount, then feeds it to the
        // server handler as if the client had sent it.
        class_2540 buf = new class_2540(Unpooled.buffer());
        new TraderyPayloads.VillageDonatePayload(menu.field_7763, amount).write(buf);
        ServerPlayNetworking.receive(player, TraderyPayloads.VillageDonatePayload.TYPE, buf);
    }

    private static long balance(class_3222 player) {
        return ECONOMY.account(player.method_5667()).balance(ECONOMY.defaultCurrency());
    }

    private static boolean told(class_3222 player, String text) {
        // Matches by substring across every message the player received; count() uses the same
        // match.
        return player.messages.stream().anyMatch(message -> message.getString().contains(text));
    }

    private static long count(class_3222 player, String text) {
        return player.messages.stream().filter(message -> message.getString().contains(text)).count();
    }

    private int blocks(int radius, class_2248 block) {
        int found = 0;
        // Scans y -1 to 8 over the square of the given radius around the origin.
        for (class_2338 pos : class_2338.method_10094(-radius, -1, -radius, radius, 8, radius)) {
            if (level.method_8320(pos).method_27852(block)) found++;
        }
        return found;
    }

    @Test
    void theBiggestContributorBecomesPatronAndSpecializesTheVillageAfterTheCooldown() {
        class_3222 bob = join("Bob");
        VillageBoardMenu aliceMenu = board(alice);
        VillageBoardMenu bobMenu = board(bob);
        // The minimum donation is 10,000 minor units, 100.00.
        long min = VillageCouncil.minContribution();
        assertEquals(10_000, min);

        // Donations add up: min - 1 gives no patron, and one more reaches exactly min.
        donate(alice, aliceMenu, min - 1);
        assertTrue(village.patron().isEmpty(), "below the minimum there is no patron");
        donate(alice, aliceMenu, 1);
        assertEquals(alice.method_5667(), village.patron().orElseThrow());
        assertTrue(told(alice, "You are now the patron"));
        assertEquals(1_000_000 - min, balance(alice));

        int farming = VillageSpecialization.FARMING.ordinal();
        // The click is accepted but changes nothing, since a Hamlet cannot specialize.
        assertTrue(click(alice, aliceMenu, VillageBoardMenu.SPECIALIZE, farming));
        assertTrue(village.specialization().isEmpty(), "a Hamlet can't specialize");

        // Bob's equal total of min does not displace alice; only a larger total does.
        donate(bob, bobMenu, min);
        assertEquals(alice.method_5667(), village.patron().orElseThrow(), "a tie keeps the patron");
        // Bob's total becomes 510,000, above alice's 10,000, and the gifts lift the village to
        // level 3.
        donate(bob, bobMenu, 500_000);
        assertEquals(bob.method_5667(), village.patron().orElseThrow(), "the biggest contributor");
        assertTrue(told(alice, "Bob gave more"));
        assertEquals(3, Villages.level(village), "the gifts raised the village to a Town");
        assertTrue(bobMenu.data().council().viewerIsPatron());

        click(alice, aliceMenu, VillageBoardMenu.SPECIALIZE, farming);
        assertTrue(village.specialization().isEmpty(), "only the patron picks");
        assertTrue(click(bob, bobMenu, VillageBoardMenu.SPECIALIZE, farming));
        assertEquals(VillageSpecialization.FARMING, village.specialization().orElseThrow());
        // The village's chosen specialization, farming, gets a factor of 1.15.
        assertEquals(1.15, VillageCouncil.factor(village, VillageSpecialization.FARMING), 1e-9);
        // Index 7 matches no specialization, so the click is refused.
        assertFalse(click(bob, bobMenu, VillageBoardMenu.SPECIALIZE, 7), "no such specialization");

        int crafts = VillageSpecialization.CRAFTS.ordinal();
        // A change before the cooldown ends is ignored.
        click(bob, bobMenu, VillageBoardMenu.SPECIALIZE, crafts);
        assertEquals(VillageSpecialization.FARMING, village.specialization().orElseThrow(), "the cooldown holds");
        // Midnight of day 7, then 20 ticks so the world tick sees the new day.
        clock(7, 0);
        ticks(20);
        assertTrue(click(bob, bobMenu, VillageBoardMenu.SPECIALIZE, crafts));
        assertEquals(VillageSpecialization.CRAFTS, village.specialization().orElseThrow(), "changed after 7 days");
        // Bob was sent a board sync payload.
        assertTrue(ServerPlayNetworking.sent(bob).stream()
                .anyMatch(sent -> sent.id().equals(TraderyPayloads.VillageBoardSyncPayload.TYPE)));
    }

    @Test
    void thePatronGetsItsShareOfTheWindowTradeTax() {
        class_3222 bob = join("Bob");
        // Alice becomes patron with the minimum gift.
        donate(alice, board(alice), VillageCouncil.minContribution());
        // The offer asks ten emeralds and no second item, so its coin price is 10 * emeraldValue.
        long emeralds = 10L * VillagerTrading.emeraldValue();
        farmer.method_8264().add(new class_1914(new class_1799(class_1802.field_8687, 10), class_1799.field_8037,
                new class_1799(class_1802.field_8536), 0, 12, 1, 0.05F));
        long treasury = village.treasury();
        long patronBalance = balance(alice);

        VillagerTrading.open(bob, farmer);
        VillagerTradeMenu menu = assertInstanceOf(VillagerTradeMenu.class, bob.field_7512);
        // Bob trades once with the button flag off.
        assertTrue(menu.method_7604(bob, VillagerTradeMenu.buttonId(0, false)));
        assertEquals(1_000_000 - emeralds, balance(bob));
        // The tax comes from the price, and the patron's share from the tax: e.g. a 10 percent tax
        // on 1000 is 100, and a 20 percent share gives alice 20 and the treasury 80.
        long tax = Money.percentOf(emeralds, Villages.config().tradeTaxPercent());
        long share = Money.percentOf(tax, Villages.config().council().patronTaxSharePercent());
        assertTrue(share > 0);
        assertEquals(patronBalance + share, balance(alice), "the patron's share of the tax");
        assertEquals(treasury + tax - share, village.treasury(), "the rest of the tax");
    }

    @Test
    void aPlayerRentsTheTradingPlaceForDaysIntoTheTreasury() {
        VillageBoardMenu menu = board(alice);
        long treasury = village.treasury();
        // Seven days at a Hamlet's 500 per day, 3500.
        long rent = 7 * 500;
        assertEquals(500, VillageCommerce.rentPerDay(village), "a Hamlet's rent");
        // Rent accepts index 0 only.
        assertFalse(click(alice, menu, VillageBoardMenu.RENT, 1), "rent takes no index");

        assertTrue(click(alice, menu, VillageBoardMenu.RENT, 0));
        assertEquals(1_000_000 - rent, balance(alice));
        assertEquals(treasury + rent, village.treasury());
        // The licence runs to today + 7, and the renter's radius factor becomes 1.5.
        assertEquals(today() + 7, VillageCommerce.licenceUntil(server, village, alice.method_5667()).orElseThrow());
        assertEquals(1.5, VillageCommerce.radiusFactor(server, village, alice.method_5667()), 1e-9);
        assertEquals(today() + 7, menu.data().market().licenceUntil(), "the board shows the licence");

        // A second rent while all seven days remain is refused and costs nothing.
        click(alice, menu, VillageBoardMenu.RENT, 0);
        assertEquals(1_000_000 - rent, balance(alice), "a full period left: refused, nothing charged");

        // On day 6 the licence ends on day 7. Renting again adds 7 days to that end, giving day
        // 14, which is today() + 8.
        clock(6, 0);
        ticks(20);
        assertTrue(click(alice, menu, VillageBoardMenu.RENT, 0));
        assertEquals(today() + 8, VillageCommerce.licenceUntil(server, village, alice.method_5667()).orElseThrow(),
                "extended from the licence's end");

        class_3222 poor = join("Poor");
        // 100 is below the 3500 rent: the click charges nothing and grants no licence.
        ECONOMY.setBalance(ECONOMY.account(poor.method_5667()), 100, Reason.of(Reasons.ADMIN_SET, "test"));
        click(poor, board(poor), VillageBoardMenu.RENT, 0);
        assertEquals(100, balance(poor));
        assertTrue(VillageCommerce.licenceUntil(server, village, poor.method_5667()).isEmpty());
    }

    @Test
    void marketDayIsAnnouncedInChatOnceOnTheDay() {
        long marketDay = VillageCommerce.nextMarketDay(server, village);
        assertTrue(marketDay > today() && marketDay <= today() + 7, "a Hamlet's market comes within 7 days");
        // A full announcement check before the market day sends no message.
        ticks(VillageCommerce.ANNOUNCE_CHECK_TICKS);
        assertFalse(told(alice, "Market day"));

        // At 1000 ticks into the market day, 80 ticks bring one announcement and no second.
        clock(marketDay, 1000);
        ticks(80);
        assertEquals(1, count(alice, "Market day in"), "told once");
        // On the market day alice's visit factor is 3.0.
        assertEquals(3.0, VillageCommerce.visitFactor(server, village, alice.method_5667()), 1e-9);
        clock(marketDay + 1, 1000);
        // Once the day is past, the next market day falls seven days after this one.
        assertEquals(marketDay + 7, VillageCommerce.nextMarketDay(server, village), "the next one an interval later");
    }

    @Test
    void aLostRaidCostsAndAWonRaidOpensRestorationOrders() {
        // Prosperity is 1000 and the treasury 100,000 before the raid.
        Villages.set(server, village, 1000, 100_000);
        long wallet = VillagerPurchases.wallet(farmer, today());
        assertTrue(wallet > 0);
        // A raid is started on alice, and one raid check marks it active for the village.
        class_3765 raid = level.method_19495().method_16540(alice);
        ticks(VillageRaids.CHECK_TICKS);
        assertTrue(village.events().raidActive());

        // A lost raid cuts prosperity to 700, halves the treasury to 50,000 and takes half the
        // farmer's wallet rounded down, so a wallet of 101 keeps 51.
        raid.setOutcome(false);
        ticks(VillageRaids.CHECK_TICKS);
        assertFalse(village.events().raidActive());
        assertEquals(700, village.prosperity(), 1e-9);
        assertEquals(50_000, village.treasury());
        assertEquals(wallet - wallet / 2, VillagerPurchases.wallet(farmer, today()));
        assertTrue(told(alice, "lost the raid"));
        // Ticks after the ending change nothing: the loss is counted once.
        ticks(40);
        assertEquals(50_000, village.treasury(), "an ending counts once");

        // The first raid is ended and a new one started; the raid found at the bell is then marked
        // won.
        raid.method_20018();
        level.method_19495().method_16540(alice);
        ticks(VillageRaids.CHECK_TICKS);
        level.method_19502(BELL).setOutcome(true);
        ticks(VillageRaids.CHECK_TICKS);
        // A win adds 100 prosperity, 700 to 800, and the board then lists the restoration orders
        // in the order asserted.
        assertEquals(800, village.prosperity(), 1e-9);
        assertTrue(told(alice, "won the raid"));
        assertTrue(Villages.restorationDue(server, village));
        List<class_1792> asked = board(alice).data().orders().stream()
                .filter(VillageBoardMenu.OrderView::restoration).map(order -> order.item().method_7909()).toList();
        assertEquals(List.of(class_1802.field_8118, class_1802.field_8280, class_1802.field_20412, class_1802.field_8810),
                asked, "planks, glass, cobblestone and torches for the restoration");
    }

    @Test
    void aFestivalStartsOnAMarketDayEveningWithItsWalletBonus() {
        long marketDay = VillageCommerce.nextMarketDay(server, village);
        // Noon (6000) on the market day, with prosperity 1500 and an empty treasury.
        clock(marketDay, 6000);
        Villages.set(server, village, 1500, 0);
        long wallet = VillagerPurchases.wallet(farmer, today());
        ticks(VillageFestivals.CHECK_TICKS);
        assertFalse(village.festivalDay() == today(), "not at noon");

        // At 9000 on the same day the festival begins.
        clock(marketDay, 9000);
        ticks(VillageFestivals.CHECK_TICKS);
        assertEquals(today(), village.festivalDay());
        // The bonus is the farmer's daily wage times the configured number of days, added to its
        // wallet.
        long bonus = VillagerPurchases.dailyWage(farmer) * Villages.config().festival().walletBonusDays();
        assertTrue(bonus > 0);
        assertEquals(wallet + bonus, VillagerPurchases.wallet(farmer, today()));
        // Prosperity rises by 25, from 1500 to 1525, and alice gets a chat line and a title
        // payload.
        assertEquals(1525, village.prosperity(), 1e-9);
        assertTrue(told(alice, "Festival in"));
        assertTrue(ServerPlayNetworking.sent(alice).stream()
                .anyMatch(sent -> sent.id().equals(TraderyPayloads.VillageTitlePayload.TYPE)));

        // A further check on the same day adds neither bonus nor message.
        ticks(VillageFestivals.CHECK_TICKS);
        assertEquals(wallet + bonus, VillagerPurchases.wallet(farmer, today()), "once a day");
        assertEquals(1, count(alice, "Festival in"));
    }

    @Test
    void aVillageWithSavingsBuildsItsNextBuildingOnceADay() {
        // At prosperity 400 the next building is the well.
        Villages.set(server, village, 400, 0);
        VillageBuildings.Building well = VillageBuildings.next(village);
        assertEquals("tradery:well", well.id().toString());
        long cost = VillageBuildings.costMinor(well);
        // One minor unit short of its cost, so nothing is built.
        Villages.setSavings(server, village, cost - 1);
        ticks(VillageBuildings.CHECK_TICKS);
        assertTrue(village.buildings().isEmpty(), "not enough saved");

        Villages.setSavings(server, village, cost);
        // There are enough savings, but the 3 by 3 floor has no room for the well, and the failed
        // try uses up today's attempt.
        ticks(VillageBuildings.CHECK_TICKS);
        assertTrue(village.buildings().isEmpty(), "no flat ground: today's try is spent");
        // Laying more ground on the same day does not bring a second try.
        floor(8, class_2246.field_10340);
        ticks(VillageBuildings.CHECK_TICKS);
        assertTrue(village.buildings().isEmpty(), "one try a day");

        // On day 1 the try succeeds and is paid from savings: one water block and one sign appear
        // inside the scan, and the bell still stands.
        clock(1, 0);
        ticks(VillageBuildings.CHECK_TICKS);
        assertEquals(java.util.Set.of("tradery:well"), village.buildings());
        assertTrue(village.savings() < cost, "paid from the savings");
        assertEquals(1, blocks(8, class_2246.field_10382), "the well's water");
        assertEquals(1, blocks(8, class_2246.field_10121), "and its sign, for the village's name");
        assertTrue(told(alice, "built"));
        assertTrue(level.method_8320(BELL).method_27852(class_2246.field_16332), "the bell stays");
    }

    @Test
    void lampsAndPavingAreKeptUpForVillagesWithThoseProjects() {
        floor(8, class_2246.field_10340);
        // A path street at z = 4 across the floor.
        street(4);
        VillageBoardMenu menu = board(alice);
        // Project ids in the board's order; indexOf gives each project's button index.
        List<String> projects = menu.data().projects().stream().map(p -> p.id().toString()).toList();
        assertTrue(click(alice, menu, VillageBoardMenu.FUND, projects.indexOf("tradery:street_lamps")));
        assertTrue(blocks(8, class_2246.field_16541) > 0, "the project lights the street");
        ticks(VillageBoard.FUND_TICKS);
        assertTrue(click(alice, menu, VillageBoardMenu.FUND, projects.indexOf("tradery:paved_streets")));
        assertEquals(0, openPaths(), "the streets are paved");
        assertEquals(2, village.projects().size());
        // Ticks up to the next multiple of 1200 in game time; the lantern count taken then is the
        // baseline.
        ticks(1200 - (int) (level.method_8510() % 1200));
        int lanterns = blocks(8, class_2246.field_16541);
        // A block light below 10 at the new street's spot shows there is no lantern near it yet.
        assertTrue(level.method_8314(class_1944.field_9282, new class_2338(0, 1, -6)) < 10, "a dark new street");

        // A second street at z = -6 is laid after both projects were funded. On day 1, 1200 ticks
        // later, there are more lanterns, the light there is at least 10, and no open path is
        // left.
        street(-6);
        clock(1, 0);
        ticks(1200);
        assertTrue(blocks(8, class_2246.field_16541) > lanterns);
        assertTrue(level.method_8314(class_1944.field_9282, new class_2338(0, 1, -6)) >= 10, "lit the next day");
        assertEquals(0, openPaths(), "and paved");
    }

    /** Dirt paths under the open sky: paving takes column tops, so a path under a hanging lantern stays. */
    private int openPaths() {
        int found = 0;
        for (class_2338 pos : class_2338.method_10094(-8, 0, -8, 8, 0, 8)) {
            // A path counts only where the column's top is 1, so nothing stands above it at y 0; a
            // path under a lantern is not counted.
            if (level.method_8320(pos).method_27852(class_2246.field_10194)
                    && level.method_8624(net.minecraft.class_2902.class_2903.field_13203, pos.method_10263(), pos.method_10260()) == 1) {
                found++;
            }
        }
        return found;
    }

    /** A dirt path street across the floor at z. */
    private void street(int z) {
        for (int x = -4; x <= 4; x++) {
            level.method_8652(new class_2338(x, 0, z), class_2246.field_10194.method_9564(), 3);
        }
    }

    @Test
    void aVillagerKilledByAPlayerCostsMoreProsperityThanOneThatDies() {
        Villages.set(server, village, 1000, 0);
        // A death with no attacker costs 10 of 1000 prosperity, leaving 990.
        farmer(2, 3).method_6078(new class_1282(null));
        assertEquals(990, village.prosperity(), 1e-9);
        // A death by alice's hand costs 3 percent of what is left: 990 * 0.97 = 960.3.
        farmer.method_6078(new class_1282(alice));
        assertEquals(990 * 0.97, village.prosperity(), 1e-9);
        assertFalse(farmer.method_5805(), "the body is gone");
    }
}
