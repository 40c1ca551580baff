package dev.miderel.tradery.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Codec helpers for the config and the saved data.
 */
public final class ConfigCodecs {

    /** A decimal, written as a JSON number. */
    public static final Codec<BigDecimal> DECIMAL = Codec.DOUBLE.xmap(BigDecimal::valueOf, BigDecimal::doubleValue);

    /**
     * Decoding goes through double, so precision beyond a double is lost. Negatives are refused
     * only on decode; encoding writes any value.
     */
    public static final Codec<BigDecimal> NON_NEGATIVE = DECIMAL.flatXmap(
            value -> value.signum() >= 0 ? DataResult.success(value)
                    : DataResult.error(() -> "Value " + value + " must not be negative"),
            DataResult::success);

    /**
     * Both ends are inclusive: 0 and 100 are accepted.
     */
    public static final Codec<BigDecimal> PERCENT = DECIMAL.flatXmap(
            value -> value.signum() >= 0 && value.compareTo(BigDecimal.valueOf(100)) <= 0 ? DataResult.success(value)
                    : DataResult.error(() -> "Value " + value + " outside of range [0:100]"),
            DataResult::success);

    private ConfigCodecs() {
    }

    /** A config key: absent, it takes its default; present but invalid, it is refused with an error and the default used. */
    public static <T> MapCodec<T> field(Codec<T> codec, String name, T defaultValue) {
        return strictOptionalField(codec, name, defaultValue);
    }

    /** An optional field whose value, when present, must decode; unlike {@code optionalFieldOf} an invalid value is an error. */
    public static <T> MapCodec<T> strictOptionalField(Codec<T> codec, String name, T defaultValue) {
        return new MapCodec<>() {
            @Override
            public <O> DataResult<T> decode(DynamicOps<O> ops, MapLike<O> input) {
                // A missing key is a success with the default, with no error.
                O value = input.get(name);
                if (value == null) {
                    return DataResult.success(defaultValue);
                }
                DataResult<T> parsed = codec.parse(ops, value);
                // The error carries the default as its partial result, so a caller taking partial
                // results still gets a value. The message names the key but not its section.
                return parsed.error().isEmpty() ? parsed
                        : DataResult.error(() -> name + ": " + parsed.error().get().message(), defaultValue);
            }

            @Override
            public <O> RecordBuilder<O> encode(T value, DynamicOps<O> ops, RecordBuilder<O> prefix) {
                // Always written, even when equal to the default.
                return prefix.add(name, codec.encodeStart(ops, value));
            }

            @Override
            public <O> Stream<O> keys(DynamicOps<O> ops) {
                // The single key this field reads and writes.
                return Stream.of(ops.createString(name));
            }
        };
    }

    /** For {@code listOf().flatXmap(sizeCheck(min, max), DataResult::success)}: a list of {@code min} to {@code max} entries. */
    public static <T> Function<List<T>, DataResult<List<T>>> sizeCheck(int min, int max) {
        // Both bounds are inclusive.
        return list -> list.size() >= min && list.size() <= max ? DataResult.success(list)
                : DataResult.error(() -> "Expected " + min + " to " + max + " entries, got " + list.size());
    }

    /** An enum constant by its lower-case name. */
    public static <E extends Enum<E>> Codec<E> enumCodec(Class<E> type) {
        return Codec.STRING.comapFlatMap(name -> {
            try {
                // Matching ignores case, since the name is upper-cased with Locale.ROOT; encoding
                // writes lower case. Constant names must be upper case to round-trip.
                return DataResult.success(Enum.valueOf(type, name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                // No partial result, so an unknown name has no fallback here.
                return DataResult.error(() -> "Unknown " + type.getSimpleName() + ": " + name);
            }
        }, value -> value.name().toLowerCase(Locale.ROOT));
    }
}
