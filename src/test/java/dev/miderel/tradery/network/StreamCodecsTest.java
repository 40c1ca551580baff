/*
 * Round-trips values through the stream codecs over a buffer backed by Netty. Decoding must give
 * an equal value and must use up every byte that encoding wrote. The tests cover single values, a
 * trade offer with all its fields, and a list codec with a size limit.
 */
package dev.miderel.tradery.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;

import io.netty.buffer.Unpooled;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_4208;

import org.junit.jupiter.api.Test;

class StreamCodecsTest {

    /**
     * The check for bytes left over catches a decoder that reads less than its encoder wrote,
     * which would shift every later read of a packet.
     */
    private static <V> V roundTrip(StreamCodec<class_2540, V> codec, V value) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.encode(buf, value);
        V read = codec.decode(buf);
        assertEquals(0, buf.readableBytes(), "every byte written is read back");
        return read;
    }

    @Test
    void everyCodecReadsBackWhatItWrote() {
        class_1799 stack = new class_1799(class_1802.field_8687, 7);
        // The "marker" entry gives the stack extra data that the round trip has to carry as well.
        stack.method_7948().method_10569("marker", 3);
        class_1799 read = roundTrip(TraderyStreamCodecs.ITEM_STACK, stack);
        assertTrue(class_1799.method_7973(stack, read), "item, count and NBT");

        // A negative x and a large z test signed and wide coordinates.
        class_2338 pos = new class_2338(-5, 70, 123456);
        assertEquals(pos, roundTrip(TraderyStreamCodecs.BLOCK_POS, pos));
        class_4208 global = class_4208.method_19443(class_1937.field_25179, pos);
        assertEquals(global, roundTrip(TraderyStreamCodecs.GLOBAL_POS, global));
        class_2960 id = new class_2960("tradery", "market/stall");
        assertEquals(id, roundTrip(TraderyStreamCodecs.RESOURCE_LOCATION, id));
        class_2561 text = class_2561.method_48322("tradery.test", "Sold %s", "8 bread");
        // The text is compared by its rendered string, with the argument filled in.
        assertEquals("Sold 8 bread", roundTrip(TraderyStreamCodecs.COMPONENT, text).getString());
    }

    @Test
    void aTradeOfferKeepsAllTenFieldsInOrder() {
        class_1914 offer = new class_1914(new class_1799(class_1802.field_8687, 3), new class_1799(class_1802.field_8529, 2),
                new class_1799(class_1802.field_8229, 5), 4, 12, 7, 0.05F, 9);
        // These two calls move the offer away from its constructed values, so the expected list
        // below checks the changed state too.
        offer.method_19273(-2);
        offer.method_8254();

        class_1914 read = roundTrip(TraderyStreamCodecs.MERCHANT_OFFER, offer);

        assertTrue(class_1799.method_7973(offer.method_8246(), read.method_8246()), "first cost");
        assertTrue(class_1799.method_7973(offer.method_8247(), read.method_8247()), "second cost");
        assertTrue(class_1799.method_7973(offer.method_8250(), read.method_8250()), "result");
        assertEquals(fields(offer), fields(read));
        // The three stacks compared above plus these seven values make the ten fields.
        assertEquals(List.of(true, 12, 12, 7, -2, 0.05F, 9), fields(read), "disabled: used up");
    }

    private static List<Object> fields(class_1914 offer) {
        return List.of(offer.method_8255(), offer.method_8249(), offer.method_8248(), offer.method_19279(),
                offer.method_19277(), offer.method_19278(), offer.method_21725());
    }

    @Test
    void listsPastTheirLimitAreRefused() {
        // The list is capped at two elements; with three, roundTrip throws
        // IllegalArgumentException.
        StreamCodec<class_2540, List<Long>> prices = ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(2));
        assertEquals(List.of(1L, 300L), roundTrip(prices, List.of(1L, 300L)));
        assertThrows(IllegalArgumentException.class, () -> roundTrip(prices, List.of(1L, 2L, 3L)));
    }
}
