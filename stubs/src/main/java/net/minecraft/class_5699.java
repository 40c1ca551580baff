// Stand-in for Minecraft 1.20.1's Codecs (intermediary class_5699): the extra codecs Tradery uses.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.function.Function;

public final class class_5699 {
    private static final Function<Integer, DataResult<Integer>> CHECK_POSITIVE =
            value -> value >= 1 ? DataResult.success(value) : DataResult.error(() -> "Value must be positive: " + value);
    public static final Codec<Integer> field_33442 = Codec.INT.flatXmap(CHECK_POSITIVE, CHECK_POSITIVE);

    private class_5699() {
    }
}
