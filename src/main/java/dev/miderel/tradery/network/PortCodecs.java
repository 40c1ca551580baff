/*
 * Builds record codecs of seven, eight or twelve fields from one codec and one getter per field,
 * plus a factory that takes every decoded value. Each overload wraps its two lambdas in
 * StreamCodec.of, so the result nests inside the shorter StreamCodec.composite forms and works
 * with apply. Fields go on the wire back to back with no tag or length of their own. A reader
 * finds each field only by its position, so adding, dropping or swapping a pair changes the format
 * for both sides at once.
 */
package dev.miderel.tradery.network;

import com.mojang.datafixers.util.Function12;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;

import dev.miderel.tradery.network.codec.StreamCodec;

import java.util.function.Function;

/**
 * {@code composite} overloads for records with more fields than {@link StreamCodec#composite} takes. Each one
 * encodes the fields in argument order and decodes them back in that same order (Java evaluates the
 * factory's arguments left to right).
 */
public final class PortCodecs {

    private PortCodecs() {
    }

    /**
     * Seven fields. A field codec may be typed for a supertype of B, so a codec written against a
     * broader buffer type still fits here.
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1,
            Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3,
            Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5,
            Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7,
            Function<C, T7> g7, Function7<T1, T2, T3, T4, T5, T6, T7, C> factory) {
        // Each getter runs once, just before its field is written. If a getter or codec throws,
        // the fields already encoded stay in the buffer.
        return StreamCodec.of((buf, value) -> {
            c1.encode(buf, g1.apply(value));
            c2.encode(buf, g2.apply(value));
            c3.encode(buf, g3.apply(value));
            c4.encode(buf, g4.apply(value));
            c5.encode(buf, g5.apply(value));
            c6.encode(buf, g6.apply(value));
            c7.encode(buf, g7.apply(value));
        }, buf -> factory.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf), c5.decode(buf),
                c6.decode(buf), c7.decode(buf)));
    }

    /**
     * Eight fields, built the same way as the seven-field form with one more getter and codec pair
     * before the factory.
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1,
            Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2, StreamCodec<? super B, T3> c3,
            Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4, StreamCodec<? super B, T5> c5,
            Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6, StreamCodec<? super B, T7> c7,
            Function<C, T7> g7, StreamCodec<? super B, T8> c8, Function<C, T8> g8,
            Function8<T1, T2, T3, T4, T5, T6, T7, T8, C> factory) {
        // The factory is called only after all eight reads return, so a read that throws builds no
        // record.
        return StreamCodec.of((buf, value) -> {
            c1.encode(buf, g1.apply(value));
            c2.encode(buf, g2.apply(value));
            c3.encode(buf, g3.apply(value));
            c4.encode(buf, g4.apply(value));
            c5.encode(buf, g5.apply(value));
            c6.encode(buf, g6.apply(value));
            c7.encode(buf, g7.apply(value));
            c8.encode(buf, g8.apply(value));
        }, buf -> factory.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf), c5.decode(buf),
                c6.decode(buf), c7.decode(buf), c8.decode(buf)));
    }

    /**
     * Twelve fields. For a record (a, b, ..., l), a is written first and l last, and the factory
     * gets them back as its first through twelfth arguments.
     */
    public static <B, C, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12> StreamCodec<B, C> composite(
            StreamCodec<? super B, T1> c1, Function<C, T1> g1, StreamCodec<? super B, T2> c2, Function<C, T2> g2,
            StreamCodec<? super B, T3> c3, Function<C, T3> g3, StreamCodec<? super B, T4> c4, Function<C, T4> g4,
            StreamCodec<? super B, T5> c5, Function<C, T5> g5, StreamCodec<? super B, T6> c6, Function<C, T6> g6,
            StreamCodec<? super B, T7> c7, Function<C, T7> g7, StreamCodec<? super B, T8> c8, Function<C, T8> g8,
            StreamCodec<? super B, T9> c9, Function<C, T9> g9, StreamCodec<? super B, T10> c10,
            Function<C, T10> g10, StreamCodec<? super B, T11> c11, Function<C, T11> g11,
            StreamCodec<? super B, T12> c12, Function<C, T12> g12,
            Function12<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, C> factory) {
        // The generics check that g5 yields what c5 writes. But two getters of the same type
        // swapped with each other still compile, and each value then lands in the other's
        // constructor slot.
        return StreamCodec.of((buf, value) -> {
            c1.encode(buf, g1.apply(value));
            c2.encode(buf, g2.apply(value));
            c3.encode(buf, g3.apply(value));
            c4.encode(buf, g4.apply(value));
            c5.encode(buf, g5.apply(value));
            c6.encode(buf, g6.apply(value));
            c7.encode(buf, g7.apply(value));
            c8.encode(buf, g8.apply(value));
            c9.encode(buf, g9.apply(value));
            c10.encode(buf, g10.apply(value));
            c11.encode(buf, g11.apply(value));
            c12.encode(buf, g12.apply(value));
        }, buf -> factory.apply(c1.decode(buf), c2.decode(buf), c3.decode(buf), c4.decode(buf), c5.decode(buf),
                c6.decode(buf), c7.decode(buf), c8.decode(buf), c9.decode(buf), c10.decode(buf), c11.decode(buf),
                c12.decode(buf)));
    }
}
