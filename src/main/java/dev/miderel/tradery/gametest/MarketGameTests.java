/*
 * Tests the market layer of villages. Three tests place a stall or changer template through the
 * pool element and processor list that MarketPools builds, then read back the vending blocks the
 * processor left, the village pools, or the stall jigsaws. The fourth tests the flood check
 * directly on a hand-built floor. place() clears the template's box, places the element without
 * rotation at the test origin, and collects vending block entities from that same box. Because of
 * this, repeated placements at one origin never mix. changersUseConfigPrices swaps the server
 * config for one case and restores it in a finally block.
 */
package dev.miderel.tradery.gametest;

import static dev.miderel.tradery.gametest.GameTestAsserts.assertValueEqual;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.market.MarketPools;
import dev.miderel.tradery.market.MarketStockProcessor;
import dev.miderel.tradery.market.MarketTables;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.AdminFlags;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingProtection;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3485;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3748;
import net.minecraft.class_3784;
import net.minecraft.class_3785;
import net.minecraft.class_4516;
import net.minecraft.class_5497;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * The market layer: its tables, the two stalls injected into every vanilla building list, and
 * {@code tradery:market_stock}, the processor that fills them.
 */
public final class MarketGameTests {
    /**
     * The vanilla house's entrance jigsaw is found by comparing this id's string form with the
     * jigsaw's "name" tag. The namespace that class_2960 gives a bare path is therefore part of
     * the match.
     */
    private static final class_2960 BUILDING_ENTRANCE = new class_2960("building_entrance");

    /** A plain desert house, for comparison: every market stall's entrance must match it. */
    private static final class_2960 VANILLA_HOUSE = new class_2960("village/desert/houses/desert_small_house_1");

    /**
     * Pairs each test name with its method. A test method that is not added here is not part of
     * this list.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("market_stalls_stock_offers", MarketGameTests::stallsStockOffers),
            new TraderyGameTests.Entry("market_changers_use_config_prices", MarketGameTests::changersUseConfigPrices),
            new TraderyGameTests.Entry("market_pools_get_stalls", MarketGameTests::poolsGetStalls),
            new TraderyGameTests.Entry("market_stall_skips_flooded_plot", MarketGameTests::stallSkipsFloodedPlot));

    private MarketGameTests() {}

    /**
     * Looks up the registered processor list under MarketPools.PROCESSORS. place() hands it to the
     * element, and poolsGetStalls checks that it holds MarketStockProcessor.INSTANCE.
     */
    private static class_6880<class_5497> processors(class_3218 level) {
        return level.method_30349().method_30530(class_7924.field_41247).method_40290(MarketPools.PROCESSORS);
    }

    /**
     * Places a market stall the way worldgen places the piece, with the market processor list,
     * after clearing its box.
     *
     * @return the vending blocks it left behind
     */
    private static List<VendingBlockEntity> place(class_4516 helper, String villageType, String stall) {
        class_3218 level = helper.method_35943();
        class_3485 templates = level.method_8503().method_27727();

        // Builds the same element MarketPools makes for this village type and stall. Placement
        // therefore runs the market processors, not just the raw template.
        class_3784 element = MarketPools.element(MarketPools.template(villageType, stall), processors(level));
        class_2338 origin = helper.method_36052(class_2338.field_10980);
        // This box, taken at the origin with no rotation, is cleared first and then scanned
        // afterwards. Vendors outside it are never counted.
        class_3341 box = element.method_16628(templates, origin, class_2470.field_11467);
        // The loops in the tests place every village type at the same origin. Clearing the whole
        // box first keeps blocks and vendors left by the previous placement from being counted
        // again.
        for (class_2338 pos : class_2338.method_10094(
                box.method_35415(), box.method_35416(), box.method_35417(),
                box.method_35418(), box.method_35419(), box.method_35420())) {
            level.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        }

        // The same position serves as both origin and pivot, with the box as the allowed area and
        // a fresh random. The last argument is false, and the scan below checks that no jigsaw
        // block remains.
        boolean placed = element.method_16626(templates, level, level.method_27056(),
                level.method_14178().method_12129(), origin, origin, class_2470.field_11467, box,
                class_5819.method_43047(), false);
        helper.method_46226(placed, villageType + " " + stall + " placed");

        List<VendingBlockEntity> vendors = new ArrayList<>();
        for (class_2338 pos : class_2338.method_10094(
                box.method_35415(), box.method_35416(), box.method_35417(),
                box.method_35418(), box.method_35419(), box.method_35420())) {
            // Any block entity in the box that is a VendingBlockEntity is collected. The size
            // checks in the tests therefore count vending blocks inside this box only.
            if (level.method_8321(pos) instanceof VendingBlockEntity vendor) vendors.add(vendor);
            // No jigsaw block may be left behind.
            helper.method_49994(
                    level.method_8320(pos).method_27852(class_2246.field_16540),
                    villageType + " " + stall + ": jigsaw replaced by its final state");
        }
        return vendors;
    }

    /**
     * Checks what every market vendor shares: owned by the system account whose id is
     * EconomyService.SERVER_ACCOUNT, all three admin flags on, configured, STOCKED set and facing
     * field_11043. It also checks that mayBreak denies the given mock player.
     */
    private static void assertMarketVendor(class_4516 helper, VendingBlockEntity vendor,
                                           class_3222 stranger, String what) {
        helper.method_46226(vendor.owner() instanceof AccountId.System system
                        && system.id().equals(EconomyService.SERVER_ACCOUNT),
                what + ": owned by the server, got " + vendor.owner());
        assertValueEqual(helper, vendor.admin(), new AdminFlags(true, true, true),
                what + ": infinite stock, burned payment, no fee");
        helper.method_46226(vendor.settings().isConfigured(), what + ": has an offer");
        helper.method_46226(vendor.method_11010().method_11654(VendingBlock.STOCKED), what + ": green light");
        assertValueEqual(helper, vendor.method_11010().method_11654(VendingBlock.FACING),
                class_2350.field_11043, what + ": faces the street");
        helper.method_49994(
                VendingProtection.mayBreak(stranger, helper.method_35943(), vendor.method_11016()),
                what + ": players can't break it");
    }

    /** A mock player on the street side of the test, with an empty inventory. */
    private static class_3222 player(class_4516 helper) {
        // The player is moved to relative (2, 1, 0), the same relative position poolsGetStalls
        // expects for each stall's entrance. Its inventory is cleared so that emerald counts start
        // at zero.
        class_3222 player = MockPlayers.create(helper);
        class_243 at = class_243.method_24953(helper.method_36052(new class_2338(2, 1, 0)));
        player.method_5814(at.field_1352, at.field_1351, at.field_1350);
        player.method_31548().method_5448();
        return player;
    }

    private static long balance(class_3222 player) {
        // Reads the default-currency balance of the account keyed by the player's UUID. It is a
        // long, in the same minor units that Money.toMinor gives.
        return EconomyService.INSTANCE.account(player.method_5667())
                .balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static ServerConfig withMarket(ServerConfig config, ServerConfig.MarketSection market) {
        // Copies every section of config except market, which is replaced. The arguments must
        // follow the ServerConfig constructor order, so a new section there has to be added here
        // as well.
        return new ServerConfig(
                config.currency(), config.economy(), config.pay(), config.vending(), config.ore(),
                config.history(), config.log(), config.villagers(), market,
                config.villagerTrading(), config.villages(), config.tradeCrates(),
                config.integrations());
    }

    // ----------------------------------------------------------------------------------------
    // The tables, the stalls, the money
    // ----------------------------------------------------------------------------------------

    public static void stallsStockOffers(class_4516 helper) {
        MinecraftServer server = helper.method_35943().method_8503();
        // This scale comes from the processor itself, and couldProduce below checks prices at that
        // same scale.
        int decimals = MarketStockProcessor.decimals(server);
        // An empty problem list means the tables loaded. The list is fetched a second time only to
        // build the message.
        helper.method_46226(MarketTables.problems(server).isEmpty(),
                "market tables load cleanly: " + MarketTables.problems(server));

        class_3222 stranger = player(helper);
        for (String type : MarketPools.VILLAGE_TYPES) {
            Optional<MarketTables.Table> table = MarketTables.get(server, type);
            helper.method_46226(table.isPresent() && table.get().offers().size() >= 5,
                    type + ": a market table with offers");

            // place() clears the shared box on each pass, so each village type's check sees only
            // its own three vendors.
            List<VendingBlockEntity> vendors = place(helper, type, "market_stall");
            assertValueEqual(helper, vendors.size(), 3, type + " stall: three vending blocks");
            for (VendingBlockEntity vendor : vendors) {
                String what = type + " stall vendor at " + helper.method_36054(vendor.method_11016());
                assertMarketVendor(helper, vendor, stranger, what);

                VendingSettings settings = vendor.settings();
                // Stall vendors must sell, never buy back. Each one's goods and price must also be
                // producible by at least one offer in its type's table.
                helper.method_49994(settings.isBuyback(), what + ": sells");
                helper.method_46226(table.get().offers().stream().anyMatch(offer ->
                                offer.couldProduce(settings.goods(), settings.price(), decimals)),
                        what + ": " + settings.goods() + " for " + settings.price()
                                + " is an offer of the table");
            }
        }
        helper.method_36036();
    }

    public static void changersUseConfigPrices(class_4516 helper) {
        class_3218 level = helper.method_35943();
        int decimals = MarketStockProcessor.decimals(level.method_8503());

        ServerConfig original = TraderyConfig.server();
        long sell = Money.toMinor(original.market().emeraldSellPrice(), decimals);
        // The expected buy price is capped at the sell price. With sell 1 and buy 5 in config, as
        // set further down, both become the minor value of 1.
        long buy = Math.min(Money.toMinor(original.market().emeraldBuyPrice(), decimals), sell);

        class_3222 player = player(helper);

        // Both are declared outside the loop, so the round trip below uses the pair from the last
        // village type placed.
        VendingBlockEntity sale = null;
        VendingBlockEntity buyback = null;
        for (String type : MarketPools.VILLAGE_TYPES) {
            List<VendingBlockEntity> vendors = place(helper, type, "market_changer");
            assertValueEqual(helper, vendors.size(), 2, type + " changer: two vending blocks");

            // Split by isBuyback. If both vendors are the same kind, one side stays null and the
            // next check fails.
            sale = vendors.stream()
                    .filter(v -> !v.settings().isBuyback()).findFirst().orElse(null);
            buyback = vendors.stream()
                    .filter(v -> v.settings().isBuyback()).findFirst().orElse(null);
            helper.method_46226(sale != null && buyback != null,
                    type + " changer: one sells, one buys back");
            assertMarketVendor(helper, sale, player, type + " changer, selling");
            assertMarketVendor(helper, buyback, player, type + " changer, buying");

            // Each side must trade exactly one of class_1802.field_8687, which the messages call
            // an emerald.
            helper.method_46226(sale.settings().goods().method_31574(class_1802.field_8687)
                            && sale.settings().perTrade() == 1,
                    type + ": sells one emerald");
            helper.method_46226(buyback.settings().goods().method_31574(class_1802.field_8687)
                            && buyback.settings().perTrade() == 1,
                    type + ": buys one emerald");
            // assertValueEqual compares integral numbers by value, so the price matches the long
            // expected value whatever integral type it has.
            assertValueEqual(helper, sale.settings().price(), sell,
                    type + ": market.emeraldSellPrice");
            assertValueEqual(helper, buyback.settings().price(), buy,
                    type + ": market.emeraldBuyPrice");
        }

        // A round trip on the last changer placed: buy an emerald, then sell it back.
        long start = sell + 1000L;
        // The player's UUID is fresh, so its account starts unused. The balance is set to start,
        // which leaves 1000 minor units beyond one purchase.
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player.method_5667()),
                start, Reason.of(Reasons.ADMIN_SET, "test"));
        VendingTrades.Outcome bought = VendingTrades.execute(player, sale, 1);
        helper.method_46226(bought.success(), "bought an emerald: " + bought.message().getString());
        assertValueEqual(helper, player.method_31548().method_18861(class_1802.field_8687), 1,
                "one emerald in the inventory");
        // Example: with sell 500, start is 1500, leaving 1000 after buying.
        assertValueEqual(helper, balance(player), start - sell,
                "paid the sell price (burned)");

        VendingTrades.Outcome sold = VendingTrades.execute(player, buyback, 1);
        helper.method_46226(sold.success(), "sold it back: " + sold.message().getString());
        assertValueEqual(helper, player.method_31548().method_18861(class_1802.field_8687), 0,
                "the emerald is gone");
        // Continuing the example with buy 400: 1000 + 400 = 1400, which is below the start of
        // 1500. Because buy is at most sell, a round trip can never end above start.
        assertValueEqual(helper, balance(player), start - sell + buy,
                "got the buy price, no fee");
        helper.method_46226(balance(player) <= start, "no profit from a round trip");

        // Inverted prices are not refused: both sides end up at the sell price.
        try {
            // Prices of 1 and 5 put the buy price above the sell price. The finally block restores
            // the original config even when an assertion throws, so later tests see the real
            // prices.
            TraderyConfig.setServerForTests(withMarket(original, new ServerConfig.MarketSection(
                    true, original.market().weight(),
                    new BigDecimal("1"), new BigDecimal("5"))));
            // The changer is placed again at the same origin. Its vendors are checked against the
            // config in force at placement.
            for (VendingBlockEntity vendor : place(helper, "plains", "market_changer")) {
                assertValueEqual(helper, vendor.settings().price(), Money.toMinor(BigDecimal.ONE, decimals),
                        "buy price above sell price: both at the sell price ("
                                + (vendor.settings().isBuyback() ? "buying" : "selling") + ")");
            }
        } finally {
            TraderyConfig.setServerForTests(original);
        }
        helper.method_36036();
    }

    // ----------------------------------------------------------------------------------------
    // The pools
    // ----------------------------------------------------------------------------------------

    public static void poolsGetStalls(class_4516 helper) {
        MinecraftServer server = helper.method_35943().method_8503();
        ServerConfig.MarketSection market = TraderyConfig.server().market();

        // Injects directly, so the check does not depend on whether injection already ran. The
        // repeat call further down must then report 0.
        MarketPools.inject(server, market);
        // A disabled market must leave the stalls at weight 0 in the house pools. An enabled one
        // must give exactly market.weight.
        int expected = market.enabled() ? market.weight() : 0;

        class_2378<class_3785> pools = server.method_30611().method_30530(class_7924.field_41249);
        for (String type : MarketPools.VILLAGE_TYPES) {
            class_3785 houses = pools.method_10223(MarketPools.housesPool(type));
            // The zombie pool id is built from its path here, not through MarketPools.housesPool.
            // Stalls must not appear in it.
            class_3785 zombieHouses = pools.method_10223(new class_2960("village/" + type + "/zombie/houses"));
            helper.method_46226(houses != null && zombieHouses != null,
                    type + ": vanilla house pools exist");

            for (String stall : MarketPools.STALLS) {
                class_2960 template = MarketPools.template(type, stall);
                assertValueEqual(helper, MarketPools.weightOf(houses, template), expected,
                        template + " in " + type + " houses with market.weight");
                assertValueEqual(helper, MarketPools.weightOf(zombieHouses, template), 0,
                        template + " not in zombie villages");
            }
        }

        // Injecting again (a resource reload) must not add a second copy.
        assertValueEqual(helper, MarketPools.inject(server, market), 0, "injecting again adds nothing");

        // The registered list must contain the processor instance itself, not just something like
        // it.
        helper.method_46226(
                processors(helper.method_35943()).comp_349().method_31027()
                        .contains(MarketStockProcessor.INSTANCE),
                "processor list tradery:market_stock runs tradery:market_stock");

        // Every stall has exactly one jigsaw, shaped like a vanilla house's building entrance,
        // facing the street a block above the floor.
        class_3485 templates = server.method_27727();
        // Takes the first jigsaw in the vanilla desert house whose name tag equals
        // BUILDING_ENTRANCE. orElseThrow fails the test if the template or that jigsaw is missing.
        class_3499.class_3501 vanilla = templates.method_15094(VANILLA_HOUSE).orElseThrow()
                .method_16445(class_2338.field_10980, new class_3492(), class_2246.field_16540).stream()
                .filter(jigsaw -> BUILDING_ENTRANCE.toString().equals(
                        jigsaw.comp_1343().method_10558("name")))
                .findFirst().orElseThrow();
        for (String type : MarketPools.VILLAGE_TYPES) {
            for (String stall : MarketPools.STALLS) {
                class_2960 id = MarketPools.template(type, stall);
                Optional<class_3499> template = templates.method_15094(id);
                helper.method_46226(template.isPresent(), id + " exists");
                // get() is reached only after the presence check above.
                List<class_3499.class_3501> jigsaws = template.get()
                        .method_16445(class_2338.field_10980, new class_3492(), class_2246.field_16540);
                assertValueEqual(helper, jigsaws.size(), 1, id + ": one jigsaw");

                class_3499.class_3501 entrance = jigsaws.get(0);
                // Only these four tags are compared with the vanilla entrance. Any other jigsaw
                // data may differ.
                for (String key : List.of("name", "target", "pool", "joint")) {
                    assertValueEqual(helper, entrance.comp_1343().method_10558(key),
                            vanilla.comp_1343().method_10558(key), id + ": jigsaw " + key);
                }
                // The facing is read from the jigsaw's block state and must be field_11043, the
                // direction assertMarketVendor also expects of vendors.
                assertValueEqual(helper,
                        class_3748.method_26378(entrance.comp_1342()), class_2350.field_11043,
                        id + ": entrance faces the street");
                // Relative (2, 1, 0) is also where player() stands, so the entrance lines up with
                // the street-side player.
                assertValueEqual(helper, entrance.comp_1341(), new class_2338(2, 1, 0),
                        id + ": entrance on the street side, a block above the floor");
            }
        }
        helper.method_36036();
    }

    // ----------------------------------------------------------------------------------------
    // The flood guard
    // ----------------------------------------------------------------------------------------

    public static void stallSkipsFloodedPlot(class_4516 helper) {
        class_3218 level = helper.method_35943();

        // A 3 by 3 floor of block infos at relative y 1, with x and z from 1 to 3 and no NBT. It
        // is handed straight to underWater and the processor.
        List<class_3499.class_3501> floor = new ArrayList<>();
        for (int x = 1; x <= 3; x++) {
            for (int z = 1; z <= 3; z++) {
                floor.add(new class_3499.class_3501(helper.method_36052(new class_2338(x, 1, z)),
                        class_2246.field_10161.method_9564(), null));
            }
        }
        helper.method_49994(MarketStockProcessor.underWater(level, floor), "a dry plot keeps its stall");

        // Water at (2, 2, 2) sits one block above the centre of the floor, inside the plot.
        helper.method_35984(new class_2338(2, 2, 2), class_2246.field_10382);
        helper.method_46226(MarketStockProcessor.underWater(level, floor), "water in the stall: skipped");

        // Processing in the live world keeps the whole floor, even with water in the stall.
        List<class_3499.class_3501> kept = MarketStockProcessor.INSTANCE.method_49887(
                level, helper.method_36052(class_2338.field_10980),
                helper.method_36052(class_2338.field_10980), floor, floor, new class_3492());
        helper.method_46226(kept.size() == floor.size(),
                "the live world (a board-funded stall) keeps every block: " + kept.size());
        // The water is removed before the next case, or it would still count there.
        helper.method_35984(new class_2338(2, 2, 2), class_2246.field_10124);

        // Water right beside the stall counts, but not at the floor's height.
        helper.method_35984(new class_2338(0, 2, 2), class_2246.field_10382);
        helper.method_46226(MarketStockProcessor.underWater(level, floor), "water right next to the stall: skipped");

        helper.method_35984(new class_2338(0, 2, 2), class_2246.field_10124);
        // (0, 1, 2) is beside the floor at its own height. The expected result is false, so water
        // level with the floor does not count.
        helper.method_35984(new class_2338(0, 1, 2), class_2246.field_10382);
        helper.method_49994(MarketStockProcessor.underWater(level, floor), "water at the floor's height next to it: kept");

        // Restores air so nothing from this test is left in the world.
        helper.method_35984(new class_2338(0, 1, 2), class_2246.field_10124);
        helper.method_36036();
    }
}
