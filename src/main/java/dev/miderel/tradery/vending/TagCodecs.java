package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;

import org.jetbrains.annotations.Nullable;

/** Reads and writes block-entity NBT keys through DFU codecs. */
final class TagCodecs {
    /** Item stacks with their tag; the empty stack round-trips as air. */
    static final Codec<class_1799> ITEM = class_1799.field_24671;

    private TagCodecs() {
    }

    /** The decoded value of {@code key}; empty when the key is missing or does not decode. */
    static <T> Optional<T> read(class_2487 tag, String key, Codec<T> codec) {
        // A decode error is dropped, not thrown, so a bad value loads the same as a missing key.
        return tag.method_10545(key)
                ? codec.parse(class_2509.field_11560, tag.method_10580(key)).result()
                : Optional.empty();
    }

    /**
     * An encoding error writes nothing and is not reported; the key then reads back as missing.
     */
    static <T> void put(class_2487 tag, String key, Codec<T> codec, T value) {
        codec.encodeStart(class_2509.field_11560, value).result().ifPresent(encoded -> tag.method_10566(key, encoded));
    }

    /** Writes nothing for null, so the key reads back as missing. */
    static <T> void putNullable(class_2487 tag, String key, Codec<T> codec, @Nullable T value) {
        if (value != null) {
            put(tag, key, codec, value);
        }
    }
}
