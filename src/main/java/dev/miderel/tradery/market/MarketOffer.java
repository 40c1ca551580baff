package dev.miderel.tradery.market;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.config.ConfigCodecs;
import dev.miderel.tradery.util.Money;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.class_117;
import net.minecraft.class_173;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_47;
import net.minecraft.class_5270;
import net.minecraft.class_5699;
import net.minecraft.class_5819;
import net.minecraft.class_7923;
import net.minecraft.class_8567;

/**
 * One stall offer in a market table: the base item, optional loot functions applied to it,
 * how many of it are sold per roll, and the price range it sells at.
 */
public record MarketOffer(int weight, class_1799 item, List<class_117> modifier, int count,
                          PriceRange price) {
    /** Accepts either a bare item id or a full item stack; always written as a stack. */
    private static final Codec<class_1799> ITEM = Codec.either(class_7923.field_41178.method_39673(),
            class_1799.field_24671).xmap(
            either -> either.map(class_1799::new, stack -> stack), Either::right);

    /**
     * Parses loot item functions. A lone JSON string is read as a reference to a predefined
     * item modifier of that name; modifiers are written back in their full JSON form.
     */
    private static final Gson LOOT = class_5270.method_27861().create();
    /**
     * A JSON array gives several functions, a single object gives one; either form decodes to a
     * list, and the list is always encoded back as an array.
     */
    private static final Codec<List<class_117>> MODIFIER = Codec.PASSTHROUGH.comapFlatMap(
            MarketOffer::parseModifier, functions -> new Dynamic<>(JsonOps.INSTANCE,
                    LOOT.toJsonTree(functions.toArray(class_117[]::new),
                            class_117[].class)));

    /**
     * Weight defaults to 1, count to 1 and is limited to 1 through 64, and an absent modifier
     * means no functions; only item and price are required.
     */
    public static final Codec<MarketOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            class_5699.field_33442.optionalFieldOf("weight", 1).forGetter(MarketOffer::weight),
            ITEM.fieldOf("item").forGetter(MarketOffer::item),
            MODIFIER.optionalFieldOf("modifier", List.of())
                    .forGetter(MarketOffer::modifier),
            Codec.intRange(1, 64).optionalFieldOf("count", 1)
                    .forGetter(MarketOffer::count),
            PriceRange.CODEC.fieldOf("price").forGetter(MarketOffer::price)).apply(i,
            MarketOffer::new));

    /**
     * The base item is kept as a single item so the count field alone sets how many are sold, and
     * the modifier list is copied so the record cannot change after construction.
     */
    public MarketOffer {
        item = item.method_46651(1);
        modifier = List.copyOf(modifier);
    }

    private static DataResult<List<class_117>> parseModifier(Dynamic<?> json) {
        JsonElement element = json.convert(JsonOps.INSTANCE).getValue();
        try {
            // A bare string such as "my_modifier" becomes {"function": "minecraft:reference",
            // "name": "my_modifier"} before it is parsed.
            if (element.isJsonPrimitive()) {
                JsonObject function = new JsonObject();
                function.addProperty("function", "minecraft:reference");
                function.addProperty("name", element.getAsString());
                element = function;
            }
            return DataResult.success(element.isJsonArray()
                    ? List.of(LOOT.fromJson(element, class_117[].class))
                    : List.of(LOOT.fromJson(element, class_117.class)));
        } catch (RuntimeException e) {
            return DataResult.error(() -> "Bad modifier: " + e.getMessage());
        }
    }

    /** Rolls the offered good: the base item with this offer's loot functions applied. */
    public class_1799 createGoods(class_3218 level, class_2338 pos, class_5819 random) {
        // The stored item is copied so the functions never change the offer's own stack.
        class_1799 goods = item.method_7972();
        if (!modifier.isEmpty()) {
            class_8567 params = new class_8567.class_8568(level)
                    .method_51874(class_181.field_24424, class_243.method_24953(pos))
                    .method_51875(class_173.field_1179);
            // The loot context gets a fresh random seed from the caller's random, so the same
            // seeded random gives the same goods.
            class_47 context =
                    new class_47.class_48(params).method_304(random.method_43055())
                            .method_309(null);
            for (class_117 function : modifier) {
                goods = function.apply(goods, context);
            }
        }
        // The count is capped at what the rolled stack can hold.
        return goods.method_7960() ? class_1799.field_8037
                : goods.method_46651(Math.min(count, goods.method_7914()));
    }

    /** Whether {@code goods} is a stock this offer could have rolled at sell rate {@code rate}. */
    public boolean couldProduce(class_1799 goods, long rate, int decimals) {
        // With modifiers the rolled item can differ from the base item, so only count and price
        // are checked then.
        boolean sameGoods = !modifier.isEmpty() || class_1799.method_31577(goods, item);
        // Mirrors the cap in createGoods, so a capped stack still matches.
        boolean sameCount = goods.method_7947() == Math.min(count, goods.method_7914());
        return sameGoods && sameCount && rate >= price.minMinor(decimals)
                && rate <= price.maxMinor(decimals);
    }

    /** The offer's price in major units: a single value or a min/max range. */
    public record PriceRange(BigDecimal min, BigDecimal max) {
        private static final Codec<PriceRange> RANGE = RecordCodecBuilder.<PriceRange>create(i -> i.group(
                ConfigCodecs.NON_NEGATIVE.fieldOf("min").forGetter(PriceRange::min),
                ConfigCodecs.NON_NEGATIVE.fieldOf("max").forGetter(PriceRange::max))
                .apply(i, PriceRange::new)).flatXmap(
                range -> range.min.compareTo(range.max) <= 0 ? DataResult.success(range)
                        : DataResult.error(() -> "Price min " + range.min.toPlainString()
                                + " is above max " + range.max.toPlainString()),
                DataResult::success);

        /**
         * A single number is shorthand for an equal min and max, and such a range is written back
         * as that single number.
         */
        public static final Codec<PriceRange> CODEC = Codec.either(ConfigCodecs.NON_NEGATIVE,
                RANGE).xmap(
                either -> either.map(price -> new PriceRange(price, price), range -> range),
                range -> range.min.compareTo(range.max) == 0
                        ? Either.<BigDecimal, PriceRange>left(range.min)
                        : Either.<BigDecimal, PriceRange>right(range));

        /**
         * Rolls a price in minor units inside the range, in steps of the finest decimal place
         * the range is written with.
         */
        public long roll(class_5819 random, int decimals) {
            long step = step(decimals);
            // Endpoints that fall between steps round inward, so the range is never left.
            long low = -Math.floorDiv(-minMinor(decimals), step);
            long high = Math.floorDiv(maxMinor(decimals), step);
            // Example: decimals 2, min 1.5 and max 2.25 give step 1, low 150 and high 225, so 76
            // possible prices.
            long span = high - low + 1;
            // floorMod keeps the offset non-negative even when the random long is negative.
            long units = span <= 1 ? low : low + Math.floorMod(random.method_43055(), span);
            // multiplyExact throws rather than wrapping if the scaled price overflows a long.
            return Math.multiplyExact(units, step);
        }

        long minMinor(int decimals) {
            return Money.toMinor(min, decimals);
        }

        long maxMinor(int decimals) {
            return Money.toMinor(max, decimals);
        }

        /**
         * One unit of the finest decimal place written in min or max, in minor units, limited
         * to the currency's decimals.
         */
        private long step(int decimals) {
            // stripTrailingZeros means 1.50 counts as one decimal place, and a whole number like
            // 100 gets a negative scale that the clamp below turns into 0.
            int written = Math.max(min.stripTrailingZeros().scale(),
                    max.stripTrailingZeros().scale());
            // Example: min 1.5 with currency decimals 2 gives scale 1 and step 10, so prices land
            // on whole tenths.
            int scale = Math.max(0, Math.min(written, decimals));
            return Money.unit(decimals) / Money.unit(scale);
        }
    }
}
