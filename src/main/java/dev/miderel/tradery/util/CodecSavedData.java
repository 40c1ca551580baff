package dev.miderel.tradery.util;

import com.mojang.serialization.Codec;

import dev.miderel.tradery.Tradery;

import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.server.MinecraftServer;

/**
 * Helpers for {@link class_18} instances whose contents are read and written through a {@link Codec}
 * over NBT, instead of reading and writing every field by hand.
 *
 * <p>Build a {@link Factory}, resolve the instance with {@link #get}, mutate it, and mark it dirty yourself.</p>
 */
public final class CodecSavedData {
    private CodecSavedData() {
    }

    /** How to create the empty instance and how to read one back from its stored compound. */
    public record Factory<T extends class_18>(Supplier<T> constructor, Function<class_2487, T> deserializer) {
    }

    /**
     * Builds a {@link Factory} from a codec and a way to create the empty instance. Only the deserializer is
     * backed by the codec; on a parse error the error is logged and the empty instance is used.
     */
    public static <T extends class_18> Factory<T> factory(final String name, final Codec<T> codec, final Supplier<T> empty) {
        // A compound that fails to parse falls back to a new empty instance, so the stored
        // contents are dropped rather than failing the load.
        return new Factory<>(
                empty,
                tag -> codec.parse(class_2509.field_11560, tag)
                        .resultOrPartial(error -> Tradery.LOGGER.error("Failed to parse saved data '{}': {}", name, error))
                        .orElseGet(empty)
        );
    }

    /** Encodes a value and merges the resulting compound into {@code into}. */
    public static <T> class_2487 save(final Codec<T> codec, final T value, final class_2487 into) {
        // The handler is a no-op, so an encode failure surfaces only as the exception thrown here.
        final class_2520 encoded = codec.encodeStart(class_2509.field_11560, value).getOrThrow(false, error -> {});
        if (encoded instanceof class_2487 compound) {
            // Keys from the encoded compound overwrite same-named keys already in the target.
            return into.method_10543(compound);
        }
        throw new IllegalStateException("Saved data must encode to a compound tag, got "
                + encoded.method_23258().method_23259());
    }

    /** Finds, or creates, the {@link class_18} in the overworld's data storage. */
    public static <T extends class_18> T get(final MinecraftServer server, final Factory<T> factory, final String name) {
        // Always resolved from the overworld, so every dimension shares one instance under the
        // given name.
        return server.method_30002().method_17983().method_17924(factory.deserializer(), factory.constructor(), name);
    }
}
