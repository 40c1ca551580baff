package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.CodecJsonReloadListener;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.TreeMap;

import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3300;
import net.minecraft.class_3417;
import net.minecraft.class_3695;
import net.minecraft.class_3852;
import net.minecraft.class_4139;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7654;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Which goods a villager profession produces, and the supplier trade in which a villager sells
 * them to a player-owned vending machine that buys from villagers.
 *
 * <p>Goods come from {@code data/<namespace>/tradery/villager_supplies/*.json}, keyed by the
 * villager's profession. A line names either a single item or an item tag.</p>
 *
 * <h2>The model</h2>
 * <p>Each product has a daily {@code per_day} rate, scaled by the villager's level and by the
 * village's farming. Stock is produced lazily when it is looked up, up to {@code stock_days}
 * days of output.</p>
 */
public final class VillagerSupplies {

    static final class_2960 LISTENER = Tradery.id("villager_supplies");

    /** Extra daily output per profession level above the first. */
    static final double PER_LEVEL = 0.25;

    /** Village points gained per unit of money a villager earns from a supply sale. */
    static final double POINTS_SUPPLY = 0.5;

    /** The cap on a per-day rate. */
    static final int MAX_PER_DAY = 1024;

    /** Prefix of a tag product's key: {@code #<tag id>}. */
    public static final String TAG_PREFIX = "#";

    private VillagerSupplies() {}

    /**
     * One product line: an item id OR an item tag, and how much a single producer makes per day
     * at level one.
     *
     * @param tag when present, anything in that tag counts as this line
     */
    public record Supply(Optional<class_2960> item, Optional<class_2960> tag, int perDay) {

        static final Codec<Supply> CODEC = RecordCodecBuilder.<Supply>create(instance -> instance.group(
                        class_2960.field_25139.optionalFieldOf("item").forGetter(Supply::item),
                        class_2960.field_25139.optionalFieldOf("tag").forGetter(Supply::tag),
                        Codec.intRange(0, MAX_PER_DAY).fieldOf("per_day").forGetter(Supply::perDay))
                .apply(instance, Supply::new))
                .flatXmap(supply -> supply.item().isPresent() != supply.tag().isPresent()
                                ? DataResult.success(supply)
                                : DataResult.error(() -> "A supply needs exactly one of \"item\" or \"tag\""),
                        DataResult::success);
    }

    /** {@code {"profession": "<id>", "supplies": [...]}} - merged across files in id order, later wins. */
    public record SuppliesFile(String profession, List<Supply> supplies) {

        static final Codec<SuppliesFile> CODEC = RecordCodecBuilder.<SuppliesFile>create(instance -> instance.group(
                        Codec.STRING.fieldOf("profession").forGetter(SuppliesFile::profession),
                        Supply.CODEC.listOf().fieldOf("supplies").forGetter(SuppliesFile::supplies))
                .apply(instance, SuppliesFile::new))
                .flatXmap(file -> class_2960.method_12829(file.profession()) != null
                                ? DataResult.success(file)
                                : DataResult.error(() -> "\"profession\" must be a profession id, not " + file.profession()),
                        DataResult::success);
    }

    /**
     * A resolved product. Exactly one of {@link #item} / {@link #tag} is set - an unresolvable
     * item id never reaches this record (it is skipped at load).
     *
     * @param key the name the ledger stores its stock under - an item's own id, or
     *     {@code #<tag id>} for a tag
     */
    public record Product(String key, @Nullable class_1792 item, @Nullable class_6862<class_1792> tag,
                          int perDay) {

        /** Would this product sell the given goods (item identity, or a tag hit)? */
        public boolean matches(class_1799 stack) {
            return this.item != null ? stack.method_31574(this.item) : stack.method_31573(this.tag);
        }

        /** @return the item, or {@code null} when this product is a tag */
        @Nullable
        public class_1792 item() {
            return this.item;
        }

        /** @return the tag, or {@code null} when this product is a plain item */
        @Nullable
        public class_6862<class_1792> tag() {
            return this.tag;
        }
    }

    /** profession → products, rebuilt wholesale at every reload. */
    private static volatile Map<String, List<Product>> PRODUCTS = Map.of();

    public static void registerReloadListeners() {
        Platform.get().registerServerReloadListener(LISTENER, new Loader());
    }

    // ---- products -------------------------------------------------------------

    /** @return what a profession produces - empty for a profession nothing is configured for */
    public static List<Product> products(class_6880<class_3852> profession) {
        String key = profession.method_40230()
                .map(k -> k.method_29177().toString())
                .orElse(null);
        List<Product> list = key == null ? null : PRODUCTS.get(key);
        return list == null ? List.of() : list;
    }

    /**
     * Which product settles this goods - item identity first, a tag hit only as the fallback.
     * Empty stacks and stacks with extra data never match.
     */
    public static Optional<Product> product(class_6880<class_3852> profession, class_1799 goods) {
        // Stacks that carry extra data are refused outright, so a named or enchanted copy of a
        // produced item never counts as that product.
        return goods.method_7960() || goods.method_7985() ? Optional.empty() : find(products(profession), goods);
    }

    /** Does any profession produce these goods? */
    public static boolean anyoneProduces(class_1799 goods) {
        if (goods.method_7960() || goods.method_7985()) {
            return false;
        }
        for (List<Product> list : PRODUCTS.values()) {
            if (find(list, goods).isPresent()) {
                return true;
            }
        }
        return false;
    }

    private static Optional<Product> find(List<Product> list, class_1799 goods) {
        for (Product product : list) {
            // Items are checked in a full pass before any tag, so an item line wins even when a
            // tag line listed earlier would also match the same stack.
            if (product.item() != null && goods.method_31574(product.item())) {
                return Optional.of(product);
            }
        }
        for (Product product : list) {
            if (product.tag() != null && goods.method_31573(product.tag())) {
                return Optional.of(product);
            }
        }
        return Optional.empty();
    }

    /** A product's daily output for one villager at a level. */
    public static int dailyAmount(Product product, int level) {
        // Levels below one count as one, so level 1 gives perDay and each level above adds a
        // quarter; e.g. perDay 8 at level 3 is 8 * 1.5 = 12, and perDay 3 at level 2 rounds 3.75
        // up to 4.
        return (int) Math.round(product.perDay() * (1.0 + PER_LEVEL * (Math.max(1, level) - 1)));
    }

    // ---- stock ----------------------------------------------------------------

    /** The stock a villager has on hand right now, after producing up to today. */
    public static int stock(class_1646 villager, Product product, long today) {
        MinecraftServer server = ((class_3218) villager.method_37908()).method_8503();
        produce(villager, today);
        return VillagerLedger.get(server).stock(villager.method_5667(), product.key());
    }

    /**
     * Tops the villager's stock up with what his profession makes in the days since he last
     * produced.
     */
    private static void produce(class_1646 villager, long today) {
        MinecraftServer server = ((class_3218) villager.method_37908()).method_8503();
        // The wallet is brought up to today before stock is topped up, keeping the purchase side
        // and the production side on the same day.
        VillagerPurchases.wallet(villager, today);
        int level = villager.method_7231().method_16925();
        VillageState village = Villages.of(villager);
        // Farming specialization plus any project supply bonus scale the daily output.
        double farming = VillageCouncil.factor(village, VillageSpecialization.FARMING)
                + (village == null ? 0.0 : VillageProjects.effects(village).supplies());
        Map<String, Integer> daily = new HashMap<>();
        for (Product product : products(VillagerCompat.profession(villager))) {
            // Farming scales the already-rounded level amount and rounds again; e.g. a daily
            // amount of 12 with a factor of 1.25 gives 15, and a factor of 0 stops production of
            // every product.
            daily.put(product.key(), (int) Math.round(dailyAmount(product, level) * farming));
        }
        // The configured stock days goes to the ledger, which is what limits how much unsold
        // output a villager can build up.
        VillagerLedger.get(server).produce(villager.method_5667(), today, daily,
                TraderyConfig.server().villages().suppliers().stockDays());
    }

    // ---- pricing --------------------------------------------------------------

    /**
     * The lowest price a villager accepts for a lot: the fair price times the configured
     * minimum price ratio.
     *
     * @return the floor in the default currency's smallest units, or empty when the goods have
     *     no fair price
     */
    public static OptionalLong minLotPrice(class_1799 goods, int perTrade, @Nullable VillageState village) {
        return lotPrice(goods, perTrade, village, TraderyConfig.server().villages().suppliers().minPriceRatio());
    }

    /** The price of a lot at the fair price times {@code ratio}, rounded up. */
    static OptionalLong lotPrice(class_1799 goods, int perTrade, @Nullable VillageState village, double ratio) {
        Optional<BigDecimal> fair = VillagerMarket.fairPrice(goods);
        if (fair.isEmpty()) {
            return OptionalLong.empty();
        }
        // Without a village the fair price stands unadjusted.
        double factor = village == null ? 1.0 : VillageCommerce.priceFactor(village, goods);
        // The fair price is turned into smallest units before it is multiplied, and it is rounded
        // up only once at the end; e.g. a fair price of 0.35 with two decimals, 4 per trade and
        // both factors 1.0 gives 35 * 4 = 140.
        BigDecimal price = fair.get()
                .movePointRight(EconomyService.INSTANCE.defaultCurrency().decimals())
                .multiply(BigDecimal.valueOf(perTrade))
                .multiply(BigDecimal.valueOf(factor))
                .multiply(BigDecimal.valueOf(ratio))
                .setScale(0, RoundingMode.CEILING);
        try {
            // A negative result is clamped to zero, and a value too large for a long becomes
            // Long.MAX_VALUE, so the floor then rejects any sale instead of wrapping around.
            return OptionalLong.of(Math.max(0L, price.longValueExact()));
        } catch (ArithmeticException e) {
            return OptionalLong.of(Long.MAX_VALUE);
        }
    }

    /**
     * Could this villager sell one lot to the vendor right now: he produces the goods, the price
     * meets his floor and he has a whole lot in stock.
     */
    public static boolean canSupply(class_1646 villager, VendingBlockEntity vendor, long today) {
        VendingSettings settings = vendor.settings();
        Product product = product(VillagerCompat.profession(villager), settings.goods()).orElse(null);
        if (product == null) {
            return false;
        }
        OptionalLong min = minLotPrice(settings.goods(), settings.perTrade(), Villages.of(villager));
        // The price is checked before stock because stock() triggers production and writes to the
        // ledger.
        return min.isPresent()
                && settings.price() >= min.getAsLong()
                && stock(villager, product, today) >= settings.perTrade();
    }

    // ---- visits ---------------------------------------------------------------

    /** What happened to one visit. */
    public enum Result {
        /** Money in, goods out */
        SOLD,
        /** Not a server level, not a vendor buying from villagers, or not player-owned */
        NOT_SERVED,
        /** This profession makes nothing the vendor buys */
        NOT_PRODUCED,
        /** No fair price for these goods, so no floor either */
        NO_FAIR_PRICE,
        /** Below the floor - declined */
        TOO_CHEAP,
        /** Produced, but not enough on hand today for a whole lot */
        NO_STOCK,
        /** Everything lined up and the trade still failed */
        FAILED
    }

    /** The outcome of a visit. */
    public record Visit(Result result, int lots, long earned) {
        static Visit of(Result result) {
            return new Visit(result, 0, 0L);
        }

        public boolean sold() {
            return this.result == Result.SOLD;
        }
    }

    /**
     * A villager visits a vendor that buys from villagers and sells as many lots as his stock and
     * the per-visit cap allow, if the price meets his floor.
     */
    public static Visit visit(class_1646 villager, VendingBlockEntity vendor) {
        if (!(villager.method_37908() instanceof class_3218 level)
                || !VendingTrades.buysFromVillagers(vendor)
                || !(vendor.owner() instanceof AccountId.Player owner)) {
            return Visit.of(Result.NOT_SERVED);
        }

        VillagesConfig.Suppliers config = TraderyConfig.server().villages().suppliers();
        VendingSettings settings = vendor.settings();
        class_1799 goods = settings.goods();
        Product product = product(VillagerCompat.profession(villager), goods).orElse(null);
        if (product == null) {
            return Visit.of(Result.NOT_PRODUCED);
        }

        VillageState village = Villages.of(villager);
        OptionalLong min = lotPrice(goods, settings.perTrade(), village, config.minPriceRatio());
        if (min.isEmpty()) {
            return Visit.of(Result.NO_FAIR_PRICE);
        }
        // The floor applies to the vendor's price for a whole lot, which is compared directly with
        // the lot price that uses the configured ratio.
        if (settings.price() < min.getAsLong()) {
            decline(level, villager);
            return Visit.of(Result.TOO_CHEAP);
        }

        MinecraftServer server = level.method_8503();
        long today = VillagerPurchases.today(server);
        // Whole lots only: the stock is divided by the lot size and then capped by the per-visit
        // limit; e.g. 37 on hand with 8 per trade and a cap of 3 gives min(3, 4) = 3 lots.
        int lots = Math.min(config.maxLotsPerVisit(), stock(villager, product, today) / settings.perTrade());
        if (lots <= 0) {
            decline(level, villager);
            return Visit.of(Result.NO_STOCK);
        }

        VendingTrades.Outcome outcome = VendingTrades.buyFromVillager(
                vendor, VillagerPurchases.customerName(villager), lots);
        if (!outcome.success()) {
            decline(level, villager);
            return Visit.of(Result.FAILED);
        }

        VillagerLedger ledger = VillagerLedger.get(server);
        // Stock is taken from what the trade actually delivered, not from the lots requested, so a
        // partial outcome removes only what it moved.
        ledger.takeStock(villager.method_5667(), product.key(), outcome.goods());
        // The villager is paid for the sale.
        ledger.receive(villager.method_5667(), outcome.price(), today);

        // Paying at least the fair price earns the owner positive gossip.
        OptionalLong fair = lotPrice(goods, settings.perTrade(), village, 1.0);
        if (fair.isPresent() && settings.price() >= fair.getAsLong()) {
            // Two points of gossip are given per trade that actually completed, not per lot that
            // was asked for.
            villager.method_21651().method_19072(owner.uuid(), class_4139.field_18428, 2 * outcome.trades());
        }

        if (village != null) {
            // Prosperity is based on the money actually received, with POINTS_SUPPLY points per
            // unit as computed by Villages.points.
            Villages.addProsperity(server, village, Villages.points(outcome.price(), POINTS_SUPPLY));
        }

        happy(level, villager);
        return new Visit(Result.SOLD, outcome.trades(), outcome.price());
    }

    private static void happy(class_3218 level, class_1646 villager) {
        level.method_14199(class_2398.field_11211, villager.method_23317(), villager.method_23320() + 0.3,
                villager.method_23321(), 6, 0.35, 0.3, 0.35, 0.0);
        level.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                class_3417.field_14815, villager.method_5634(), 1.0F, 1.0F);
    }

    /** No sale this time: the villager shows his refusal. */
    private static void decline(class_3218 level, class_1646 villager) {
        // The refusal both raises the head-shake timer and plays a sound, so every path that
        // declines gives the same visible and audible response.
        villager.method_20507(VillagerPurchases.DECLINE_SHAKE_TICKS);
        level.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                class_3417.field_15008, villager.method_5634(), 1.0F, 1.0F);
    }

    // ---- loading --------------------------------------------------------------

    static void apply(Map<class_2960, SuppliesFile> files) {
        // profession → product key → product. Product keys are item ids and prefixed tag ids.
        Map<String, Map<String, Product>> loaded = new HashMap<>();
        // Files are walked in id order through a TreeMap, so when two files name the same
        // profession and product, the later id overwrites or removes the earlier one regardless of
        // the order the map was handed in.
        for (Map.Entry<class_2960, SuppliesFile> entry : new TreeMap<>(files).entrySet()) {
            SuppliesFile file = entry.getValue();
            Map<String, Product> products = loaded.computeIfAbsent(
                    new class_2960(file.profession()).toString(), k -> new LinkedHashMap<>());
            for (Supply supply : file.supplies()) {
                Product product = product(supply, entry.getKey());
                if (product == null) {
                    continue; // unknown item - already warned
                }
                // Only the codec bounds the rate to 0..1024, so a zero here is the only
                // non-positive value that can arrive; it acts as a removal rather than as a
                // product that never stocks anything.
                if (product.perDay() <= 0) {
                    // A zero rate drops a product an earlier file added, by item id or tag.
                    products.remove(product.key());
                } else {
                    products.put(product.key(), product);
                }
            }
        }

        // Professions left with no products are dropped, so products() falls back to its empty
        // list for them instead of returning an empty entry.
        Map<String, List<Product>> frozen = new HashMap<>();
        int count = 0;
        for (Map.Entry<String, Map<String, Product>> entry : loaded.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                // A LinkedHashMap keeps first-insertion order, so a product that a later file
                // overrides keeps its original place in the list, and find's item pass follows
                // that order.
                frozen.put(entry.getKey(), List.copyOf(new ArrayList<>(entry.getValue().values())));
                count += entry.getValue().size();
            }
        }
        // The whole table is swapped in one volatile write, so a lookup during a reload sees
        // either the old map or the new one, never a half-built mix.
        PRODUCTS = Map.copyOf(frozen);
        Tradery.LOGGER.debug("Loaded {} villager supplies for {} professions", count, frozen.size());
    }

    /** @return the product, or null (with a warning) when its item id does not exist */
    @Nullable
    private static Product product(Supply supply, class_2960 file) {
        if (supply.tag().isPresent()) {
            class_2960 tag = supply.tag().get();
            // Tag lines are never checked against the registry; an unknown tag simply matches
            // nothing, whereas an unknown item is warned about and skipped.
            return new Product(TAG_PREFIX + tag, null,
                    class_6862.method_40092(class_7924.field_41197, tag), supply.perDay());
        }

        class_2960 id = supply.item().orElseThrow();
        Optional<class_1792> item = class_7923.field_41178.method_17966(id);
        if (item.isEmpty()) {
            Tradery.LOGGER.warn("Unknown item {} in {}; skipped", id, file);
            return null;
        }
        return new Product(id.toString(), item.get(), null, supply.perDay());
    }

    // ---- reload listener --------------------------------------------------------

    private static final class Loader extends CodecJsonReloadListener<SuppliesFile> {

        Loader() {
            // Files are read from data/<namespace>/tradery/villager_supplies/, and every reload
            // rebuilds the table from scratch.
            super(SuppliesFile.CODEC, class_7654.method_45114("tradery/villager_supplies"));
        }

        @Override
        protected void method_18788(Map<class_2960, SuppliesFile> files, class_3300 manager, class_3695 profiler) {
            VillagerSupplies.apply(files);
        }
    }
}
