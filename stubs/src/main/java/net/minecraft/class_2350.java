// Stand-in for Minecraft 1.20.1's Direction (intermediary class_2350): the members Tradery calls.
package net.minecraft;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public enum class_2350 implements class_3542 {
    field_11033("down", 1, -1, class_2351.field_11052, class_2352.field_11060, 0, -1, 0),
    field_11036("up", 0, -1, class_2351.field_11052, class_2352.field_11056, 0, 1, 0),
    field_11043("north", 3, 2, class_2351.field_11051, class_2352.field_11060, 0, 0, -1),
    field_11035("south", 2, 0, class_2351.field_11051, class_2352.field_11056, 0, 0, 1),
    field_11039("west", 5, 1, class_2351.field_11048, class_2352.field_11060, -1, 0, 0),
    field_11034("east", 4, 3, class_2351.field_11048, class_2352.field_11056, 1, 0, 0);

    private final String name;
    private final int opposite;
    private final int horizontal;
    private final class_2351 axis;
    private final class_2352 direction;
    private final int dx, dy, dz;

    class_2350(String name, int opposite, int horizontal, class_2351 axis, class_2352 direction, int dx, int dy, int dz) {
        this.name = name;
        this.opposite = opposite;
        this.horizontal = horizontal;
        this.axis = axis;
        this.direction = direction;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public class_2350 method_10153() { return values()[opposite]; }

    public float method_10144() { return (horizontal & 3) * 90; }

    public class_2351 method_10166() { return axis; }

    public int method_10148() { return dx; }

    public int method_10164() { return dy; }

    public int method_10165() { return dz; }

    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034;
            case field_11034 -> field_11035;
            case field_11035 -> field_11039;
            case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public class_2350 method_10160() { return method_10170().method_10153(); }

    // The direction closest to the vector.
    public static class_2350 method_10147(float x, float y, float z) {
        class_2350 best = field_11043;
        float max = Float.MIN_VALUE;
        for (class_2350 d : values()) {
            float dot = x * d.dx + y * d.dy + z * d.dz;
            if (dot > max) {
                max = dot;
                best = d;
            }
        }
        return best;
    }

    public static class_2350 method_10169(class_2351 axis, class_2352 direction) {
        for (class_2350 d : values()) if (d.axis == axis && d.direction == direction) return d;
        throw new IllegalArgumentException("No such direction: " + axis + " " + direction);
    }

    @Override
    public String method_15434() { return name; }

    @Override
    public String toString() { return name; }

    public enum class_2351 {
        field_11048, field_11052, field_11051
    }

    public enum class_2352 {
        field_11056, field_11060
    }

    public enum class_2353 implements Iterable<class_2350>, Predicate<class_2350> {
        /**
         * Only the horizontal group exists here; Minecraft's Direction.Type also has a vertical
         * one.
         */
        field_11062(field_11043, field_11034, field_11035, field_11039);

        private final List<class_2350> facings;

        class_2353(class_2350... facings) { this.facings = List.of(facings); }

        @Override
        public boolean test(class_2350 d) { return d != null && facings.contains(d); }

        @Override
        public Iterator<class_2350> iterator() { return facings.iterator(); }
    }
}
