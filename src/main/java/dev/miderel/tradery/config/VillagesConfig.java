/*
 * Describes and validates the village-economy section of the configuration. It is a top-level
 * record of six scalar settings and ten nested records, and each record has a DEFAULT instance and
 * a Mojang Codec. The codecs bound most numeric fields with Codec.intRange or Codec.doubleRange;
 * both bounds are inclusive. The top-level CODEC composes the nested codecs, and each field is
 * tied to its key and the matching DEFAULT value. Levels adds a cross-field check after decoding
 * so that its parallel lists line up. COMMENTS holds help texts keyed by dotted paths that mirror
 * the codec field names under "villages".
 */
package dev.miderel.tradery.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The village economy: each loaded village is counted periodically, grows into higher levels
 * with its prosperity, posts orders on its village board, sends caravans to other villages,
 * runs market days and taxes player trade.
 */
public record VillagesConfig(
    int censusIntervalTicks,
    double prosperityDecayPerDay,
    BigDecimal treasuryPerVillager,
    int treasuryDays,
    BigDecimal tradeTaxPercent,
    int boardRadius,
    Levels levels,
    Orders orders,
    Suppliers suppliers,
    Caravans caravans,
    MarketDay marketDay,
    Rent rent,
    Threats threats,
    Buildings buildings,
    Festival festival,
    Council council
) {
    /**
     * Parallel per-level lists: entry k of every list belongs to the level reached at prosperity
     * thresholds[k]. The decode check keeps all six lists the same length.
     */
    public record Levels(
        List<Double> thresholds,
        List<Double> wageMultiplier,
        List<Integer> ordersPerDay,
        List<Integer> marketDayEvery,
        List<Double> spendCapMultiplier,
        List<BigDecimal> rentPerDay
    ) {
        /**
         * Four levels. This passes check: the thresholds start at 0, grow 0 < 300 < 1500 < 5000,
         * and every list has four entries. BigDecimal.valueOf keeps the rents exact whole numbers.
         */
        static final Levels DEFAULT = new Levels(
            List.of(0.0, 300.0, 1500.0, 5000.0),
            List.of(1.0, 1.25, 1.5, 2.0),
            List.of(3, 4, 5, 6),
            List.of(7, 5, 4, 3),
            List.of(1.0, 1.5, 2.0, 3.0),
            List.of(BigDecimal.valueOf(5), BigDecimal.TEN, BigDecimal.valueOf(20), BigDecimal.valueOf(40)));

        /**
         * The explicit <Levels> type witness is needed because flatXmap is chained on create's
         * result, and Java cannot infer the lambda's type through the chained call. Each element
         * is range-checked first. On decode, each list then goes through ConfigCodecs.sizeCheck(1,
         * 16), and the built record goes through check. On encode, both steps are
         * DataResult::success, so nothing is re-validated when writing.
         */
        static final Codec<Levels> CODEC = RecordCodecBuilder.<Levels>create(i -> i.group(
            ConfigCodecs.field(Codec.doubleRange(0, 1e9).listOf().flatXmap(ConfigCodecs.sizeCheck(1, 16), DataResult::success),
                "thresholds", DEFAULT.thresholds).forGetter(Levels::thresholds),
            ConfigCodecs.field(Codec.doubleRange(0, 100).listOf().flatXmap(ConfigCodecs.sizeCheck(1, 16), DataResult::success),
                "wageMultiplier", DEFAULT.wageMultiplier).forGetter(Levels::wageMultiplier),
            ConfigCodecs.field(Codec.intRange(0, 20).listOf().flatXmap(ConfigCodecs.sizeCheck(1, 16), DataResult::success),
                "ordersPerDay", DEFAULT.ordersPerDay).forGetter(Levels::ordersPerDay),
            ConfigCodecs.field(Codec.intRange(1, 365).listOf().flatXmap(ConfigCodecs.sizeCheck(1, 16), DataResult::success),
                "marketDayEvery", DEFAULT.marketDayEvery).forGetter(Levels::marketDayEvery),
            ConfigCodecs.field(Codec.doubleRange(0, 100).listOf().flatXmap(ConfigCodecs.sizeCheck(1, 16), DataResult::success),
                "spendCapMultiplier", DEFAULT.spendCapMultiplier).forGetter(Levels::spendCapMultiplier),
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE.listOf().flatXmap(ConfigCodecs.sizeCheck(1, 16), DataResult::success),
                "rentPerDay", DEFAULT.rentPerDay).forGetter(Levels::rentPerDay)
        ).apply(i, Levels::new)).flatXmap(Levels::check, DataResult::success);

        /**
         * Returns the first failure found, checked in a fixed order: the first threshold, then
         * growth, then list sizes. A failing level config yields an error result instead of a
         * partially valid record.
         */
        private static DataResult<Levels> check(Levels l) {
            // The threshold count defines the number of levels; every other list is measured
            // against it.
            int n = l.thresholds.size();
            // The Double is unboxed and compared numerically, so [100, 300] is rejected here. This
            // get(0) relies on the list holding at least one entry.
            if (l.thresholds.get(0) != 0.0) return DataResult.error(() -> "villages.levels.thresholds must start at 0");
            // Starts at 1 so that each threshold is compared with the one before it.
            for (int i = 1; i < n; i++) {
                // Strictly increasing: [0, 300, 300] fails at i = 2 because 300 <= 300, and [0,
                // 300, 200] fails there too.
                if (l.thresholds.get(i) <= l.thresholds.get(i - 1))
                    return DataResult.error(() -> "villages.levels.thresholds must grow");
            }
            // With four thresholds and only three wageMultiplier entries, this returns an error
            // whose message names 4 as the required count. Any mismatched list triggers the same
            // error, without saying which list it was.
            if (l.wageMultiplier.size() != n || l.ordersPerDay.size() != n || l.marketDayEvery.size() != n
                    || l.spendCapMultiplier.size() != n || l.rentPerDay.size() != n)
                return DataResult.error(() -> "every villages.levels list needs one entry per level (" + n + ")");
            // The same instance passes through unchanged once all checks hold.
            return DataResult.success(l);
        }

        /**
         * Equals the thresholds size, and after check this is also the size of every other level
         * list.
         */
        public int count() {
            return thresholds.size();
        }
    }

    /**
     * Board orders: rewardMarkup is bounded to 0..10 and lifetimeDays to 1..30 by the codec.
     */
    public record Orders(double rewardMarkup, int lifetimeDays) {
        /**
         * A 1.3 markup and a two-day lifetime, both inside the codec ranges.
         */
        static final Orders DEFAULT = new Orders(1.3, 2);

        /**
         * Each field falls back to the matching DEFAULT component; the group order must match the
         * constructor order for Orders::new.
         */
        static final Codec<Orders> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.doubleRange(0, 10), "rewardMarkup", DEFAULT.rewardMarkup)
                .forGetter(Orders::rewardMarkup),
            ConfigCodecs.field(Codec.intRange(1, 30), "lifetimeDays", DEFAULT.lifetimeDays)
                .forGetter(Orders::lifetimeDays)
        ).apply(i, Orders::new));
    }

    /** Villagers selling what they produce to the owners' buyback blocks. */
    public record Suppliers(boolean enabled, double minPriceRatio, int maxLotsPerVisit, int stockDays) {
        /**
         * Enabled by default, with a 0.8 price ratio, 2 lots per visit and 2 stock days.
         */
        static final Suppliers DEFAULT = new Suppliers(true, 0.8, 2, 2);

        /**
         * minPriceRatio allows 0..10, so ratios above 1 are valid. maxLotsPerVisit is capped at 64
         * and stockDays at 30.
         */
        static final Codec<Suppliers> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(Suppliers::enabled),
            ConfigCodecs.field(Codec.doubleRange(0, 10), "minPriceRatio", DEFAULT.minPriceRatio)
                .forGetter(Suppliers::minPriceRatio),
            ConfigCodecs.field(Codec.intRange(1, 64), "maxLotsPerVisit", DEFAULT.maxLotsPerVisit)
                .forGetter(Suppliers::maxLotsPerVisit),
            ConfigCodecs.field(Codec.intRange(1, 30), "stockDays", DEFAULT.stockDays)
                .forGetter(Suppliers::stockDays)
        ).apply(i, Suppliers::new));
    }

    /**
     * minLevel shares the 1..16 bound that also caps the length of the level lists.
     */
    public record Caravans(boolean enabled, int minLevel, int intervalDays, int maxDistance, int stayTicks) {
        /**
         * minLevel 3, every 3 days, up to 1500 blocks, staying 12_000 ticks; each value lies
         * inside its codec range.
         */
        static final Caravans DEFAULT = new Caravans(true, 3, 3, 1500, 12_000);

        /**
         * maxDistance is limited to 64..30_000 and stayTicks to 1200..168_000.
         */
        static final Codec<Caravans> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(Caravans::enabled),
            ConfigCodecs.field(Codec.intRange(1, 16), "minLevel", DEFAULT.minLevel).forGetter(Caravans::minLevel),
            ConfigCodecs.field(Codec.intRange(1, 365), "intervalDays", DEFAULT.intervalDays)
                .forGetter(Caravans::intervalDays),
            ConfigCodecs.field(Codec.intRange(64, 30_000), "maxDistance", DEFAULT.maxDistance)
                .forGetter(Caravans::maxDistance),
            ConfigCodecs.field(Codec.intRange(1200, 168_000), "stayTicks", DEFAULT.stayTicks)
                .forGetter(Caravans::stayTicks)
        ).apply(i, Caravans::new));
    }

    /**
     * visitMultiplier is bounded to 1..20 by the codec, so it cannot be set below 1.
     */
    public record MarketDay(boolean enabled, double visitMultiplier) {
        /**
         * Market days are on by default, with a threefold visit rate.
         */
        static final MarketDay DEFAULT = new MarketDay(true, 3.0);

        /**
         * The same name-plus-default pattern as the other nested codecs, with two fields in
         * constructor order.
         */
        static final Codec<MarketDay> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(MarketDay::enabled),
            ConfigCodecs.field(Codec.doubleRange(1, 20), "visitMultiplier", DEFAULT.visitMultiplier)
                .forGetter(MarketDay::visitMultiplier)
        ).apply(i, MarketDay::new));
    }

    /** Trading places rented from a village. */
    public record Rent(int days, double visitMultiplier) {
        /**
         * Seven rental days and a 1.5 visit multiplier.
         */
        static final Rent DEFAULT = new Rent(7, 1.5);

        /**
         * days is bounded to 1..365 and visitMultiplier to 1..10.
         */
        static final Codec<Rent> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.intRange(1, 365), "days", DEFAULT.days).forGetter(Rent::days),
            ConfigCodecs.field(Codec.doubleRange(1, 10), "visitMultiplier", DEFAULT.visitMultiplier)
                .forGetter(Rent::visitMultiplier)
        ).apply(i, Rent::new));
    }

    /** The building plans a village saves up for. */
    public record Buildings(boolean enabled, double savingsShare) {
        /**
         * Half of the daily income is set aside by default.
         */
        static final Buildings DEFAULT = new Buildings(true, 0.5);

        /**
         * savingsShare is a fraction bounded to 0..1, matching the 0..1 note in COMMENTS.
         */
        static final Codec<Buildings> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(Buildings::enabled),
            ConfigCodecs.field(Codec.doubleRange(0, 1), "savingsShare", DEFAULT.savingsShare)
                .forGetter(Buildings::savingsShare)
        ).apply(i, Buildings::new));
    }

    /** The festival at higher-level market days. */
    public record Festival(boolean enabled, int minLevel, int walletBonusDays) {
        /**
         * minLevel 3 and one bonus day.
         */
        static final Festival DEFAULT = new Festival(true, 3, 1);

        /**
         * walletBonusDays accepts 0, while minLevel has the same 1..16 bound as the other level
         * fields.
         */
        static final Codec<Festival> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(Festival::enabled),
            ConfigCodecs.field(Codec.intRange(1, 16), "minLevel", DEFAULT.minLevel)
                .forGetter(Festival::minLevel),
            ConfigCodecs.field(Codec.intRange(0, 30), "walletBonusDays", DEFAULT.walletBonusDays)
                .forGetter(Festival::walletBonusDays)
        ).apply(i, Festival::new));
    }

    /** The village patron and their specialization. */
    public record Council(
        BigDecimal patronMinContribution,
        BigDecimal patronTaxSharePercent,
        int specializationMinLevel,
        int specializationChangeDays,
        double specializationBonus
    ) {
        /**
         * BigDecimal.TEN is a percentage here, read through ConfigCodecs.PERCENT. The 0.15 bonus
         * is written in COMMENTS as +15%.
         */
        static final Council DEFAULT = new Council(BigDecimal.valueOf(100), BigDecimal.TEN, 3, 7, 0.15);

        /**
         * specializationChangeDays accepts 0, and specializationMinLevel is bounded to 1..16.
         */
        static final Codec<Council> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "patronMinContribution", DEFAULT.patronMinContribution)
                .forGetter(Council::patronMinContribution),
            ConfigCodecs.field(ConfigCodecs.PERCENT, "patronTaxSharePercent", DEFAULT.patronTaxSharePercent)
                .forGetter(Council::patronTaxSharePercent),
            ConfigCodecs.field(Codec.intRange(1, 16), "specializationMinLevel", DEFAULT.specializationMinLevel)
                .forGetter(Council::specializationMinLevel),
            ConfigCodecs.field(Codec.intRange(0, 365), "specializationChangeDays", DEFAULT.specializationChangeDays)
                .forGetter(Council::specializationChangeDays),
            ConfigCodecs.field(Codec.doubleRange(0, 10), "specializationBonus", DEFAULT.specializationBonus)
                .forGetter(Council::specializationBonus)
        ).apply(i, Council::new));
    }

    /**
     * raidLossProsperity is a share bounded to 0..1, while raidWinProsperity is an absolute amount
     * bounded to 0..1e6.
     */
    public record Threats(double raidLossProsperity, double raidWinProsperity, double restorationMarkup) {
        /**
         * A lost raid takes 0.3 of prosperity, a won raid adds 100, and restoration rewards are
         * scaled by 1.5.
         */
        static final Threats DEFAULT = new Threats(0.3, 100.0, 1.5);

        /**
         * restorationMarkup uses the same 0..10 range as the other markups in this file.
         */
        static final Codec<Threats> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.doubleRange(0, 1), "raidLossProsperity", DEFAULT.raidLossProsperity)
                .forGetter(Threats::raidLossProsperity),
            ConfigCodecs.field(Codec.doubleRange(0, 1e6), "raidWinProsperity", DEFAULT.raidWinProsperity)
                .forGetter(Threats::raidWinProsperity),
            ConfigCodecs.field(Codec.doubleRange(0, 10), "restorationMarkup", DEFAULT.restorationMarkup)
                .forGetter(Threats::restorationMarkup)
        ).apply(i, Threats::new));
    }

    /**
     * Arguments are positional and follow the record's component order, so a reordered component
     * must be mirrored here. The first six are censusIntervalTicks 600, prosperityDecayPerDay
     * 0.05, treasuryPerVillager 1, treasuryDays 7, tradeTaxPercent 10 and boardRadius 48. Declared
     * before CODEC because static fields initialize in textual order, and the codec's field
     * defaults read DEFAULT.
     */
    static final VillagesConfig DEFAULT = new VillagesConfig(
        600, 0.05, BigDecimal.ONE, 7, BigDecimal.TEN, 48,
        Levels.DEFAULT, Orders.DEFAULT, Suppliers.DEFAULT, Caravans.DEFAULT, MarketDay.DEFAULT,
        Rent.DEFAULT, Threats.DEFAULT, Buildings.DEFAULT, Festival.DEFAULT, Council.DEFAULT);

    /**
     * The group holds sixteen fields, the most that a single RecordCodecBuilder group accepts, so
     * another top-level setting would have to go into a nested record. The field order must match
     * the record components for VillagesConfig::new, including Threats before Buildings.
     * censusIntervalTicks is bounded to 20..24000 and boardRadius to 8..128.
     */
    static final Codec<VillagesConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
        ConfigCodecs.field(Codec.intRange(20, 24000), "censusIntervalTicks", DEFAULT.censusIntervalTicks)
            .forGetter(VillagesConfig::censusIntervalTicks),
        ConfigCodecs.field(Codec.doubleRange(0, 1), "prosperityDecayPerDay", DEFAULT.prosperityDecayPerDay)
            .forGetter(VillagesConfig::prosperityDecayPerDay),
        ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "treasuryPerVillager", DEFAULT.treasuryPerVillager)
            .forGetter(VillagesConfig::treasuryPerVillager),
        ConfigCodecs.field(Codec.intRange(1, 365), "treasuryDays", DEFAULT.treasuryDays)
            .forGetter(VillagesConfig::treasuryDays),
        ConfigCodecs.field(ConfigCodecs.PERCENT, "tradeTaxPercent", DEFAULT.tradeTaxPercent)
            .forGetter(VillagesConfig::tradeTaxPercent),
        ConfigCodecs.field(Codec.intRange(8, 128), "boardRadius", DEFAULT.boardRadius)
            .forGetter(VillagesConfig::boardRadius),
        ConfigCodecs.field(Levels.CODEC, "levels", DEFAULT.levels).forGetter(VillagesConfig::levels),
        ConfigCodecs.field(Orders.CODEC, "orders", DEFAULT.orders).forGetter(VillagesConfig::orders),
        ConfigCodecs.field(Suppliers.CODEC, "suppliers", DEFAULT.suppliers).forGetter(VillagesConfig::suppliers),
        ConfigCodecs.field(Caravans.CODEC, "caravans", DEFAULT.caravans).forGetter(VillagesConfig::caravans),
        ConfigCodecs.field(MarketDay.CODEC, "marketDay", DEFAULT.marketDay).forGetter(VillagesConfig::marketDay),
        ConfigCodecs.field(Rent.CODEC, "rent", DEFAULT.rent).forGetter(VillagesConfig::rent),
        ConfigCodecs.field(Threats.CODEC, "threats", DEFAULT.threats).forGetter(VillagesConfig::threats),
        ConfigCodecs.field(Buildings.CODEC, "buildings", DEFAULT.buildings).forGetter(VillagesConfig::buildings),
        ConfigCodecs.field(Festival.CODEC, "festival", DEFAULT.festival).forGetter(VillagesConfig::festival),
        ConfigCodecs.field(Council.CODEC, "council", DEFAULT.council).forGetter(VillagesConfig::council)
    ).apply(i, VillagesConfig::new));

    /**
     * Map.ofEntries builds an immutable map and throws IllegalArgumentException on a duplicate key
     * during class initialization, so each path may appear only once. A key must be kept in step
     * by hand when a codec field is renamed. Some settings, such as
     * villages.suppliers.maxLotsPerVisit and villages.caravans.maxDistance, have no entry.
     */
    static final Map<String, String> COMMENTS = Map.ofEntries(
        Map.entry("villages", "Village economy: treasury, prosperity, board orders, projects, suppliers, caravans, market days"),
        Map.entry("villages.censusIntervalTicks", "How often loaded villages count their villagers"),
        Map.entry("villages.prosperityDecayPerDay", "Share of a village's prosperity lost every in-game day (0..1)"),
        Map.entry("villages.treasuryPerVillager", "Daily treasury income per villager (times the level's wage multiplier)"),
        Map.entry("villages.treasuryDays", "The daily income fills the treasury up to this many days of it"),
        Map.entry("villages.tradeTaxPercent", "Share of what players pay villagers in the trade window that goes to the treasury"),
        Map.entry("villages.boardRadius", "A village board belongs to the nearest bell within this many blocks"),
        Map.entry("villages.levels", "One entry per village level: Hamlet, Village, Town, Trade city"),
        Map.entry("villages.levels.thresholds", "Prosperity needed for each level (the first is 0)"),
        Map.entry("villages.levels.wageMultiplier", "Villagers' daily wages and the treasury income, times this"),
        Map.entry("villages.levels.ordersPerDay", "Orders the village posts on its board every day"),
        Map.entry("villages.levels.marketDayEvery", "A market day every this many days"),
        Map.entry("villages.levels.spendCapMultiplier", "villagers.dailyCapPerVillage times this"),
        Map.entry("villages.levels.rentPerDay", "Price of a trading place per day"),
        Map.entry("villages.orders.rewardMarkup", "Order reward = fair price x amount x this"),
        Map.entry("villages.orders.lifetimeDays", "Days an order stays on the board"),
        Map.entry("villages.suppliers", "Villagers sell what they produce to players' buyback blocks"),
        Map.entry("villages.suppliers.minPriceRatio", "They sell only at this share of the fair price or more"),
        Map.entry("villages.suppliers.stockDays", "A villager's produce piles up for at most this many days"),
        Map.entry("villages.caravans", "Prosperous villages send caravans to villages of another type"),
        Map.entry("villages.caravans.stayTicks", "How long a caravan stays at the market"),
        Map.entry("villages.marketDay.visitMultiplier", "Customers and suppliers come this many times more often on a market day"),
        Map.entry("villages.rent.days", "A trading place is rented for this many days"),
        Map.entry("villages.rent.visitMultiplier", "Villagers come to a licensed owner's blocks this many times more often"),
        Map.entry("villages.threats.raidLossProsperity", "Share of prosperity (and half the treasury and wallets) lost to a lost raid"),
        Map.entry("villages.threats.raidWinProsperity", "Prosperity gained for a won raid"),
        Map.entry("villages.threats.restorationMarkup", "Rewards of the restoration orders after a raid, times this"),
        Map.entry("villages.buildings", "Villages save up for and build a well, a watchtower and a trade hall as they level up (data pack tradery/village_buildings)"),
        Map.entry("villages.buildings.savingsShare", "Share of the daily treasury income put aside while a building is pending (0..1)"),
        Map.entry("villages.festival", "On market days of villages at minLevel and up, a festival at dusk: fireworks and a wallet bonus"),
        Map.entry("villages.festival.walletBonusDays", "Days of wages every villager gets on top at the festival"),
        Map.entry("villages.council", "The village patron (its biggest contributor) and the specialization they pick"),
        Map.entry("villages.council.patronMinContribution", "A patron has given at least this to the village (projects and donations)"),
        Map.entry("villages.council.patronTaxSharePercent", "Share of the village's trade tax paid to its patron (taken out of the tax)"),
        Map.entry("villages.council.specializationMinLevel", "Village level from which the patron picks farming, crafts or trade (3: Town)"),
        Map.entry("villages.council.specializationChangeDays", "Days between two changes of the specialization"),
        Map.entry("villages.council.specializationBonus", "The specialization's bonus: 0.15 = +15% supplies, wages or visits")
    );
}
