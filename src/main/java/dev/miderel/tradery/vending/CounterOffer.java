package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;

import net.minecraft.class_1799;
import net.minecraft.class_2540;

/**
 * One priced offer of a {@link CounterSettings}: the goods sold per trade and their price.
 *
 * @param goods the goods exemplar with the per-trade quantity in its count, or {@link net.minecraft.class_1799#field_8037} empty
 * @param price the price, non-negative
 */
public record CounterOffer(net.minecraft.class_1799 goods, long price) {
    public static final CounterOffer EMPTY = new CounterOffer(net.minecraft.class_1799.field_8037, 0L);

    public static final Codec<CounterOffer> CODEC = RecordCodecBuilder.create(i -> i.group(
            TagCodecs.ITEM.optionalFieldOf("goods", net.minecraft.class_1799.field_8037).forGetter(CounterOffer::goods),
            Codec.LONG.optionalFieldOf("price", 0L).forGetter(CounterOffer::price)
    ).apply(i, CounterOffer::new));

    public static final StreamCodec<class_2540, CounterOffer> STREAM_CODEC = StreamCodec.composite(
            TraderyStreamCodecs.ITEM_STACK, CounterOffer::goods,
            ByteBufCodecs.VAR_LONG, CounterOffer::price,
            CounterOffer::new
    );

    public CounterOffer {
        // Copying keeps later changes to the caller's stack from altering this offer, or this
        // offer's from leaking out.
        goods = goods.method_7972();
        // A negative price from any source, such as stored data or the network, becomes 0.
        price = Math.max(0L, price);
    }

    public boolean isConfigured() {
        return !goods.method_7960();
    }

    /**
     * What one purchase hands over, taken from the exemplar's own count. Always {@code >= 1}.
     */
    public int perTrade() {
        // An exemplar with a count of 0 still hands over one item per trade.
        return Math.max(1, goods.method_7947());
    }

    public boolean sameAs(final CounterOffer other) {
        // Compares item, components and count, so changing only the quantity per trade counts as a
        // different offer.
        return net.minecraft.class_1799.method_7973(goods, other.goods) && price == other.price;
    }
}
