/*
 * Game tests for village commerce. They cover regional price factors, market-day scheduling and
 * its doubled spending cap, rented stall licences, caravans sent from one village to another, and
 * what raids do to a village's money and prosperity. Each public test is listed by name in ALL.
 * Shared helpers build a stone-free 7x7 floor, spawn villagers tied to a bell, place a stocked
 * vending block, set account balances and pull the key out of a message. The state under test
 * lives in server-wide services (Villages, VillagerLedger, CaravanData, EconomyService), not in
 * the test structure, so tests put back what they changed, such as prosperity, treasury, market
 * day and caravans, before finishing. The caravan tests do this in a finally block through
 * cleanUp.
 */
package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.village.CaravanData;
import dev.miderel.tradery.village.Caravans;
import dev.miderel.tradery.village.VillageCommerce;
import dev.miderel.tradery.village.VillageProjects;
import dev.miderel.tradery.village.VillageRaids;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillagerLedger;
import dev.miderel.tradery.village.VillagerMarket;
import dev.miderel.tradery.village.VillagerPurchases;
import dev.miderel.tradery.village.VillagerTrading;
import dev.miderel.tradery.village.Villages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1728;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_3986;
import net.minecraft.class_3989;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_4516;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

/** Village commerce, caravans and raid consequences. */
public final class VillageCommerceGameTests {
    /**
     * Only static members; never instantiated.
     */
    private VillageCommerceGameTests() {
    }

    /**
     * Bell positions are relative to the test structure and go through helper.method_36052 before
     * they reach Villages.at. BELL and OTHER_BELL differ on both axes, which is how twoVillages
     * gets an origin and a destination that are different villages.
     */
    private static final class_2338 BELL = new class_2338(0, 1, 0);
    private static final class_2338 OTHER_BELL = new class_2338(5, 1, 5);
    /**
     * VENDOR is where vendor() places the vending block. TRADER_AT is the spot arrived() passes to
     * Caravans.arrive; the caravan tests stand the player at TRADER_AT.method_10078().
     */
    private static final class_2338 VENDOR = new class_2338(2, 1, 2);
    private static final class_2338 TRADER_AT = new class_2338(3, 1, 3);

    /**
     * Each Entry pairs a test name with its body and is consumed by TraderyGameTests. The order
     * follows the sections below.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("commerce_regional_prices", VillageCommerceGameTests::regionalPrices),
            new TraderyGameTests.Entry("commerce_market_days", VillageCommerceGameTests::marketDays),
            new TraderyGameTests.Entry("commerce_rent_licence", VillageCommerceGameTests::rentLicence),
            new TraderyGameTests.Entry("commerce_caravan_sent_and_arrives",
                    VillageCommerceGameTests::caravanSentAndArrives),
            new TraderyGameTests.Entry("commerce_caravan_trades_in_money",
                    VillageCommerceGameTests::caravanTradesInMoney),
            new TraderyGameTests.Entry("commerce_caravan_failures_change_nothing",
                    VillageCommerceGameTests::caravanFailuresChangeNothing),
            new TraderyGameTests.Entry("commerce_caravan_leaves_purse_home",
                    VillageCommerceGameTests::caravanLeavesPurseHome),
            new TraderyGameTests.Entry("commerce_raid_outcomes", VillageCommerceGameTests::raidOutcomes));

    private static MinecraftServer server(class_4516 helper) {
        // Every server-wide service in these tests is reached through the server of the helper's
        // level.
        return helper.method_35943().method_8503();
    }

    private static VillagesConfig config() {
        // Read on each call rather than cached, so every test sees the current server config.
        return TraderyConfig.server().villages();
    }

    private static long today(class_4516 helper) {
        // The day number shared by wallets, market days, licences and caravan days, so every
        // comparison in these tests is made against the same clock.
        return VillagerPurchases.today(server(helper));
    }

    private static void floor(class_4516 helper) {
        // 7 by 7 columns at y=0 cover every relative position used here: bells at 0 and 5,
        // villagers up to (6,1,6), vendor and trader at 2 and 3.
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
    }

    /**
     * Spawns a villager and sets its data from the given type, with field_17056 and 2 passed to
     * method_16920, the same for every villager. It then stores a global position made from the
     * level key and the converted bell under class_4140.field_18440. The bell stored here is what
     * places the villager in the village looked up at that bell. The type feeds the census:
     * regionalPrices expects class_3854.field_17071 to give "minecraft:desert".
     */
    private static class_1646 villager(class_4516 helper, class_2338 at, class_2338 bell,
            class_3854 type) {
        class_1646 villager = helper.method_36009(class_1299.field_6077, at);
        class_3218 level = helper.method_35943();
        villager.method_7195(villager.method_7231().method_16922(type)
                .method_16921(class_3852.field_17056).method_16920(2));
        villager.method_18868().method_18878(class_4140.field_18440,
                class_4208.method_19443(level.method_27983(), helper.method_36052(bell)));
        return villager;
    }

    private static VillageState village(class_4516 helper, class_2338 bell) {
        // Villages are keyed by dimension plus the converted bell position. Calling this twice
        // with the same bell reaches the same village state.
        return Villages.at(server(helper), helper.method_35943().method_27983(), helper.method_36052(bell));
    }

    private static class_3222 player(class_4516 helper, class_2338 at) {
        // Builds a mock player and moves it to the point class_243.method_24953 gives for the
        // converted block.
        class_3222 player = MockPlayers.create(helper);
        class_243 pos = class_243.method_24953(helper.method_36052(at));
        player.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        return player;
    }

    private static long balance(class_3222 player) {
        // Balances are read in the default currency's minor units. Every money assertion in this
        // file uses that unit.
        return EconomyService.INSTANCE.account(player.method_5667())
                .balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static void setBalance(class_3222 player, long amount) {
        // Writes the balance outright with an ADMIN_SET reason tagged "test", so the value is
        // exact regardless of the previous one.
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player.method_5667()),
                amount, Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static void setBalance(UUID player, long amount) {
        // UUID overload for vending-shop owners, which have an account but no player entity in the
        // world.
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player),
                amount, Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long minor(BigDecimal major) {
        // Converts a major-unit amount, as config and fair prices give it, into the minor units
        // balances and prices use.
        return EconomyService.INSTANCE.defaultCurrency().toMinor(major);
    }

    private static int count(class_3222 player, class_1792 item) {
        // Sums stack sizes of the item over the inventory's field_7547 list only, so items held
        // elsewhere in the inventory are not counted.
        int total = 0;
        for (class_1799 stack : player.method_31548().field_7547) {
            if (stack.method_31574(item)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    private static String key(class_2561 message) {
        // Returns the key (for example "tradery.rent.already") when the contents are class_2588,
        // and otherwise the rendered text. Assertions can then compare fixed keys without
        // depending on language.
        return message.method_10851() instanceof class_2588 contents
                ? contents.method_11022() : message.getString();
    }

    private static void setMarketDay(class_4516 helper, VillageState village, long day) {
        // Events is rebuilt with only its third component, the next market day, replaced. Orders,
        // caravan day, restoration and the raid flag are carried over unchanged. Tests pass -1 at
        // the end to leave the village with no market day planned.
        VillageState.Events e = village.events();
        Villages.setEvents(server(helper), village, new VillageState.Events(
                e.ordersDay(), e.nextOrderId(), day, e.caravanDay(),
                e.restorationUntil(), e.raidActive()));
    }

    /** The price of one lot of a good at a village whose factor is given. */
    private static long lotPrice(class_1792 item, double factor, int lot) {
        // orElseThrow requires the item to have a fair price. For example, a fair price of 2.00, a
        // factor of 0.8 and a lot of 16 give 25.60 in major units before toMinor converts them.
        BigDecimal fair = VillagerMarket.fairPrice(new class_1799(item)).orElseThrow();
        return minor(fair.multiply(BigDecimal.valueOf(factor))
                .multiply(BigDecimal.valueOf(lot)));
    }

    /* ---------------- regional price sense ---------------- */

    public static void regionalPrices(class_4516 helper) {
        floor(helper);
        // The desert-type villager is what makes the census below classify the village as desert.
        class_1646 customer = villager(helper, new class_2338(1, 1, 1), BELL, class_3854.field_17071);
        // The census has to run before the lookup, or census().type() would not yet reflect the
        // spawned villager.
        Villages.census(helper.method_35943());
        VillageState village = village(helper, BELL);
        GameTestAsserts.assertValueEqual(helper, village.census().type(), "minecraft:desert", "a desert village");

        // Desert: sand is its trade, logs (a tag) are dear, what isn't listed is usual.
        helper.method_46226(VillageCommerce.priceFactor(village, new class_1799(class_1802.field_8858)) < 1.0,
                "sand is cheap in the desert");
        // Logs are matched through a tag rather than a single item, so this checks that tag
        // entries in the regional list apply too.
        helper.method_46226(VillageCommerce.priceFactor(village, new class_1799(class_1802.field_8583)) > 1.0,
                "logs (a tag) are dear in the desert");
        // Exactly 1.0, not merely close, for goods the desert list does not mention.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.priceFactor(village, new class_1799(class_1802.field_8229)), 1.0,
                "unlisted goods: the usual price");

        // The shifts feed the village board. The assertions below require them ordered by factor
        // in ascending order, cheapest first and dearest last.
        List<VillageCommerce.PriceShift> shifts = VillageCommerce.priceShifts(village);
        helper.method_46226(!shifts.isEmpty(), "the board has something to show");
        helper.method_46226(shifts.get(0).factor() < 1.0 && shifts.get(shifts.size() - 1).factor() > 1.0,
                "cheap first, dear last");
        for (int i = 1; i < shifts.size(); i++) {
            helper.method_46226(shifts.get(i - 1).factor() <= shifts.get(i).factor(), "sorted by factor");
        }

        // A desert shop selling cod above the usual fair price.
        UUID owner = UUID.randomUUID();
        setBalance(owner, 0L);
        // The cod's fair price in minor units. The shop asks round(fair × 1.3): a fair price of
        // 100 gives 130.
        long fair = minor(VillagerMarket.fairPrice(new class_1799(class_1802.field_8373)).orElseThrow());
        // Settings are goods, currency mode, price, an empty secondary stack, false and a static
        // display.
        VendingSettings settings = new VendingSettings(new class_1799(class_1802.field_8373), PriceMode.CURRENCY,
                Math.round(fair * 1.3), class_1799.field_8037, false, DisplayAnimation.STATIC);
        // Ten pieces of stock fit in slot 0; the owner starts at zero balance.
        VendingBlockEntity vendor = vendor(helper, owner, settings, 10);
        // For the shop to be cheap by the desert's measure, the regional factor must exceed the
        // 1.3 markup. The ratio is then about 1.3 / factor, below 1.
        double factor = VillageCommerce.priceFactor(village, settings.goods());
        helper.method_46226(factor > 1.3, "cod is dear in the desert: " + factor);
        // Measured against the usual fair price, the ratio is about 1.3, which must exceed the
        // configured gouging ratio. The test depends on that config value being below 1.3.
        helper.method_46226(VillagerPurchases.priceRatio(settings).orElseThrow()
                        > TraderyConfig.server().villagers().gougingRatio(),
                "at the usual fair price this is gouging");
        helper.method_46226(VillagerPurchases.priceRatio(settings, factor).orElseThrow() < 1.0,
                "at the desert's fair price it's cheap");

        // A wallet of 100000 minor units for today, so money is not what limits the visit.
        VillagerLedger.get(server(helper)).setWallet(customer.method_5667(), 100000L, today(helper));
        // An unlucky roll the usual-priced goods couldn't beat, bought by the desert price.
        VillagerPurchases.Visit visit = VillagerPurchases.visit(customer, vendor, 0.99);
        // A roll of 0.99 would lose against the usual-price ratio. The purchase succeeds only
        // because the visit compares against the regional price, which ratio() below confirms.
        helper.method_46226(visit.bought(), "a desert villager buys it even with an unlucky roll: " + visit.result());
        helper.method_46226(visit.ratio() < 1.0, "the visit compared with the regional price");

        // Spawned entities are passed to method_31472 before the test ends so they do not linger
        // into other tests.
        customer.method_31472();
        helper.method_36036();
    }

    /* ---------------- market days ---------------- */

    public static void marketDays(class_4516 helper) {
        MinecraftServer server = server(helper);
        floor(helper);
        // A single villager of type field_17073 at BELL makes up the village under test.
        class_1646 customer = villager(helper, new class_2338(1, 1, 1), BELL, class_3854.field_17073);
        VillageState village = village(helper, BELL);
        // Zero prosperity and treasury put the village at the lowest level, so index 0 of the
        // per-level config lists applies below.
        Villages.set(server, village, 0.0, 0L);

        long today = today(helper);
        // The interval comes from the lowest level's entry in marketDayEvery.
        int interval = VillageCommerce.marketDayInterval(village);
        GameTestAsserts.assertValueEqual(helper, interval, config().levels().marketDayEvery().get(0), "a hamlet's interval");
        // The first call plans the day lazily and stores it in events().nextMarketDay, which the
        // next assertion reads back.
        long next = VillageCommerce.nextMarketDay(server, village);
        helper.method_46226(next > today && next <= today + interval, "the first market day falls within the first interval: " + next);
        GameTestAsserts.assertValueEqual(helper, village.events().nextMarketDay(), next, "and is remembered");
        helper.method_49994(VillageCommerce.isMarketDay(server, village), "not today");
        UUID owner = UUID.randomUUID();
        // On a day that is not a market day, both the visit factor and the spending-cap factor
        // stay neutral.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.visitFactor(server, village, owner), 1.0, "an ordinary day");
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.spendCapFactor(server, village), 1.0, "the usual cap");

        // The day after one, the next is an interval later, not today.
        if (today >= 1L) {
            setMarketDay(helper, village, today - 1L);
            GameTestAsserts.assertValueEqual(helper, VillageCommerce.nextMarketDay(server, village),
                    today - 1L + interval, "after a market day, the next one an interval later");
        }

        // The scheduling itself: a pure, jitter shaped function.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.planMarketDay(9L, 10L, 3, "k"), 12L,
                "yesterday's market: the next one an interval later");
        // planMarketDay takes the planned day, today, the interval and a key. A planned day of 3
        // steps through 6, 9, 12 in whole intervals until it reaches today (10) or later, giving
        // 12. The case above moves 9 to 12 the same way.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.planMarketDay(3L, 10L, 3, "k"), 12L,
                "several missed: whole intervals on, today or later");
        // Starting from 4 the steps are 7 and 10, which equals today, so the market day is today.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.planMarketDay(4L, 10L, 3, "k"), 10L,
                "a market day falling on today stays");
        // A planned day already in the future is kept unchanged.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.planMarketDay(11L, 10L, 3, "k"), 11L,
                "a planned one stays");
        // -1 means "never planned". The result lands after today and no more than one interval
        // ahead, placed by the key's jitter.
        long fresh = VillageCommerce.planMarketDay(-1L, 10L, 3, "k");
        helper.method_46226(fresh > 10L && fresh <= 13L, "a new village: within the first interval");

        // A market day planned too far ahead (clock set back) is planned again.
        setMarketDay(helper, village, today + interval + 5L);
        // A planned day more than one interval ahead can only come from the clock going back, so
        // nextMarketDay discards it and plans within the next interval again.
        long replanned = VillageCommerce.nextMarketDay(server, village);
        helper.method_46226(replanned > today && replanned <= today + interval, "clock set back: planned again");

        // With today as the market day, visits scale by the configured multiplier and the spending
        // cap by 2.0.
        setMarketDay(helper, village, today);
        helper.method_46226(VillageCommerce.isMarketDay(server, village), "market day today");
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.visitFactor(server, village, owner),
                config().marketDay().visitMultiplier(), "customers come more often");
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.spendCapFactor(server, village), 2.0,
                "the village spends twice as much");

        // The village's daily spending cap, converted to minor units.
        long cap = minor(TraderyConfig.server().villagers().dailyCapPerVillage());
        long fair = minor(VillagerMarket.fairPrice(new class_1799(class_1802.field_8071)).orElseThrow());
        // 6/7 of the cap, at or below the fair price for the lot: beyond the usual
        // cap, inside the doubled one. Checked from the numbers, never hoped for.
        long lotPrice = cap * 6L / 7L;
        // The lot must also cost no more than its 64 carrots at the fair price, so price never
        // stops the purchase and only the cap does.
        helper.method_46226(lotPrice > 0L && lotPrice <= fair * 64L,
                "a 64-carrot lot can cost 6/7 of the cap at or below the fair price");

        // The goods stack is 64, so one lot is 64 carrots. A stock of 192 fills three slots of 64
        // through vendor().
        VendingSettings settings = new VendingSettings(new class_1799(class_1802.field_8071, 64), PriceMode.CURRENCY,
                lotPrice, class_1799.field_8037, false, DisplayAnimation.STATIC);
        setBalance(owner, 0L);
        VendingBlockEntity vendor = vendor(helper, owner, settings, 192);
        // The customer's wallet holds ten lots, so the wallet is never the limit.
        VillagerLedger.get(server).setWallet(customer.method_5667(), lotPrice * 10L, today);

        // An ordinary day and the cap is reached after the first lot.
        setMarketDay(helper, village, today + 1L);
        // A roll of 0.0, the opposite end from the unlucky 0.99 in regionalPrices, so the roll
        // does not block the purchase.
        VillagerPurchases.Visit first = VillagerPurchases.visit(customer, vendor, 0.0);
        GameTestAsserts.assertValueEqual(helper, first.lots(), 1, "one lot under the usual cap: " + first.result());
        // The same day's spending already stands at 6/7 of the cap, so another lot would pass it.
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.visit(customer, vendor, 0.0).result(),
                VillagerPurchases.Result.DAILY_CAP, "an ordinary day: the cap is reached");

        // On the market day the cap is doubled: begins this very visit.
        setMarketDay(helper, village, today);
        VillagerPurchases.Visit marketDay = VillagerPurchases.visit(customer, vendor, 0.0);
        helper.method_46226(marketDay.bought(), "market day: the doubled cap allows more: " + marketDay.result());

        customer.method_31472();
        // -1 clears the plan so later tests start with no market day scheduled.
        setMarketDay(helper, village, -1L);
        helper.method_36036();
    }

    /* ---------------- rented stalls ---------------- */

    public static void rentLicence(class_4516 helper) {
        MinecraftServer server = server(helper);
        VillageState village = village(helper, BELL);
        // Lowest level, so rentPerDay index 0 and a hamlet's rent apply.
        Villages.set(server, village, 0.0, 0L);
        long today = today(helper);
        // Not a market day: only the licence shows in the measurements.
        setMarketDay(helper, village, today + 1L);

        class_3222 player = player(helper, new class_2338(1, 1, 1));
        UUID id = player.method_5667();
        // Rent per day in minor units, matched against the lowest level's config entry.
        long perDay = VillageCommerce.rentPerDay(village);
        GameTestAsserts.assertValueEqual(helper, perDay,
                minor(config().levels().rentPerDay().get(0)), "a hamlet's rent");
        int days = config().rent().days();
        // Total rent for one full licence period. For example, 50 per day over 7 days costs 350.
        long total = perDay * days;
        helper.method_46226(total > 0L, "rent costs something");

        // The extra 5 must remain afterwards, proving exactly the total was taken.
        setBalance(player, total + 5L);
        helper.method_46226(VillageCommerce.licenceUntil(server, village, id).isEmpty(), "no licence yet");
        // Without a licence the customer radius stays at its usual factor.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.radiusFactor(server, village, id), 1.0, "the usual radius");

        // Taken on: paid from the balance, binding in every measurement afterwards.
        VillageCommerce.Result rented = VillageCommerce.rent(player, village);
        // Renting moves the total from the player to the village treasury and sets the licence to
        // end days after today.
        helper.method_46226(rented.success(), "rented: " + rented.message().getString());
        GameTestAsserts.assertValueEqual(helper, balance(player), 5L, "rent x days paid");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), total, "into the treasury");
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.licenceUntil(server, village, id).orElseThrow(), today + days, "a licence for the rent days");
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.visitFactor(server, village, id), config().rent().visitMultiplier(), "customers come more often");
        // The licensee's customers come from 1.5 times the usual radius.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.radiusFactor(server, village, id), 1.5, "and from farther");
        // The multipliers apply only to the licence holder's UUID; any other owner gets 1.0.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.visitFactor(server, village, UUID.randomUUID()), 1.0, "only for the licensee");

        // Again with a full period left: nothing happens, and it says why.
        VillageCommerce.Result twice = VillageCommerce.rent(player, village);
        // With a full period still left, renting is refused with "tradery.rent.already" and no
        // money moves.
        helper.method_49994(twice.success(), "a full period left: not again");
        GameTestAsserts.assertValueEqual(helper, key(twice.message()), "tradery.rent.already", "says why");
        GameTestAsserts.assertValueEqual(helper, balance(player), 5L, "nothing paid twice");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), total, "treasury unchanged");

        // Renting again when close to the end extends.
        VillageCommerce.setLicence(server, village, id, today + 1L);
        // A licence ending tomorrow is near enough to its end to renew. The balance is set to
        // exactly one period's cost.
        setBalance(player, total);
        VillageCommerce.Result extended = VillageCommerce.rent(player, village);
        helper.method_46226(extended.success(), "extended");
        // The extension counts from the current end (today + 1), not from today.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.licenceUntil(server, village, id).orElseThrow(), today + 1L + days, "added to the day left");
        GameTestAsserts.assertValueEqual(helper, balance(player), 0L, "paid");
        // The treasury now holds both payments.
        GameTestAsserts.assertValueEqual(helper, village.treasury(), 2L * total, "treasury got it");

        // Can't afford it: nothing.
        VillageCommerce.setLicence(server, village, id, today);
        // The licence is set to end today and the balance is one minor unit short of the total.
        setBalance(player, total - 1L);
        VillageCommerce.Result poor = VillageCommerce.rent(player, village);
        helper.method_49994(poor.success(), "can't afford it");
        GameTestAsserts.assertValueEqual(helper, key(poor.message()), "tradery.error.insufficient_funds", "says why");
        GameTestAsserts.assertValueEqual(helper, balance(player), total - 1L, "balance unchanged");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), 2L * total, "treasury unchanged");
        // After the failed rent, a licence whose end is today reads as none.
        helper.method_46226(VillageCommerce.licenceUntil(server, village, id).isEmpty(), "no licence");

        // Clears the market day planned at the start of the test.
        setMarketDay(helper, village, -1L);
        helper.method_36036();
    }

    /* ---------------- caravans: sent, arrived, traded ---------------- */

    private record Setup(VillageState origin, VillageState destination, List<class_1646> villagers) {
    }

    /**
     * Two villages, the origin at the level that sends caravans and holding
     * the given treasury.
     */
    private static Setup twoVillages(class_4516 helper, long treasury) {
        // Three villagers of type field_17071 at BELL form the origin and one of type field_17073
        // at OTHER_BELL forms the destination.
        floor(helper);
        List<class_1646> villagers = new ArrayList<>();
        villagers.add(villager(helper, new class_2338(1, 1, 0), BELL, class_3854.field_17071));
        villagers.add(villager(helper, new class_2338(2, 1, 0), BELL, class_3854.field_17071));
        villagers.add(villager(helper, new class_2338(3, 1, 0), BELL, class_3854.field_17071));
        villagers.add(villager(helper, new class_2338(6, 1, 6), OTHER_BELL, class_3854.field_17073));
        // A census is taken so both villages have a type before being looked up.
        Villages.census(helper.method_35943());
        MinecraftServer server = server(helper);
        VillageState origin = village(helper, BELL);
        VillageState destination = village(helper, OTHER_BELL);
        // thresholds holds the prosperity for each level above the first, so level minLevel needs
        // entry minLevel - 1. For example, minLevel 2 reads thresholds.get(1). The assertion fails
        // the test before an out-of-range read if the config cannot reach that level.
        List<Double> thresholds = config().levels().thresholds();
        int minLevel = config().caravans().minLevel();
        helper.method_46226(minLevel <= thresholds.size(), "caravans are possible at all with this config");
        // The origin gets exactly the prosperity of the caravan level and the given treasury. The
        // destination is reset to the lowest level so it cannot send caravans itself.
        Villages.set(server, origin, thresholds.get(minLevel - 1), treasury);
        Villages.set(server, destination, 0.0, 0L);
        return new Setup(origin, destination, villagers);
    }

    /**
     * Order matters here. Open caravans from the origin are closed first, which returns their
     * purses to its treasury, and only then is the origin set back to zero, so the reimbursed
     * money is cleared too. Entities of class_3989 or class_3986 within the test bounds inflated
     * by 8 are removed along with the spawned villagers.
     */
    private static void cleanUp(class_4516 helper, Setup setup) {
        MinecraftServer server = server(helper);
        for (CaravanData.Caravan caravan : CaravanData.get(server).all()) {
            if (caravan.origin().equals(setup.origin.key())) {
                Caravans.close(server, caravan); // reimburses the treasury
            }
        }
        for (class_1297 entity : helper.method_35943().method_8390(class_1297.class,
                GameTestAsserts.bounds(helper).method_1014(8.0),
                e -> e instanceof class_3989 || e instanceof class_3986)) {
            entity.method_31472();
        }
        for (class_1646 villager : setup.villagers) {
            villager.method_31472();
        }
        Villages.set(server, setup.origin, 0.0, 0L);
    }

    private static class_3989 arrived(class_4516 helper, CaravanData.Caravan caravan) {
        // Caravans.arrive reports whether the caravan arrived at TRADER_AT. The trader is then
        // looked up by the UUID the caravan stores.
        helper.method_46226(Caravans.arrive(helper.method_35943(), caravan, helper.method_36052(TRADER_AT)),
                "the caravan arrived");
        class_1297 entity = helper.method_35943().method_14190(caravan.trader());
        helper.method_46226(entity instanceof class_3989, "its trader is in the world");
        // The cast is reached only after the instanceof assertion above passes.
        return (class_3989) entity;
    }

    /**
     * Index of the first offer whose method_8250 stack is the item, meaning what the caravan
     * sells, as the tests use it. Returns -1 when there is none.
     */
    private static int offerSelling(class_3989 trader, class_1792 item) {
        class_1916 offers = trader.method_8264();
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).method_8250().method_31574(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * As offerSelling but matches the method_19272 stack, meaning what the caravan buys. Returns
     * -1 when there is none.
     */
    private static int offerBuying(class_3989 trader, class_1792 item) {
        class_1916 offers = trader.method_8264();
        for (int i = 0; i < offers.size(); i++) {
            if (offers.get(i).method_19272().method_31574(item)) {
                return i;
            }
        }
        return -1;
    }

    private static VendingBlockEntity vendor(class_4516 helper, UUID owner,
            VendingSettings settings, int stock) {
        // Places the vending block facing field_11043 at VENDOR, replacing whatever was there, and
        // then fetches its block entity.
        helper.method_35986(VENDOR, TraderyBlocks.VENDING_BLOCK.get().method_9564()
                .method_11657(VendingBlock.FACING, class_2350.field_11043));
        VendingBlockEntity vendor = helper.method_36014(VENDOR);
        // The owner is registered as a player account under the name "owner", so shop sales pay
        // that UUID's balance.
        vendor.setOwner(AccountId.player(owner), "owner");
        vendor.setSettings(settings);
        class_1792 goods = settings.goods().method_7909();
        // Fills stock in stacks of at most 64 from slot 0 onward. A stock of 10 fills slot 0 with
        // 10; a stock of 192 fills slots 0 to 2 with 64 each.
        int slot = 0;
        while (stock > 0) {
            int put = Math.min(stock, 64);
            vendor.stock().method_5447(slot, new class_1799(goods, put));
            stock -= put;
            slot++;
        }
        // Called once after all the slots are filled.
        vendor.stock().method_5431();
        return vendor;
    }

    public static void caravanSentAndArrives(class_4516 helper) {
        MinecraftServer server = server(helper);
        // A large treasury, so the purse is set by income rather than by the money available.
        long treasury = 1_000_000L;
        Setup setup = twoVillages(helper, treasury);
        VillageState origin = setup.origin;
        VillageState destination = setup.destination;
        try {
            // The origin was raised to caravan level by twoVillages; the destination was left at
            // the lowest level.
            helper.method_46226(Caravans.canSend(origin), "a town of the right level sends caravans");
            helper.method_49994(Caravans.canSend(destination), "a hamlet doesn't");

            List<VillageState> destinations = Caravans.destinations(server, origin);
            helper.method_46226(destinations.contains(destination), "the plains village is a destination");
            helper.method_49994(destinations.contains(origin), "not itself");

            long today = today(helper);
            int interval = Caravans.intervalDays(origin);
            // The expected purse is one interval's income, capped by the treasury. For example, an
            // income of 200 a day over 5 days gives 1000.
            long purse = Math.min(treasury, Villages.dailyIncome(origin) * interval);
            helper.method_46226(purse > 0L, "an income to fill a purse");

            // Sending takes the purse from the treasury, records today as the caravan day and
            // registers the caravan in CaravanData.
            CaravanData.Caravan caravan = Caravans.send(server, origin, destination);
            GameTestAsserts.assertValueEqual(helper, caravan.purse(), purse, "the purse is the income of one interval");
            GameTestAsserts.assertValueEqual(helper, origin.treasury(), treasury - purse, "taken from the origin's treasury");
            GameTestAsserts.assertValueEqual(helper, origin.events().caravanDay(), today, "sent today");
            GameTestAsserts.assertValueEqual(helper, Caravans.nextCaravanDay(origin), today + interval, "the next one an interval later");
            // Reference equality: CaravanData holds the very object send returned, so purse
            // changes made later are seen through both.
            helper.method_46226(CaravanData.get(server).get(caravan.id()) == caravan, "on the road");
            // While a caravan is on the road to a destination, that destination is no longer
            // offered.
            helper.method_49994(Caravans.destinations(server, origin).contains(destination),
                    "one caravan at a time per destination");

            // It arrives before the next one is due.
            helper.method_46226(caravan.arriveDay() >= today && caravan.arriveDay() < today + interval,
                    "arrives before the next is due");
            // Which news key the destination sees depends on how far away the arrival day is, so
            // any one of the three is accepted.
            helper.method_46226(VillageCommerce.caravanNews(server, destination).stream()
                            .map(VillageCommerceGameTests::key)
                            .anyMatch(k -> k.equals("tradery.caravan.news.today")
                                    || k.equals("tradery.caravan.news.tomorrow")
                                    || k.equals("tradery.caravan.news.coming")),
                    "the destination's board knows it's coming");
            // The origin's board leads with the "sent" news.
            GameTestAsserts.assertValueEqual(helper, key(VillageCommerce.caravanNews(server, origin).get(0)),
                    "tradery.caravan.news.sent", "the origin's board too");

            // Its goods, priced at each village's regional price.
            Caravans.Goods goods = Caravans.goods(origin, destination, class_5819.method_43049(1L));
            // The goods come from a random source seeded with 1, so the offers are the same on
            // every run. values holds one minor-unit price per offer, in the same order.
            GameTestAsserts.assertValueEqual(helper, goods.offers().size(), goods.values().size(), "a value per offer");
            int sand = -1;
            int spruce = -1;
            for (int i = 0; i < goods.offers().size(); i++) {
                class_1914 offer = goods.offers().get(i);
                helper.method_46226(goods.values().get(i) > 0L, "every offer is worth something");
                if (offer.method_8250().method_31574(class_1802.field_8858)) {
                    sand = i;
                }
                // No offer both sells and buys sand.
                helper.method_49994(offer.method_19272().method_31574(class_1802.field_8858), "doesn't buy back what it sells");
                if (offer.method_19272().method_31574(class_1802.field_8684)) {
                    spruce = i;
                }
            }
            helper.method_46226(sand >= 0, "sells sand");
            helper.method_46226(spruce >= 0, "buys spruce logs");

            int sandLot = goods.offers().get(sand).method_8250().method_7947();
            // The origin's goods are priced at the origin's factor and never below 1. A lot of
            // cheap desert sand could otherwise convert to 0 minor units.
            GameTestAsserts.assertValueEqual(helper, goods.values().get(sand),
                    Math.max(1L, lotPrice(class_1802.field_8858,
                            VillageCommerce.priceFactor(origin, new class_1799(class_1802.field_8858)), sandLot)),
                    "at the desert's price");

            // The lot size of a bought good is read from the offer's method_19272 stack.
            int spruceLot = goods.offers().get(spruce).method_19272().method_7947();
            double spruceFactor = VillageCommerce.priceFactor(destination, new class_1799(class_1802.field_8684));
            helper.method_46226(spruceFactor > 1.0, "spruce is dear in the plains");
            // Goods bought are priced at the destination's factor. Here no floor of 1 applies
            // because the factor is above 1.
            GameTestAsserts.assertValueEqual(helper, goods.values().get(spruce),
                    lotPrice(class_1802.field_8684, spruceFactor, spruceLot), "at the plains' price");

            // The caravan rolls in: tagged, named, leashed, and on a short stay.
            class_3989 trader = arrived(helper, caravan);
            // The "tradery_caravan" tag is what caravanTradesInMoney later shows the interaction
            // checks.
            helper.method_46226(trader.method_5752().contains("tradery_caravan"), "tagged as a caravan");
            helper.method_46226(Caravans.of(trader) == caravan, "found by its trader");
            helper.method_46226(trader.method_5797() != null
                    && key(trader.method_5797()).equals("tradery.caravan.name"), "named after the origin");
            // method_18014 must equal the configured stayTicks.
            GameTestAsserts.assertValueEqual(helper, trader.method_18014(), config().caravans().stayTicks(), "leaves after stayTicks");
            helper.method_46226(!trader.method_8264().isEmpty(), "has offers");
            GameTestAsserts.assertValueEqual(helper, trader.method_8264().size(), caravan.values().size(), "and their values");
            // Every class_3986 within 16 blocks of the trader must report the trader from
            // method_5933.
            for (class_3986 llama : helper.method_35943().method_18467(class_3986.class,
                    trader.method_5829().method_1014(16.0))) {
                helper.method_46226(llama.method_5933() == trader, "its llamas are leashed to it");
            }

            // It is at the village now, and its market knows.
            GameTestAsserts.assertValueEqual(helper,
                    key(VillageCommerce.caravanNews(server, destination).get(0)),
                    "tradery.caravan.news.here", "at the market");

            // Closing it reimburses what's unspent.
            Caravans.close(server, caravan);
            // Nothing was traded, so closing returns the whole purse and the treasury is back to
            // its starting value.
            GameTestAsserts.assertValueEqual(helper, origin.treasury(), treasury, "closed: the unspent purse went home");
            helper.method_46226(CaravanData.get(server).get(caravan.id()) == null, "and the caravan is gone");
        } finally {
            // cleanUp runs even when an assertion throws, so a failed test still leaves no caravan
            // or entities behind.
            cleanUp(helper, setup);
        }
        helper.method_36036();
    }

    /* ---------------- caravans: trading in money ---------------- */

    public static void caravanTradesInMoney(class_4516 helper) {
        MinecraftServer server = server(helper);
        // With an empty treasury the purse starts at 0, so every amount in the purse below comes
        // from this test.
        Setup setup = twoVillages(helper, 0L); // an empty treasury: an empty purse
        try {
            CaravanData.Caravan caravan = Caravans.send(server, setup.origin, setup.destination);
            GameTestAsserts.assertValueEqual(helper, caravan.purse(), 0L, "an empty treasury sends an empty purse");
            class_3989 trader = arrived(helper, caravan);
            class_3222 player = player(helper, TRADER_AT.method_10078());
            int sell = offerSelling(trader, class_1802.field_8858);
            int buy = offerBuying(trader, class_1802.field_8684);
            helper.method_46226(sell >= 0 && buy >= 0, "sand for sale, spruce wanted");
            // Caravan prices are read from values by the same offer index, sell for sand and buy
            // for spruce.
            long sandPrice = caravan.values().get(sell);
            long logPayout = caravan.values().get(buy);
            int sandLot = trader.method_8264().get(sell).method_8250().method_7947();
            int logLot = trader.method_8264().get(buy).method_19272().method_7947();

            // It can afford to buy: fill the purse, and give it a balance to spend.
            Caravans.setPurse(server, caravan, logPayout);
            // The purse is set to exactly one log payout and the balance to exactly one sand lot,
            // so each single trade uses all the money there is.
            setBalance(player, sandPrice);

            // Bought: paid in currency, into the purse.
            double prosperity = setup.destination.prosperity();
            // The last argument false trades one lot; true trades as many lots as the money
            // allows.
            VillagerTrading.Outcome bought = VillagerTrading.trade(player, trader, sell, false);
            helper.method_46226(bought.success(), "bought: " + bought.message().getString());
            GameTestAsserts.assertValueEqual(helper, balance(player), 0L, "the price came off the balance");
            GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8858), sandLot, "a lot of sand");
            // The player's payment goes into the purse, not to a player or shop account.
            GameTestAsserts.assertValueEqual(helper, caravan.purse(), logPayout + sandPrice,
                    "the price went into the purse");
            // method_8249 on the offer went from 0 to 1.
            GameTestAsserts.assertValueEqual(helper, trader.method_8264().get(sell).method_8249(), 1, "the offer counted a use");
            GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8687), 0, "no emeralds involved");

            // Sold: paid from the purse at the destination's price.
            player.method_31548().method_7394(new class_1799(class_1802.field_8684, logLot));
            VillagerTrading.Outcome sold = VillagerTrading.trade(player, trader, buy, false);
            helper.method_46226(sold.success(), "sold: " + sold.message().getString());
            // The payout for a full lot of logs comes from the purse to the balance, which the
            // previous trade had emptied.
            GameTestAsserts.assertValueEqual(helper, balance(player), logPayout, "paid the dear price");
            GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8684), 0, "the logs were taken");
            // logPayout + sandPrice - logPayout leaves sandPrice in the purse.
            GameTestAsserts.assertValueEqual(helper, caravan.purse(), sandPrice, "from the purse");
            helper.method_46226(setup.destination.prosperity() > prosperity,
                    "trade at the market makes the destination prosper");

            // The same goods, batched to the balance: only as many lots as it pays for.
            setBalance(player, sandPrice * 2L + sandPrice / 2L);
            VillagerTrading.Outcome all = VillagerTrading.trade(player, trader, sell, true);
            GameTestAsserts.assertValueEqual(helper, all.trades(), 2, "as many lots as the balance pays for");
            // The earlier single lot plus the two batched lots make three.
            GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8858), sandLot * 3, "three lots in all");

            // Right-clicked, it opens Tradery's window — with its purse in it.
            trader.method_5992(player, class_1268.field_5808);
            helper.method_46226(player.field_7512 instanceof VillagerTradeMenu, "Tradery's window opened");
            // The menu data shows the caravan flag, the per-offer prices, the price for an index
            // through emeraldValue and the purse as the wallet.
            VillagerTradeMenu.Data data = ((VillagerTradeMenu) player.field_7512).data();
            helper.method_46226(data.caravan(), "as a caravan");
            GameTestAsserts.assertValueEqual(helper, data.offerValues(), caravan.values(), "with its prices");
            GameTestAsserts.assertValueEqual(helper, data.emeraldValue(sell), sandPrice, "the sand's price");
            GameTestAsserts.assertValueEqual(helper, data.wallet(), caravan.purse(), "and its purse");
            player.method_7346();
            // Closing the window leaves the trader with no one to trade with (method_8257 returns
            // null).
            helper.method_46226(trader.method_8257() == null, "closing ends the trade");

            // Anything else opens the vanilla trading UI instead.
            class_3989 plain = helper.method_35964(class_1299.field_17713, new class_2338(5, 1, 1));
            // A freshly spawned trader is not registered in CaravanData, so Caravans.of finds
            // nothing for it.
            helper.method_46226(Caravans.of(plain) == null, "not a caravan");
            plain.method_5992(player, class_1268.field_5808);
            helper.method_46226(player.field_7512 instanceof class_1728,
                    "vanilla's window");
            player.method_7346();

            // A caravan that has packed up trades with no one — not even vanilla.
            plain.method_5780("tradery_caravan");
            // Once tagged but still not registered, the trader opens no window at all: the
            // player's open menu stays its own field_7498.
            plain.method_5992(player, class_1268.field_5808);
            helper.method_46226(player.field_7512 == player.field_7498, "no window for a caravan that packed up");
            plain.method_31472();
        } finally {
            cleanUp(helper, setup);
        }
        helper.method_36036();
    }

    /* ---------------- caravans: failed trades change nothing ---------------- */

    public static void caravanFailuresChangeNothing(class_4516 helper) {
        MinecraftServer server = server(helper);
        Setup setup = twoVillages(helper, 0L);
        try {
            CaravanData.Caravan caravan = Caravans.send(server, setup.origin, setup.destination);
            class_3989 trader = arrived(helper, caravan);
            class_3222 player = player(helper, TRADER_AT.method_10078());
            int sell = offerSelling(trader, class_1802.field_8858);
            int buy = offerBuying(trader, class_1802.field_8684);
            long sandPrice = caravan.values().get(sell);
            long logPayout = caravan.values().get(buy);
            int logLot = trader.method_8264().get(buy).method_19272().method_7947();

            // Each side is one minor unit short: the purse of one log payout and the player's
            // balance of one sand lot. The player does hold a full lot of logs.
            Caravans.setPurse(server, caravan, logPayout - 1L);
            setBalance(player, sandPrice - 1L);
            player.method_31548().method_7394(new class_1799(class_1802.field_8684, logLot));

            // A snapshot of the starting state, checked again after every failed trade so each
            // failure is shown to have moved nothing.
            Runnable unchanged = () -> {
                GameTestAsserts.assertValueEqual(helper, balance(player), sandPrice - 1L, "balance unchanged");
                GameTestAsserts.assertValueEqual(helper, caravan.purse(), logPayout - 1L, "purse unchanged");
                GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8858), 0, "no sand given");
                GameTestAsserts.assertValueEqual(helper, trader.method_8264().get(sell).method_8249(), 0, "no use counted");
                GameTestAsserts.assertValueEqual(helper, trader.method_8264().get(buy).method_8249(), 0, "no use counted");
            };

            // Can't afford the price: a message, nothing moved.
            VillagerTrading.Outcome poor = VillagerTrading.trade(player, trader, sell, false);
            helper.method_49994(poor.success(), "not enough money");
            // Single-lot purchase with too little balance fails with the insufficient-funds key.
            GameTestAsserts.assertValueEqual(helper, key(poor.message()), "tradery.error.insufficient_funds", "says why");
            unchanged.run();

            // The purse can't pay the price: said why, nothing taken.
            VillagerTrading.Outcome broke = VillagerTrading.trade(player, trader, buy, true);
            // A batch sale fails the same way when the purse cannot pay for even one lot, and the
            // logs stay with the player.
            helper.method_49994(broke.success(), "the purse can't pay");
            GameTestAsserts.assertValueEqual(helper, key(broke.message()), "tradery.caravan.no_money", "says why");
            GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8684), logLot, "logs kept");
            unchanged.run();

            // A lot short of what it takes: nothing given out.
            player.method_31548().method_5448();
            // The inventory now holds one log fewer than a lot, and the purse can pay, so the
            // missing log is the only reason this sale fails.
            player.method_31548().method_7394(new class_1799(class_1802.field_8684, logLot - 1));
            Caravans.setPurse(server, caravan, logPayout);
            VillagerTrading.Outcome fewLogs = VillagerTrading.trade(player, trader, buy, false);
            helper.method_49994(fewLogs.success(), "one log short");
            GameTestAsserts.assertValueEqual(helper, key(fewLogs.message()), "tradery.vending.not_enough_items", "says why");
            GameTestAsserts.assertValueEqual(helper, caravan.purse(), logPayout, "nothing paid out");
            GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8684), logLot - 1, "logs kept");
            // The purse goes back to one short so the unchanged snapshot still holds.
            Caravans.setPurse(server, caravan, logPayout - 1L);
            unchanged.run();

            // A stale window: a bad index is not an exception, and re-reads the current offers.
            helper.method_49994(VillagerTrading.trade(player, trader, -1, false).success(), "negative index");
            // -1 and size() are both outside the offer list. Each fails without throwing, and
            // nothing changes.
            helper.method_49994(VillagerTrading.trade(player, trader, trader.method_8264().size(), false).success(),
                    "no such offer");
            unchanged.run();
            // A balance big enough for any price, so only the offer's state can stop the purchase.
            setBalance(player, sandPrice * 100L);
            // method_8254 on the sand offer leaves it as the test's "sold out" case.
            trader.method_8264().get(sell).method_8254();
            VillagerTrading.Outcome soldOut = VillagerTrading.trade(player, trader, sell, false);
            helper.method_49994(soldOut.success(), "sold out");
            GameTestAsserts.assertValueEqual(helper, key(soldOut.message()), "tradery.caravan.sold_out", "says why");
            GameTestAsserts.assertValueEqual(helper, balance(player), sandPrice * 100L, "nothing paid");

            // A caravan that has closed trades with no one.
            Caravans.close(server, caravan);
            // The origin started with no treasury, so after closing it holds exactly the purse,
            // logPayout - 1.
            GameTestAsserts.assertValueEqual(helper, setup.origin.treasury(), logPayout - 1L, "the purse went home");
            // method_19275 on the buy offer and one more log restore a full lot, so the only thing
            // left blocking the sale is the closed caravan.
            trader.method_8264().get(buy).method_19275();
            player.method_31548().method_7394(new class_1799(class_1802.field_8684, 1));
            VillagerTrading.Outcome closed = VillagerTrading.trade(player, trader, buy, false);
            helper.method_49994(closed.success(), "the caravan is over");
            GameTestAsserts.assertValueEqual(helper, key(closed.message()), "tradery.caravan.closed", "says why");
            // The extra log brings the held count back to logLot, none of which was taken.
            GameTestAsserts.assertValueEqual(helper, count(player, class_1802.field_8684), logLot, "logs kept");
            GameTestAsserts.assertValueEqual(helper, balance(player), sandPrice * 100L, "nothing paid");
            GameTestAsserts.assertValueEqual(helper, setup.origin.treasury(), logPayout - 1L, "nothing paid from anywhere");
        } finally {
            cleanUp(helper, setup);
        }
        helper.method_36036();
    }

    /* ---------------- caravans: the purse rides home when they don't ---------------- */

    public static void caravanLeavesPurseHome(class_4516 helper) {
        MinecraftServer server = server(helper);
        long treasury = 5_000L;
        Setup setup = twoVillages(helper, treasury);
        try {
            CaravanData.Caravan caravan = Caravans.send(server, setup.origin, setup.destination);
            // The purse the caravan actually took, recorded before arrival so the final treasury
            // can be worked out.
            long purse = caravan.purse();
            class_3989 trader = arrived(helper, caravan);

            // While its trader is there, it stays on the board.
            Caravans.update(helper.method_35943(), caravan);
            // update keeps a caravan registered while its trader is still in the world.
            helper.method_46226(CaravanData.get(server).get(caravan.id()) != null, "still at the market while the trader is there");

            // It traded: the purse grew. Then everyone went home.
            Caravans.setPurse(server, caravan, purse + 123L);
            // Stands in for trading by raising the purse by 123, then removes the llamas and
            // trader found within 16 blocks.
            for (class_3986 llama : helper.method_35943().method_18467(class_3986.class,
                    trader.method_5829().method_1014(16.0))) {
                llama.method_31472();
            }
            trader.method_31472();
            // With the trader gone, update closes the caravan and sends the whole purse, earnings
            // included, back to the origin.
            Caravans.update(helper.method_35943(), caravan);

            helper.method_46226(CaravanData.get(server).get(caravan.id()) == null, "gone with its trader");
            // treasury - purse + purse + 123 equals the starting treasury plus 123. For example,
            // 5000 - 800 + 923 = 5123.
            GameTestAsserts.assertValueEqual(helper, setup.origin.treasury(), treasury - purse + purse + 123L,
                    "the purse and its earnings went home");
            // Once the caravan is closed, the destination's board no longer shows a caravan at the
            // market.
            helper.method_49994(VillageCommerce.caravanNews(server, setup.destination).stream()
                    .map(VillageCommerceGameTests::key)
                    .anyMatch(k -> k.equals("tradery.caravan.news.here")), "no caravan at the destination's market any more");
        } finally {
            cleanUp(helper, setup);
        }
        helper.method_36036();
    }

    /* ---------------- raid outcomes ---------------- */

    public static void raidOutcomes(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        floor(helper);
        class_1646 a = villager(helper, new class_2338(1, 1, 1), BELL, class_3854.field_17073);
        class_1646 b = villager(helper, new class_2338(2, 1, 1), BELL, class_3854.field_17073);
        VillageState village = village(helper, BELL);
        // Prosperity 1000 and treasury 1000, and two villagers with 1000 each in their wallets, so
        // each loss is easy to check against 1000.
        Villages.set(server, village, 1000.0, 1000L);
        long today = today(helper);
        VillagerLedger ledger = VillagerLedger.get(server);
        ledger.setWallet(a.method_5667(), 1000L, today);
        ledger.setWallet(b.method_5667(), 1000L, today);
        // The village projects' raid-loss effect scales both the prosperity lost and the money
        // lost.
        double raidLoss = VillageProjects.effects(village).raidLoss();

        // While not raiding, the outcome doesn't count.
        VillageRaids.observe(level, village, VillageRaids.Seen.LOSS);
        // An outcome counts only after the same raid has been seen ONGOING; a LOSS alone leaves
        // the treasury alone.
        GameTestAsserts.assertValueEqual(helper, village.treasury(), 1000L, "an outcome without a raid seen going on changes nothing");

        // It is seen going on.
        VillageRaids.observe(level, village, VillageRaids.Seen.ONGOING);
        helper.method_46226(village.events().raidActive(), "a raid is going on");

        // It was lost: prosperity and money go to the raiders.
        VillageRaids.observe(level, village, VillageRaids.Seen.LOSS);
        helper.method_49994(village.events().raidActive(), "over");
        // The expected prosperity is 1000 × (1 - configured loss × raidLoss). For example, a
        // configured loss of 0.2 with raidLoss 1.0 leaves 800.
        double expected = 1000.0 * (1.0 - config().threats().raidLossProsperity() * raidLoss);
        helper.method_46226(Math.abs(village.prosperity() - expected) < 1.0e-6,
                "prosperity lost: " + village.prosperity() + " vs " + expected);
        // The cast truncates. raidLoss 1.0 keeps 500 and raidLoss 0.5 keeps 750. Each wallet
        // started at 1000 as well, so it keeps the same amount.
        long kept = 1000L - (long) (500.0 * raidLoss); // half the treasury, scaled by the raid loss effect
        GameTestAsserts.assertValueEqual(helper, village.treasury(), kept, "half the treasury lost");
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.wallet(a, today), kept, "half a villager's money lost");
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.wallet(b, today), kept, "every villager's");

        // Only once: the same outcome seen again changes nothing.
        VillageRaids.observe(level, village, VillageRaids.Seen.LOSS);
        // raidActive was cleared by the first LOSS, so seeing it again does not apply the loss a
        // second time.
        GameTestAsserts.assertValueEqual(helper, village.treasury(), kept, "applied once");

        // And a won one brings it back — from where it was, not from the loss.
        double before = village.prosperity();
        helper.method_49994(Villages.restorationDue(server, village), "no restoration yet");
        // The raid must be seen going on first; otherwise VICTORY would be ignored, as the lone
        // LOSS was at the start.
        VillageRaids.observe(level, village, VillageRaids.Seen.ONGOING);
        VillageRaids.observe(level, village, VillageRaids.Seen.VICTORY);
        // A win adds the configured amount to the prosperity left after the loss, rather than
        // undoing the loss.
        helper.method_46226(Math.abs(village.prosperity() - (before + config().threats().raidWinProsperity())) < 1.0e-6,
                "a won raid brings prosperity");
        helper.method_46226(Villages.restorationDue(server, village), "restoration orders on the board");
        // Winning does not touch the treasury.
        GameTestAsserts.assertValueEqual(helper, village.treasury(), kept, "the treasury is safe");

        // A raid begun and gone without being seen is forgotten, quietly.
        VillageRaids.observe(level, village, VillageRaids.Seen.ONGOING);
        // NONE after ONGOING clears raidActive without applying any outcome, so wallets keep what
        // they had.
        VillageRaids.observe(level, village, VillageRaids.Seen.NONE);
        helper.method_49994(village.events().raidActive(), "a raid that stopped unseen is forgotten");
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.wallet(a, today), kept, "and changes nothing");

        a.method_31472();
        b.method_31472();
        // Puts the village back at zero prosperity and treasury for later tests.
        Villages.set(server, village, 0.0, 0L);
        helper.method_36036();
    }
}
