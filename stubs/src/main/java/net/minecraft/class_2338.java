// Stand-in for Minecraft 1.20.1's BlockPos (intermediary class_2338): the members Tradery calls.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);
    // Encoded as [x, y, z].
    public static final Codec<class_2338> field_25064 = Codec.INT.listOf().xmap(
            l -> new class_2338(l.get(0), l.get(1), l.get(2)),
            p -> List.of(p.method_10263(), p.method_10264(), p.method_10260()));

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }

    public static class_2338 method_49638(class_2374 p) {
        return new class_2338((int) Math.floor(p.method_10216()), (int) Math.floor(p.method_10214()), (int) Math.floor(p.method_10215()));
    }

    // 26 bits x, 26 bits z, 12 bits y, as the game packs them.
    public long method_10063() {
        return ((long) method_10263() & 0x3FFFFFFL) << 38 | ((long) method_10260() & 0x3FFFFFFL) << 12 | (long) method_10264() & 0xFFFL;
    }

    // fromLong
    public static class_2338 method_10092(long packed) {
        return new class_2338((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }

    public class_2338 method_10079(class_2350 d, int n) {
        return method_10069(d.method_10148() * n, d.method_10164() * n, d.method_10165() * n);
    }

    public class_2338 method_10093(class_2350 d) { return method_10079(d, 1); }

    public class_2338 method_10084() { return method_10079(class_2350.field_11036, 1); }

    public class_2338 method_10086(int n) { return method_10079(class_2350.field_11036, n); }

    public class_2338 method_10074() { return method_10079(class_2350.field_11033, 1); }

    public class_2338 method_10095() { return method_10079(class_2350.field_11043, 1); }

    public class_2338 method_10067() { return method_10079(class_2350.field_11039, 1); }

    public class_2338 method_10078() { return method_10079(class_2350.field_11034, 1); }

    public class_2338 method_10062() { return this; }

    // Yields each position of the box once, as immutable positions.
    public static Iterable<class_2338> method_10094(int x1, int y1, int z1, int x2, int y2, int z2) {
        List<class_2338> out = new ArrayList<>();
        // The order here is x, then z, then y, with a new position each time; Minecraft's
        // BlockPos.iterate runs x, then y, then z and reuses one mutable position.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++)
            for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++)
                for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) out.add(new class_2338(x, y, z));
        return out;
    }

    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
        return method_10094(a.method_10263(), a.method_10264(), a.method_10260(), b.method_10263(), b.method_10264(), b.method_10260());
    }

    public static class class_2339 extends class_2338 {
        public class_2339() {
            this(0, 0, 0);
        }

        public class_2339(int x, int y, int z) {
            super(x, y, z);
        }

        public class_2339 method_10103(int x, int y, int z) {
            method_20787(x);
            method_10099(y);
            method_20788(z);
            return this;
        }

        @Override
        public class_2338 method_10062() { return new class_2338(method_10263(), method_10264(), method_10260()); }
    }
}
