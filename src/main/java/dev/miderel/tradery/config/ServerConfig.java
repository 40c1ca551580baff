/*
 * Holds every server setting as a tree of immutable records, with one nested record for each
 * top-level key of the JSON file. Each section pairs a DEFAULT instance with a CODEC, and each
 * field in that CODEC is built by ConfigCodecs.field from a key name, a value codec and the
 * section's default for that key. The outer CODEC nests the section codecs in the same way.
 * TraderyConfig.load encodes DEFAULT to write a missing file, or parses an existing one with
 * CODEC, and merges COMMENTS with VillagesConfig.COMMENTS for the help lines. Callers such as
 * EconomyService read the current instance through TraderyConfig.server() each time they need it.
 */
package dev.miderel.tradery.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.vending.DisplayAnimation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * The server's settings, read from {@code config/tradery-server.json}. Every key is optional and falls back to its
 * default; a value out of its range is refused and the default used.
 */
public record ServerConfig(
    CurrencySection currency,
    EconomySection economy,
    PaySection pay,
    VendingSection vending,
    OreSection ore,
    HistorySection history,
    LogSection log,
    VillagersSection villagers,
    MarketSection market,
    VillagerTradingSection villagerTrading,
    VillagesConfig villages,
    TradeCratesSection tradeCrates,
    IntegrationsSection integrations
) {
    /**
     * EconomyService.defaultCurrency builds a new SimpleCurrency from this section on every call,
     * so a reloaded name, symbol or decimal count takes effect without a restart; decimals is
     * limited to 0..6.
     */
    public record CurrencySection(String name, String symbol, int decimals) {
        static final CurrencySection DEFAULT = new CurrencySection("Coins", "c", 2);

        /**
         * DEFAULT must stay above CODEC, here and in every section, because
         * RecordCodecBuilder.create runs the builder lambda at once and reads DEFAULT's fields
         * during static initialization; if CODEC came first, DEFAULT would still be null.
         */
        static final Codec<CurrencySection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.STRING, "name", DEFAULT.name).forGetter(CurrencySection::name),
            ConfigCodecs.field(Codec.STRING, "symbol", DEFAULT.symbol).forGetter(CurrencySection::symbol),
            ConfigCodecs.field(Codec.intRange(0, 6), "decimals", DEFAULT.decimals).forGetter(CurrencySection::decimals)
        ).apply(i, CurrencySection::new));
    }

    /**
     * maxBalance is in whole currency units. EconomyService.maxBalance converts it with the
     * currency's toMinor, and EconomyService.refusal skips the cap when the converted value is 0.
     * The cap never applies to the infinite server account.
     */
    public record EconomySection(BigDecimal maxBalance) {
        /**
         * The default cap is one billion whole units.
         */
        static final EconomySection DEFAULT = new EconomySection(BigDecimal.valueOf(1_000_000_000L));

        /**
         * Uses ConfigCodecs.NON_NEGATIVE, the same codec as every other money amount in this file.
         */
        static final Codec<EconomySection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "maxBalance", DEFAULT.maxBalance)
                .forGetter(EconomySection::maxBalance)
        ).apply(i, EconomySection::new));
    }

    /** Player payments: the section has no keys yet. */
    public record PaySection() {
        static final PaySection DEFAULT = new PaySection();

        /**
         * Codec.unit decodes to DEFAULT whatever the "pay" object holds and encodes as an empty
         * object, so a newly written file has an empty "pay" entry.
         */
        static final Codec<PaySection> CODEC = Codec.unit(DEFAULT);
    }

    /**
     * EconomyService.transfer sends its fee to the server account; feePercent is the setting
     * behind that share for shop sales.
     */
    public record VendingSection(BigDecimal feePercent, int maxPerPlayer, DisplayAnimation defaultAnimation) {
        /**
         * The defaults are a 2 percent fee, 16 shop blocks per player, and SPIN as the display
         * animation.
         */
        static final VendingSection DEFAULT = new VendingSection(BigDecimal.valueOf(2), 16, DisplayAnimation.SPIN);

        /**
         * maxPerPlayer accepts 0..10_000. A defaultAnimation name that ConfigCodecs.enumCodec does
         * not accept for DisplayAnimation is refused, and SPIN applies instead.
         */
        static final Codec<VendingSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(ConfigCodecs.PERCENT, "feePercent", DEFAULT.feePercent).forGetter(VendingSection::feePercent),
            ConfigCodecs.field(Codec.intRange(0, 10_000), "maxPerPlayer", DEFAULT.maxPerPlayer)
                .forGetter(VendingSection::maxPerPlayer),
            ConfigCodecs.field(ConfigCodecs.enumCodec(DisplayAnimation.class), "defaultAnimation", DEFAULT.defaultAnimation)
                .forGetter(VendingSection::defaultAnimation)
        ).apply(i, VendingSection::new));
    }

    /** Damps what villagers earn while the money supply is above its target. */
    public record InflationDamping(boolean enabled, BigDecimal targetSupply, double minFactor) {
        /**
         * Damping is on by default, with a target supply of one million whole units and a floor
         * factor of 0.25.
         */
        static final InflationDamping DEFAULT = new InflationDamping(true, BigDecimal.valueOf(1_000_000L), 0.25);

        /**
         * minFactor is kept within 0..1 by doubleRange, and targetSupply must be non-negative.
         */
        static final Codec<InflationDamping> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(InflationDamping::enabled),
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "targetSupply", DEFAULT.targetSupply)
                .forGetter(InflationDamping::targetSupply),
            ConfigCodecs.field(Codec.doubleRange(0, 1), "minFactor", DEFAULT.minFactor).forGetter(InflationDamping::minFactor)
        ).apply(i, InflationDamping::new));
    }

    /**
     * inflationDamping is a nested object, not a flat key, so it has its own DEFAULT and CODEC.
     */
    public record OreSection(boolean enabled, boolean directToBalance, InflationDamping inflationDamping) {
        /**
         * By default ore is enabled and coins are not paid straight onto the balance.
         */
        static final OreSection DEFAULT = new OreSection(true, false, InflationDamping.DEFAULT);

        /**
         * The nested object is read with InflationDamping.CODEC, so each of its keys is optional
         * on its own, like the top-level keys.
         */
        static final Codec<OreSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(OreSection::enabled),
            ConfigCodecs.field(Codec.BOOL, "directToBalance", DEFAULT.directToBalance).forGetter(OreSection::directToBalance),
            ConfigCodecs.field(InflationDamping.CODEC, "inflationDamping", DEFAULT.inflationDamping)
                .forGetter(OreSection::inflationDamping)
        ).apply(i, OreSection::new));
    }

    /**
     * HistoryData.add receives this value on every recorded change and trims to it then. A lower
     * value therefore drops old entries only when the next change is recorded.
     */
    public record HistorySection(int maxEntries) {
        static final HistorySection DEFAULT = new HistorySection(10_000);

        /**
         * The lower bound of 1 means the newest entry is always kept; the upper bound limits how
         * long HistoryData.of's full scan can get.
         */
        static final Codec<HistorySection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.intRange(1, 1_000_000), "maxEntries", DEFAULT.maxEntries).forGetter(HistorySection::maxEntries)
        ).apply(i, HistorySection::new));
    }

    /**
     * Read on each transfer, so a reload applies at once.
     */
    public record LogSection(boolean transactions) {
        static final LogSection DEFAULT = new LogSection(false);

        /**
         * When true, EconomyService.transfer logs one line per successful transfer, including
         * deposits and withdrawals, which go through transfer. setBalance bypasses transfer and is
         * not logged.
         */
        static final Codec<LogSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "transactions", DEFAULT.transactions).forGetter(LogSection::transactions)
        ).apply(i, LogSection::new));
    }

    /** A villager's daily wage by level; {@code none} for one without a profession. */
    public record Wages(BigDecimal none, List<BigDecimal> levels) {
        /**
         * The default wage is 2 for a villager without a profession, then 4, 6, 8, 10 and 12 for
         * levels 1 to 5.
         */
        static final Wages DEFAULT = new Wages(BigDecimal.valueOf(2), List.of(BigDecimal.valueOf(4),
                BigDecimal.valueOf(6), BigDecimal.valueOf(8), BigDecimal.valueOf(10), BigDecimal.valueOf(12)));

        /**
         * flatXmap runs sizeCheck(1, 16) only when reading; encoding passes the list through
         * DataResult::success unchecked. The lower bound of 1 is what keeps forLevel from indexing
         * an empty list.
         */
        static final Codec<Wages> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "none", DEFAULT.none).forGetter(Wages::none),
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE.listOf().flatXmap(ConfigCodecs.sizeCheck(1, 16),
                com.mojang.serialization.DataResult::success), "levels", DEFAULT.levels).forGetter(Wages::levels)
        ).apply(i, Wages::new));

        /** The wage of a villager at {@code level} (1 and up); past the last entry the last one applies. */
        public BigDecimal forLevel(int level) {
            // Clamps the level to at most size, subtracts one for a zero-based index, and floors
            // that at 0. With the default five levels: level 3 gives index 2 (wage 8), level 9
            // gives min(9,5)-1 = 4 (wage 12), and level 0 or any negative level gives max(0,-1) =
            // 0 (wage 4).
            return levels.get(Math.max(0, Math.min(level, levels.size()) - 1));
        }
    }

    /**
     * This record has 16 components, the most that RecordCodecBuilder's group accepts, so any
     * further key has to go into a nested record such as Wages.
     */
    public record VillagersSection(boolean enabled, boolean requireHomeAndJob, int visitRadius, int checkIntervalTicks,
            double visitChance, int browseTicks, int walkTimeoutTicks, int customerCooldownTicks, int maxLotsPerVisit,
            Wages wages, int walletDays, BigDecimal dailyCapPerVillage, double maxPriceRatio, double gougingRatio,
            double demandDropPerLot, double demandRecoveryPerDay) {
        /**
         * The arguments are positional and follow the component order. For example, 32 is
         * visitRadius, 200 is checkIntervalTicks (10 seconds at 20 ticks per second), 2400 is
         * customerCooldownTicks (two minutes), 3 is walletDays, and 1.5 and 1.25 are maxPriceRatio
         * and gougingRatio. Swapping two components of the same type would compile and silently
         * exchange their values.
         */
        static final VillagersSection DEFAULT = new VillagersSection(true, true, 32, 200, 0.25, 100, 600, 2400, 2,
                Wages.DEFAULT, 3, BigDecimal.valueOf(200), 1.5, 1.25, 0.1, 0.25);

        /**
         * Fields must be listed in constructor order, because apply hands them positionally to
         * VillagersSection::new. Most tick ranges stop at 24_000, one in-game day;
         * customerCooldownTicks goes to 240_000. maxPriceRatio and gougingRatio are each checked
         * alone within 0..100, not against each other.
         */
        static final Codec<VillagersSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(VillagersSection::enabled),
            ConfigCodecs.field(Codec.BOOL, "requireHomeAndJob", DEFAULT.requireHomeAndJob)
                .forGetter(VillagersSection::requireHomeAndJob),
            ConfigCodecs.field(Codec.intRange(4, 128), "visitRadius", DEFAULT.visitRadius).forGetter(VillagersSection::visitRadius),
            ConfigCodecs.field(Codec.intRange(20, 24_000), "checkIntervalTicks", DEFAULT.checkIntervalTicks)
                .forGetter(VillagersSection::checkIntervalTicks),
            ConfigCodecs.field(Codec.doubleRange(0, 1), "visitChance", DEFAULT.visitChance).forGetter(VillagersSection::visitChance),
            ConfigCodecs.field(Codec.intRange(0, 6000), "browseTicks", DEFAULT.browseTicks).forGetter(VillagersSection::browseTicks),
            ConfigCodecs.field(Codec.intRange(20, 24_000), "walkTimeoutTicks", DEFAULT.walkTimeoutTicks)
                .forGetter(VillagersSection::walkTimeoutTicks),
            ConfigCodecs.field(Codec.intRange(0, 240_000), "customerCooldownTicks", DEFAULT.customerCooldownTicks)
                .forGetter(VillagersSection::customerCooldownTicks),
            ConfigCodecs.field(Codec.intRange(1, 64), "maxLotsPerVisit", DEFAULT.maxLotsPerVisit)
                .forGetter(VillagersSection::maxLotsPerVisit),
            ConfigCodecs.field(Wages.CODEC, "wages", DEFAULT.wages).forGetter(VillagersSection::wages),
            ConfigCodecs.field(Codec.intRange(1, 365), "walletDays", DEFAULT.walletDays).forGetter(VillagersSection::walletDays),
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "dailyCapPerVillage", DEFAULT.dailyCapPerVillage)
                .forGetter(VillagersSection::dailyCapPerVillage),
            ConfigCodecs.field(Codec.doubleRange(0, 100), "maxPriceRatio", DEFAULT.maxPriceRatio)
                .forGetter(VillagersSection::maxPriceRatio),
            ConfigCodecs.field(Codec.doubleRange(0, 100), "gougingRatio", DEFAULT.gougingRatio)
                .forGetter(VillagersSection::gougingRatio),
            ConfigCodecs.field(Codec.doubleRange(0, 1), "demandDropPerLot", DEFAULT.demandDropPerLot)
                .forGetter(VillagersSection::demandDropPerLot),
            ConfigCodecs.field(Codec.doubleRange(0, 1), "demandRecoveryPerDay", DEFAULT.demandRecoveryPerDay)
                .forGetter(VillagersSection::demandRecoveryPerDay)
        ).apply(i, VillagersSection::new));
    }

    /**
     * Prices are non-negative whole-unit amounts, like the other money settings.
     */
    public record MarketSection(boolean enabled, int weight, BigDecimal emeraldSellPrice, BigDecimal emeraldBuyPrice) {
        /**
         * By default stalls are enabled with weight 2, an emerald sell price of 2 and a buy price
         * of 1.
         */
        static final MarketSection DEFAULT = new MarketSection(true, 2, BigDecimal.valueOf(2), BigDecimal.ONE);

        /**
         * weight accepts 0..100, and the two prices are checked independently of each other.
         */
        static final Codec<MarketSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(MarketSection::enabled),
            ConfigCodecs.field(Codec.intRange(0, 100), "weight", DEFAULT.weight).forGetter(MarketSection::weight),
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "emeraldSellPrice", DEFAULT.emeraldSellPrice)
                .forGetter(MarketSection::emeraldSellPrice),
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "emeraldBuyPrice", DEFAULT.emeraldBuyPrice)
                .forGetter(MarketSection::emeraldBuyPrice)
        ).apply(i, MarketSection::new));
    }

    public record VillagerTradingSection(boolean enabled, BigDecimal emeraldValue) {
        /**
         * By default trading is enabled, and per the help text one emerald is worth one whole
         * unit.
         */
        static final VillagerTradingSection DEFAULT = new VillagerTradingSection(true, BigDecimal.ONE);

        /**
         * An emeraldValue of 0 passes NON_NEGATIVE, so free trades are allowed.
         */
        static final Codec<VillagerTradingSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(VillagerTradingSection::enabled),
            ConfigCodecs.field(ConfigCodecs.NON_NEGATIVE, "emeraldValue", DEFAULT.emeraldValue)
                .forGetter(VillagerTradingSection::emeraldValue)
        ).apply(i, VillagerTradingSection::new));
    }

    /**
     * visitChance and browseTicks have the same ranges as the villagers keys of the same names,
     * but they are separate keys with their own values.
     */
    public record TradeCratesSection(boolean enabled, boolean hoppers, double visitChance, int browseTicks,
            int maxTradesPerVisit) {
        /**
         * By default crates and hoppers are enabled, with a 0.25 visit chance, 100 browse ticks
         * and 3 trades per visit.
         */
        static final TradeCratesSection DEFAULT = new TradeCratesSection(true, true, 0.25, 100, 3);

        static final Codec<TradeCratesSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "enabled", DEFAULT.enabled).forGetter(TradeCratesSection::enabled),
            ConfigCodecs.field(Codec.BOOL, "hoppers", DEFAULT.hoppers).forGetter(TradeCratesSection::hoppers),
            ConfigCodecs.field(Codec.doubleRange(0, 1), "visitChance", DEFAULT.visitChance).forGetter(TradeCratesSection::visitChance),
            ConfigCodecs.field(Codec.intRange(0, 6000), "browseTicks", DEFAULT.browseTicks).forGetter(TradeCratesSection::browseTicks),
            ConfigCodecs.field(Codec.intRange(1, 64), "maxTradesPerVisit", DEFAULT.maxTradesPerVisit)
                .forGetter(TradeCratesSection::maxTradesPerVisit)
        ).apply(i, TradeCratesSection::new));
    }

    public record MapsSection(boolean villages, boolean shops, int updateSeconds) {
        /**
         * Both map layers are on by default and refresh every 60 seconds.
         */
        static final MapsSection DEFAULT = new MapsSection(true, true, 60);

        /**
         * updateSeconds accepts 5..3600.
         */
        static final Codec<MapsSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(Codec.BOOL, "villages", DEFAULT.villages).forGetter(MapsSection::villages),
            ConfigCodecs.field(Codec.BOOL, "shops", DEFAULT.shops).forGetter(MapsSection::shops),
            ConfigCodecs.field(Codec.intRange(5, 3600), "updateSeconds", DEFAULT.updateSeconds).forGetter(MapsSection::updateSeconds)
        ).apply(i, MapsSection::new));
    }

    /**
     * Holds only the maps settings; another integration would be added as a component here and a
     * field in its CODEC.
     */
    public record IntegrationsSection(MapsSection maps) {
        static final IntegrationsSection DEFAULT = new IntegrationsSection(MapsSection.DEFAULT);

        static final Codec<IntegrationsSection> CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfigCodecs.field(MapsSection.CODEC, "maps", DEFAULT.maps).forGetter(IntegrationsSection::maps)
        ).apply(i, IntegrationsSection::new));
    }

    /**
     * These are the values written when the file is missing, and the value load returns when the
     * file cannot be read or parsed. It must stay above CODEC, which reads each section default
     * from it.
     */
    public static final ServerConfig DEFAULT = new ServerConfig(CurrencySection.DEFAULT, EconomySection.DEFAULT,
        PaySection.DEFAULT, VendingSection.DEFAULT, OreSection.DEFAULT, HistorySection.DEFAULT, LogSection.DEFAULT,
        VillagersSection.DEFAULT, MarketSection.DEFAULT, VillagerTradingSection.DEFAULT, VillagesConfig.DEFAULT,
        TradeCratesSection.DEFAULT, IntegrationsSection.DEFAULT);

    /**
     * Each key string here is a JSON key and the first segment of every COMMENTS path. Renaming
     * one unlinks its help lines, and the old key in existing files is no longer read for that
     * section.
     */
    static final Codec<ServerConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
        ConfigCodecs.field(CurrencySection.CODEC, "currency", DEFAULT.currency).forGetter(ServerConfig::currency),
        ConfigCodecs.field(EconomySection.CODEC, "economy", DEFAULT.economy).forGetter(ServerConfig::economy),
        ConfigCodecs.field(PaySection.CODEC, "pay", DEFAULT.pay).forGetter(ServerConfig::pay),
        ConfigCodecs.field(VendingSection.CODEC, "vending", DEFAULT.vending).forGetter(ServerConfig::vending),
        ConfigCodecs.field(OreSection.CODEC, "ore", DEFAULT.ore).forGetter(ServerConfig::ore),
        ConfigCodecs.field(HistorySection.CODEC, "history", DEFAULT.history).forGetter(ServerConfig::history),
        ConfigCodecs.field(LogSection.CODEC, "log", DEFAULT.log).forGetter(ServerConfig::log),
        ConfigCodecs.field(VillagersSection.CODEC, "villagers", DEFAULT.villagers).forGetter(ServerConfig::villagers),
        ConfigCodecs.field(MarketSection.CODEC, "market", DEFAULT.market).forGetter(ServerConfig::market),
        ConfigCodecs.field(VillagerTradingSection.CODEC, "villagerTrading", DEFAULT.villagerTrading)
            .forGetter(ServerConfig::villagerTrading),
        ConfigCodecs.field(VillagesConfig.CODEC, "villages", DEFAULT.villages).forGetter(ServerConfig::villages),
        ConfigCodecs.field(TradeCratesSection.CODEC, "tradeCrates", DEFAULT.tradeCrates).forGetter(ServerConfig::tradeCrates),
        ConfigCodecs.field(IntegrationsSection.CODEC, "integrations", DEFAULT.integrations)
            .forGetter(ServerConfig::integrations)
    ).apply(i, ServerConfig::new));

    /** Help written above each key of the config file, by dotted path; the villages keys are in {@link VillagesConfig}. */
    static final Map<String, String> COMMENTS = Map.ofEntries(
        Map.entry("currency", "The server's currency: its name, symbol and decimal places"),
        Map.entry("economy.maxBalance", "The most money one account may hold"),
        Map.entry("vending.feePercent", "Share of every shop sale that goes to the server instead of the owner"),
        Map.entry("vending.maxPerPlayer", "Shop blocks one player may own (operators are exempt)"),
        Map.entry("vending.defaultAnimation", "How displayed items move: static, spin, bob, spin_bob or none"),
        Map.entry("ore.enabled", "Coin ore generates in new chunks"),
        Map.entry("ore.directToBalance", "Picked-up coins go straight onto the balance"),
        Map.entry("ore.inflationDamping", "Coin ore pays and villagers earn less while the money supply is above targetSupply, down to minFactor"),
        Map.entry("history.maxEntries", "Transactions kept in the history"),
        Map.entry("log.transactions", "Write every transaction to the server log"),
        Map.entry("villagers", "Villagers with money shop at players' stalls and shops"),
        Map.entry("villagers.visitChance", "Chance a villager goes shopping at each check"),
        Map.entry("villagers.wages", "Daily wage by villager level (none: without a profession)"),
        Map.entry("villagers.walletDays", "A villager's wallet holds at most this many days of wages"),
        Map.entry("villagers.dailyCapPerVillage", "What a village's villagers spend at most per day"),
        Map.entry("villagers.maxPriceRatio", "Villagers pay at most this times the fair price"),
        Map.entry("villagers.gougingRatio", "Past this times the fair price a shop is shunned"),
        Map.entry("market", "Market stalls in new villages, and the emerald prices of their offers"),
        Map.entry("villagerTrading", "Villagers' trade windows priced in money: one emerald is worth emeraldValue"),
        Map.entry("tradeCrates", "Trade crates villagers fill from their offers (hoppers: hoppers may use them)"),
        Map.entry("integrations.maps", "Villages and shops on web maps, refreshed every updateSeconds")
    );
}
