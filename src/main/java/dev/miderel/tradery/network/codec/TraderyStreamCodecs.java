/*
 * Declares reusable StreamCodec constants over class_2540 buffers, each pairing a write method
 * with the matching read method. MERCHANT_OFFER is built by hand. Its encoder writes three stacks,
 * a boolean, four ints, a float and an int in a fixed order. Its decoder must read them back in
 * exactly that order, because the buffer carries only raw values with no field tags.
 */
package dev.miderel.tradery.network.codec;

import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4208;

/**
 * Extra protocol codecs.
 */
public final class TraderyStreamCodecs {

    /**
     * As the MERCHANT_OFFER lambdas show, the first argument to StreamCodec.of writes a value and
     * the second reads it, so each pair here lists the write reference before the read one.
     */
    public static final StreamCodec<class_2540, class_1799> ITEM_STACK =
        StreamCodec.of(class_2540::method_10793, class_2540::method_10819);

    public static final StreamCodec<class_2540, class_2338> BLOCK_POS =
        StreamCodec.of(class_2540::method_10807, class_2540::method_10811);

    public static final StreamCodec<class_2540, class_4208> GLOBAL_POS =
        StreamCodec.of(class_2540::method_44113, class_2540::method_44117);

    public static final StreamCodec<class_2540, class_2960> RESOURCE_LOCATION =
        StreamCodec.of(class_2540::method_10812, class_2540::method_10810);

    public static final StreamCodec<class_2540, class_2561> COMPONENT =
        StreamCodec.of(class_2540::method_10805, class_2540::method_10808);

    public static final StreamCodec<class_2540, class_1914> MERCHANT_OFFER = StreamCodec.of(
        (buf, offer) -> {
            // The stacks go out as method_8246, method_8250, method_8247, and the decoder names
            // them costA, result, costB in that same order.
            buf.method_10793(offer.method_8246());
            buf.method_10793(offer.method_8250());
            buf.method_10793(offer.method_8247());
            buf.writeBoolean(offer.method_8255());
            buf.writeInt(offer.method_8249());
            buf.writeInt(offer.method_8248());
            buf.writeInt(offer.method_19279());
            buf.writeInt(offer.method_19277());
            buf.writeFloat(offer.method_19278());
            buf.writeInt(offer.method_21725());
        },
        buf -> {
            class_1799 costA = buf.method_10819();
            class_1799 result = buf.method_10819();
            class_1799 costB = buf.method_10819();
            boolean outOfStock = buf.readBoolean();
            int uses = buf.readInt();
            int maxUses = buf.readInt();
            int xp = buf.readInt();
            int specialPriceDiff = buf.readInt();
            float priceMultiplier = buf.readFloat();
            int demand = buf.readInt();

            // The wire order is costA, result, costB, but the constructor takes costA, costB,
            // result, so the arguments are reordered here. Passing them in wire order would swap
            // the result with the second cost.
            class_1914 offer = new class_1914(costA, costB, result, uses, maxUses, xp, priceMultiplier, demand);
            // The special price difference and the out-of-stock flag are not constructor
            // arguments, so they are applied after construction. method_8254 is called only when
            // the decoded boolean is true.
            offer.method_19273(specialPriceDiff);
            if (outOfStock) offer.method_8254();
            return offer;
        });

    private TraderyStreamCodecs() {}
}
