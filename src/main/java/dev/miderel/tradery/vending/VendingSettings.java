/*
 * An offer record whose constructor copies both stacks and floors the price at zero. CODEC stores
 * it in block NBT with a default for every missing key, and STREAM_CODEC sends it to screens,
 * writing enums as ordinals. The with* methods return changed copies through the same constructor,
 * and perTrade and pricePerTrade give lot sizes that are never zero.
 */
package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.ConfigCodecs;
import dev.miderel.tradery.network.PortCodecs;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;

import net.minecraft.class_1799;
import net.minecraft.class_2540;

/**
 * The single offer of a {@link VendingBlockEntity}: the goods of one trade (their count is the lot size), the
 * price in currency or in {@code priceItem} (its count is the item price), the direction, the shown animation and
 * whether villagers may trade.
 */
public record VendingSettings(class_1799 goods, PriceMode priceMode, long price, class_1799 priceItem,
                              boolean buyback, DisplayAnimation animation, boolean villagers) {
    /** New blocks serve villagers. */
    public static final VendingSettings EMPTY = new VendingSettings(class_1799.field_8037, PriceMode.CURRENCY, 0L,
            class_1799.field_8037, false, DisplayAnimation.STATIC);

    /**
     * Every key is optional, and the defaults match EMPTY, including villagers as true.
     */
    public static final Codec<VendingSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            TagCodecs.ITEM.optionalFieldOf("goods", class_1799.field_8037).forGetter(VendingSettings::goods),
            ConfigCodecs.enumCodec(PriceMode.class).optionalFieldOf("price_mode", PriceMode.CURRENCY).forGetter(VendingSettings::priceMode),
            Codec.LONG.optionalFieldOf("price", 0L).forGetter(VendingSettings::price),
            TagCodecs.ITEM.optionalFieldOf("price_item", class_1799.field_8037).forGetter(VendingSettings::priceItem),
            Codec.BOOL.optionalFieldOf("buyback", false).forGetter(VendingSettings::buyback),
            ConfigCodecs.enumCodec(DisplayAnimation.class).optionalFieldOf("animation", DisplayAnimation.STATIC).forGetter(VendingSettings::animation),
            // blocks saved before 1.1 have no key: they serve villagers, as new ones do
            Codec.BOOL.optionalFieldOf("villagers", true).forGetter(VendingSettings::villagers)
    ).apply(i, VendingSettings::new));

    /**
     * The field order here is the wire order, so both sides must use the same order.
     */
    public static final StreamCodec<class_2540, VendingSettings> STREAM_CODEC = PortCodecs.composite(
            TraderyStreamCodecs.ITEM_STACK, VendingSettings::goods,
            ordinal(PriceMode.class), VendingSettings::priceMode,
            ByteBufCodecs.VAR_LONG, VendingSettings::price,
            TraderyStreamCodecs.ITEM_STACK, VendingSettings::priceItem,
            ByteBufCodecs.BOOL, VendingSettings::buyback,
            ordinal(DisplayAnimation.class), VendingSettings::animation,
            ByteBufCodecs.BOOL, VendingSettings::villagers,
            VendingSettings::new);

    /** An enum as its ordinal; an unknown ordinal fails to decode. */
    private static <E extends Enum<E>> StreamCodec<class_2540, E> ordinal(Class<E> type) {
        // Writes a varint ordinal, so the meaning depends on enum declaration order; reordering
        // constants changes what sent values decode to.
        return StreamCodec.of((buf, value) -> buf.method_10804(value.ordinal()), buf -> {
            int ordinal = buf.method_10816();
            E[] values = type.getEnumConstants();
            // An out-of-range ordinal throws instead of picking a wrong constant.
            if (ordinal < 0 || ordinal >= values.length) {
                throw new IllegalArgumentException("Bad " + type.getSimpleName() + ": " + ordinal);
            }
            return values[ordinal];
        });
    }

    public VendingSettings {
        // Copies so later edits to the caller's stacks don't change the offer.
        goods = goods.method_7972();
        priceItem = priceItem.method_7972();
        // Example: a price of -5 becomes 0.
        price = Math.max(0L, price);
    }

    public VendingSettings(class_1799 goods, PriceMode priceMode, long price, class_1799 priceItem, boolean buyback,
                           DisplayAnimation animation) {
        // The six-argument form serves villagers by default.
        this(goods, priceMode, price, priceItem, buyback, animation, true);
    }

    /** Goods are set, and an item price names its item. */
    public boolean isConfigured() {
        // Example: goods set, ITEM mode and an empty price item gives false for a sale, but true
        // for a buyback.
        return !goods.method_7960() && (priceMode != PriceMode.ITEM || buyback || !priceItem.method_7960());
    }

    public boolean isBuyback() {
        return buyback;
    }

    /** Goods per trade, at least 1. */
    public int perTrade() {
        // An empty stack has count 0; flooring at 1 keeps the division in tradesInStock defined.
        return Math.max(1, goods.method_7947());
    }

    /** Price items per trade, at least 1. */
    public int pricePerTrade() {
        // An empty price item still counts as 1 per trade.
        return Math.max(1, priceItem.method_7947());
    }

    /**
     * Like every with*, this goes through the canonical constructor, so stacks are copied again
     * and the price is floored again.
     */
    public VendingSettings withGoods(class_1799 value) {
        return new VendingSettings(value, priceMode, price, priceItem, buyback, animation, villagers);
    }

    public VendingSettings withPriceMode(PriceMode value) {
        return new VendingSettings(goods, value, price, priceItem, buyback, animation, villagers);
    }

    public VendingSettings withPrice(long value) {
        return new VendingSettings(goods, priceMode, value, priceItem, buyback, animation, villagers);
    }

    public VendingSettings withPriceItem(class_1799 value) {
        return new VendingSettings(goods, priceMode, price, value, buyback, animation, villagers);
    }

    public VendingSettings withBuyback(boolean value) {
        return new VendingSettings(goods, priceMode, price, priceItem, value, animation, villagers);
    }

    public VendingSettings withAnimation(DisplayAnimation value) {
        return new VendingSettings(goods, priceMode, price, priceItem, buyback, value, villagers);
    }

    public VendingSettings withVillagers(boolean value) {
        return new VendingSettings(goods, priceMode, price, priceItem, buyback, animation, value);
    }
}
