package dev.miderel.tradery.village;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.SimpleCurrency;
import dev.miderel.tradery.vending.CounterOffer;
import dev.miderel.tradery.vending.CounterTrades;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingNotifier;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_4139;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The whole buying-at-a-player-market transaction: the price-ratio chance,
 * reputation stakes, money drawn from the villager's daily wallet, and
 * demand signals — everything that happens when one customer visits a stall.
 *
 * <p>Entry points share {@link #visit} and branch on the returned
 * {@link Result}; the sale itself goes through the stall's own trade code.
 */
public final class VillagerPurchases {

    /**
     * The reputation at which {@link #reputationFactor} reaches 2× (and its
     * negative 0.5×): the trade gossip's max value times its multiplier.
     */
    static final int REPUTATION_FOR_DOUBLE_CHANCE =
            class_4139.field_18428.field_18432 * class_4139.field_18428.field_18431;

    /** Shake-animation ticks when a villager walks away unsold. */
    static final int DECLINE_SHAKE_TICKS = 40;

    private VillagerPurchases() {
    }

    public enum Result { BOUGHT, NOT_SERVED, NOT_WANTED, NO_FAIR_PRICE, DECLINED, NO_MONEY, DAILY_CAP, FAILED }

    /** One visit outcome; {@code paid} is the settled price of the sale. */
    public record Visit(Result result, int lots, long paid, double ratio) {
        static Visit of(Result result) {
            return new Visit(result, 0, 0L, 0.0);
        }

        public boolean bought() {
            return result == Result.BOUGHT;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Clocks and identities
    // ---------------------------------------------------------------------------------------

    /** The current game day, counted from the overworld's game time. */
    public static long today(MinecraftServer server) {
        return DayCounter.get(server).today(server.method_30002().method_8532());
    }

    /**
     * Bell-centric village identity: the bell's dimension + position while
     * remembered, else the 64-block region — so everyone in a village shares
     * the daily cap.
     */
    public static String villageKey(class_1646 villager) {
        if (villager.method_18868().method_18896(class_4140.field_18440)) {
            class_4208 bell = villager.method_18868().method_18904(class_4140.field_18440).orElseThrow();
            class_2338 pos = bell.method_19446();
            // The bell's dimension is part of the key so bells at the same coordinates in
            // different dimensions stay separate.
            return "bell:" + bell.method_19442().method_29177() + ":" + pos.method_10263() + ","
                    + pos.method_10264() + "," + pos.method_10260();
        }
        class_2338 pos = villager.method_24515();
        return "region:" + villager.method_37908().method_27983().method_29177()
                + ":" + (pos.method_10263() >> 6) + "," + (pos.method_10260() >> 6);
    }

    static boolean hasProfession(class_1646 villager) {
        class_6880<class_3852> profession = VillagerCompat.profession(villager);
        // Both excluded professions take the "none" wage.
        return profession.comp_349() != class_3852.field_17051 && profession.comp_349() != class_3852.field_17062;
    }

    /** A profession-less (or nitwit) villager gets the configured "none" wage. */
    static BigDecimal wage(class_1646 villager) {
        ServerConfig.Wages wages = TraderyConfig.server().villagers().wages();
        class_3850 data = villager.method_7231();
        return hasProfession(villager) ? wages.forLevel(data.method_16925()) : wages.none();
    }

    /**
     * The global deflation cushion: 1.0 while the money supply sits at or
     * under the configured target, ramping down to {@code min-factor} as it
     * runs hot.
     */
    public static BigDecimal dampingFactor() {
        ServerConfig.InflationDamping damping = TraderyConfig.server().ore().inflationDamping();
        EconomyService economy = EconomyService.INSTANCE;
        if (!damping.enabled() || !economy.isReady()) {
            return BigDecimal.ONE;
        }
        long supply = economy.moneySupply();
        long target = toMinor(damping.targetSupply());
        // The supply <= 0 check keeps the target / supply division away from zero and negatives.
        if (supply <= target || supply <= 0) {
            return BigDecimal.ONE;
        }
        // Clamped between minFactor and 1. For example, target 1,000 and supply 4,000 give 0.25,
        // raised to minFactor when that is higher.
        double factor = Math.max(damping.minFactor(), Math.min(1.0, (double) target / supply));
        return BigDecimal.valueOf(factor);
    }

    /**
     * A major-unit amount in default-currency minor units, clamped to
     * {@code Long.MAX_VALUE} when it does not fit.
     */
    static long toMinor(BigDecimal major) {
        SimpleCurrency currency = EconomyService.INSTANCE.defaultCurrency();
        try {
            return currency.toMinor(major);
        } catch (ArithmeticException overflow) {
            // Overflow is clamped rather than thrown so a huge configured amount acts as an
            // unreachable cap.
            return Long.MAX_VALUE;
        }
    }

    /**
     * The villager's money to spend today: refilled by the daily wage and
     * capped at {@code wallet-days} of it (plus village project bonuses), as
     * kept by the {@link VillagerLedger}.
     */
    public static long wallet(class_1646 villager, long today) {
        ServerConfig.VillagersSection config = TraderyConfig.server().villagers();
        VillageState village = Villages.of(villager);
        int walletDays = config.walletDays()
                + (village == null ? 0 : VillageProjects.effects(village).walletDays());
        BigDecimal daily = dailyWageMajor(villager, village);
        long perDay = toMinor(daily);
        // The cap is computed in major units before conversion. For example, a 2.5 daily wage and
        // 3 wallet days give 7.5, converted to minor units as a whole.
        long cap = toMinor(daily.multiply(BigDecimal.valueOf(walletDays)));
        MinecraftServer server = ((class_3218) villager.method_37908()).method_8503();
        return VillagerLedger.get(server).wallet(villager.method_5667(), today, perDay, cap);
    }

    private static BigDecimal dailyWageMajor(class_1646 villager, @Nullable VillageState village) {
        double villageFactor = village == null ? 1.0 : Villages.wageFactor(village);
        return wage(villager).multiply(dampingFactor()).multiply(BigDecimal.valueOf(villageFactor));
    }

    /** The (damped) daily wage in minor units. */
    public static long dailyWage(class_1646 villager) {
        return toMinor(dailyWageMajor(villager, Villages.of(villager)));
    }

    // ---------------------------------------------------------------------------------------
    // The buying math
    // ---------------------------------------------------------------------------------------

    /**
     * Probability of buying at {@code ratio} (price ÷ fair price): certain at or
     * under fair, zero at {@code max}, linear between.
     */
    public static double priceChance(double ratio, double maxPriceRatio) {
        if (ratio <= 1.0) {
            return 1.0;
        }
        if (ratio >= maxPriceRatio) {
            return 0.0;
        }
        // Linear fall-off. For example, max 3.0 and ratio 2.0 give (3 - 2) / (3 - 1) = 0.5.
        return (maxPriceRatio - ratio) / (maxPriceRatio - 1.0);
    }

    /** Fair-price ratio for a stall sale; empty for goods without a fair price. */
    public static Optional<Double> priceRatio(VendingSettings settings) {
        return priceRatio(settings, 1.0);
    }

    public static Optional<Double> priceRatio(VendingSettings settings, double regionalFactor) {
        return priceRatio(settings.goods(), settings.perTrade(), settings.price(), regionalFactor);
    }

    /**
     * Fair-price ratio for the listed goods: the price per item against the
     * fair price scaled by {@code regionalFactor}; empty for goods without a
     * fair price or a non-positive factor. Shared by stall sales and counters.
     */
    public static Optional<Double> priceRatio(class_1799 goods, int perTrade, long price, double regionalFactor) {
        Optional<BigDecimal> fair = VillagerMarket.fairPrice(goods);
        if (fair.isEmpty() || regionalFactor <= 0.0) {
            return Optional.empty();
        }
        // The fair price is shifted into minor units with the currency's decimals, so it compares
        // directly to the stall price, which is already in minor units.
        double fairMinor = fair.get().movePointRight(EconomyService.INSTANCE.defaultCurrency().decimals())
                .doubleValue() * regionalFactor;
        if (fairMinor <= 0.0) {
            return Optional.empty();
        }
        // The price is divided per item, and perTrade is floored at 1 so a zero count cannot
        // divide by zero. For example, 300 minor for 3 items against a fair price of 50 minor
        // gives 2.0.
        return Optional.of((double) price / Math.max(1, perTrade) / fairMinor);
    }

    /** The reputation factor on the buying chance: from 0.5× up to 2×. */
    public static double reputationFactor(class_1646 villager, UUID owner) {
        int reputation = villager.method_21651().method_19073(owner, type -> true);
        // Reputation is clamped to [-1, 1] of the doubling point, so 2^scaled ranges from 0.5 to
        // 2. Half the threshold gives about 1.41.
        double scaled = Math.max(-1.0, Math.min(1.0, (double) reputation / REPUTATION_FOR_DOUBLE_CHANCE));
        return Math.pow(2.0, scaled);
    }

    /** Demand key for one item. */
    static String itemKey(class_1799 goods) {
        return class_7923.field_41178.method_10221(goods.method_7909()).toString();
    }

    /**
     * A villager's speech name for shout lines: the profession's name, passed
     * on as a translation key when it is one.
     */
    static String customerName(class_1646 villager) {
        class_2561 name = VillagerCompat.name(VillagerCompat.profession(villager));
        return name.method_10851() instanceof class_2588 translatable
                ? VendingNotifier.translatable(translatable.method_11022())
                : name.getString();
    }

    // ---------------------------------------------------------------------------------------
    // The visit engine
    // ---------------------------------------------------------------------------------------

    /** Everything {@link #visit} needs to price and sell one stall's goods. */
    private record StallOffer(UUID owner, class_1799 goods, int perTrade, long price,
            IntFunction<VendingTrades.Outcome> sell) {
    }

    /**
     * A server-side villager tries to buy from {@code vendor} once; {@code roll}
     * is the uniform {@code [0,1)} draw.
     */
    public static Visit visit(class_1646 villager, VendingBlockEntity vendor, double roll) {
        // Only server worlds and stalls owned by a player account are served; reputation and
        // ledger need the owner's UUID.
        if (!(villager.method_37908() instanceof class_3218)
                || !VendingTrades.servesVillagers(vendor)
                || !(vendor.owner() instanceof AccountId.Player owner)) {
            return Visit.of(Result.NOT_SERVED);
        }
        VendingSettings settings = vendor.settings();
        return visit(villager, new StallOffer(owner.uuid(), settings.goods(), settings.perTrade(), settings.price(),
                // the name is read at sale time
                lots -> VendingTrades.sellToVillager(vendor, customerName(villager), lots)), roll);
    }

    /**
     * The counter flavor of {@link #visit}: one row, the same engine.
     */
    public static Visit visit(class_1646 villager, MarketCounterBlockEntity counter, int index, double roll) {
        if (!(villager.method_37908() instanceof class_3218)
                || !CounterTrades.servesVillagers(counter, index)
                || !(counter.owner() instanceof AccountId.Player owner)) {
            return Visit.of(Result.NOT_SERVED);
        }
        CounterOffer offer = counter.settings().offer(index);
        return visit(villager, new StallOffer(owner.uuid(), offer.goods(), offer.perTrade(), offer.price(),
                lots -> CounterTrades.sellToVillager(counter, index, customerName(villager), lots)), roll);
    }

    private static Visit visit(class_1646 villager, StallOffer stall, double roll) {
        ServerConfig.VillagersSection config = TraderyConfig.server().villagers();
        class_3218 level = (class_3218) villager.method_37908();
        class_1799 goods = stall.goods();

        // only goods on the villager's buy-list
        if (VillagerMarket.weight(VillagerCompat.profession(villager), goods) <= 0) {
            return Visit.of(Result.NOT_WANTED);
        }

        VillageState villageState = Villages.of(villager);
        Optional<Double> priceRatio = priceRatio(goods, stall.perTrade(), stall.price(),
                villageState == null ? 1.0 : VillageCommerce.priceFactor(villageState, goods));
        if (priceRatio.isEmpty()) {
            return Visit.of(Result.NO_FAIR_PRICE);
        }
        double ratio = priceRatio.get();

        MinecraftServer server = level.method_8503();
        VillagerLedger ledger = VillagerLedger.get(server);
        long today = today(server);
        String village = villageKey(villager);
        String item = itemKey(goods);

        // Gouging is recorded against the owner before the roll, so a declined visit still costs
        // reputation.
        if (ratio >= config.gougingRatio()) {
            villager.method_21651().method_19072(stall.owner(), class_4139.field_18425, 2);
        }

        // the price chance, scaled by the village's current demand for the item
        double chance = priceChance(ratio, config.maxPriceRatio())
                * ledger.demand(village, item, today, config.demandRecoveryPerDay());
        // With chance 1 every roll in [0,1) buys; demand below 1 can make even fair prices
        // decline.
        if (roll >= chance) {
            decline(level, villager);
            return new Visit(Result.DECLINED, 0, 0L, ratio);
        }

        // affordability against one lot, then as many as the wallet holds (up to
        // the configured cap) in one batched transaction
        long price = stall.price();
        long wallet = wallet(villager, today);
        // Whole lots only. For example, a wallet of 250 at price 100 gives 2 lots, capped by
        // maxLotsPerVisit. A price of zero would divide by zero here.
        long lots = Math.min(config.maxLotsPerVisit(), wallet / price);
        if (lots <= 0) {
            decline(level, villager);
            return new Visit(Result.NO_MONEY, 0, 0L, ratio);
        }

        double capFactor = villageState == null ? 1.0
                : Villages.spendCapFactor(villageState) * VillageCommerce.spendCapFactor(server, villageState);
        long cap = toMinor(config.dailyCapPerVillage().multiply(BigDecimal.valueOf(capFactor)));
        // A cap of zero or less turns off the village daily limit.
        if (cap > 0) {
            // Headroom is floored at 0 so a village already over its cap yields zero lots instead
            // of a negative count.
            long headroom = Math.max(0L, cap - ledger.spentToday(village, today));
            lots = Math.min(lots, headroom / price);
            if (lots <= 0) {
                decline(level, villager);
                return new Visit(Result.DAILY_CAP, 0, 0L, ratio);
            }
        }

        // The cast to int is safe only while maxLotsPerVisit fits an int, since lots never exceeds
        // it.
        VendingTrades.Outcome outcome = stall.sell().apply((int) lots);
        // A failed sale leaves the wallet, spend and demand untouched and plays no decline beat.
        if (!outcome.success()) {
            return new Visit(Result.FAILED, 0, 0L, ratio);
        }
        // the sale went through: charge the wallet, count the spend and lower demand
        ledger.pay(villager.method_5667(), outcome.price());
        ledger.addSpent(village, outcome.price(), today);
        ledger.lowerDemand(village, item, outcome.trades(), today,
                config.demandDropPerLot(), config.demandRecoveryPerDay());
        // Only fair-or-better sales earn positive gossip, scaled by the trades actually made.
        if (ratio <= 1.0) {
            villager.method_21651().method_19072(stall.owner(), class_4139.field_18428, 2 * outcome.trades());
        }
        Villages.onVillagerBought(villager, outcome.price());
        happy(level, villager);
        return new Visit(Result.BOUGHT, outcome.trades(), outcome.price(), ratio);
    }

    /** The walk-away beat: a head shake and a sound. */
    private static void decline(class_3218 level, class_1646 villager) {
        villager.method_20507(DECLINE_SHAKE_TICKS);
        level.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                class_3417.field_15008, villager.method_5634(), 1.0F, 1.0F);
    }

    /** The sale beat: happy-villager particles around the head and a sound. */
    private static void happy(class_3218 level, class_1646 villager) {
        level.method_14199(class_2398.field_11211, villager.method_23317(), villager.method_23320() + 0.3,
                villager.method_23321(), 6, 0.35, 0.3, 0.35, 0.0);
        level.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                class_3417.field_14815, villager.method_5634(), 1.0F, 1.0F);
    }
}
