// Stand-in for Minecraft 1.20.1's Uuids (intermediary class_4844): UUID codecs as four ints or as a string.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Arrays;
import java.util.UUID;

public final class class_4844 {
    public static final Codec<UUID> field_25122 = Codec.INT_STREAM.comapFlatMap(stream -> {
        int[] ints = stream.limit(5).toArray();
        if (ints.length != 4) return DataResult.error(() -> "Input is not a list of 4 ints");
        return DataResult.success(new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL));
    }, uuid -> {
        long most = uuid.getMostSignificantBits(), least = uuid.getLeastSignificantBits();
        return Arrays.stream(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    });
    public static final Codec<UUID> field_41525 = Codec.STRING.comapFlatMap(string -> {
        try {
            return DataResult.success(UUID.fromString(string));
        } catch (IllegalArgumentException e) {
            return DataResult.error(() -> "Invalid UUID " + string + ": " + e.getMessage());
        }
    }, UUID::toString);

    private class_4844() {
    }
}
