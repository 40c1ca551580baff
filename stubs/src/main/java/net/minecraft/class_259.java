// Stand-in for Minecraft 1.20.1's VoxelShapes (intermediary class_259): the members Tradery calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL_CUBE = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private class_259() {}

    public static class_265 method_1073() { return EMPTY; }

    public static class_265 method_1077() { return FULL_CUBE; }

    public static class_265 method_1081(double x1, double y1, double z1, double x2, double y2, double z2) {
        // A minimum above its maximum gives the empty shape here, unlike the game, which throws.
        return x1 >= x2 || y1 >= y2 || z1 >= z2 ? EMPTY : new class_265(List.of(new class_238(x1, y1, z1, x2, y2, z2)));
    }

    public static class_265 method_1084(class_265 a, class_265 b) {
        // Boxes are only appended, without the game's merging of overlaps.
        List<class_238> boxes = new ArrayList<>(a.method_1090());
        boxes.addAll(b.method_1090());
        return new class_265(boxes);
    }

    public static class_265 method_17786(class_265 first, class_265... others) {
        class_265 out = first;
        for (class_265 s : others) out = method_1084(out, s);
        return out;
    }
}
