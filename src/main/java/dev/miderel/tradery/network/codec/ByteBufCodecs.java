/*
 * Supplies codecs over class_2540 for booleans, variable-length ints and longs, doubles, bounded
 * UTF-8 strings and bounded collections, all built with StreamCodec.of. The list operation plugs
 * into StreamCodec.apply, so an element codec such as VAR_LONG becomes a list codec whose count is
 * checked both on encode and on decode.
 */
package dev.miderel.tradery.network.codec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.class_2540;

/**
 * Small local replacement for the parts of vanilla's ByteBufCodecs used by Tradery.
 */
public final class ByteBufCodecs {

    public static final StreamCodec<class_2540, Boolean> BOOL =
            StreamCodec.of(class_2540::writeBoolean, class_2540::readBoolean);

    public static final StreamCodec<class_2540, Integer> VAR_INT =
            StreamCodec.of(class_2540::method_10804, class_2540::method_10816);

    public static final StreamCodec<class_2540, Long> VAR_LONG =
            StreamCodec.of(class_2540::method_10791, class_2540::method_10792);

    public static final StreamCodec<class_2540, Double> DOUBLE =
            StreamCodec.of(class_2540::writeDouble, class_2540::readDouble);

    private ByteBufCodecs() {
    }

    /** UTF-8 text of at most {@code maxLength} characters; longer text fails to encode or decode. */
    public static StreamCodec<class_2540, String> stringUtf8(int maxLength) {
        // The same maxLength goes to both the write and the read call, so both sides share one
        // limit.
        return StreamCodec.of((buf, text) -> buf.method_10788(text, maxLength), buf -> buf.method_10800(maxLength));
    }

    /** A list of at most {@code maxSize} values, its size first. */
    public static <V> StreamCodec.CodecOperation<class_2540, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    public static <V, C extends Collection<V>> StreamCodec<class_2540, C> collection(IntFunction<C> factory,
            StreamCodec<? super class_2540, V> element, int maxSize) {
        return StreamCodec.of((buf, values) -> {
            checkSize(values.size(), maxSize);
            // The count goes first through the same call VAR_INT uses, so the reader knows how
            // many elements follow.
            buf.method_10804(values.size());
            for (V value : values) {
                element.encode(buf, value);
            }
        }, buf -> {
            int size = checkSize(buf.method_10816(), maxSize);
            // The capacity hint is capped at 65536, so a large permitted count does not allocate
            // everything up front. The collection still grows past that as elements are added.
            C values = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                values.add(element.decode(buf));
            }
            return values;
        });
    }

    private static int checkSize(int size, int maxSize) {
        // Negative counts fail as well. With maxSize 16, a count of 17 throws, while 0 gives an
        // empty collection.
        if (size < 0 || size > maxSize) {
            throw new IllegalArgumentException(size + " elements exceed the limit of " + maxSize);
        }
        return size;
    }
}
