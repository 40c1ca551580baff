// Stand-in for Minecraft 1.20.1's BlockBox (intermediary class_3341): the members Tradery calls.
package net.minecraft;

import java.util.Optional;

public class class_3341 {
    private final int minX, minY, minZ, maxX, maxY, maxZ;

    public class_3341(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public static class_3341 method_34390(class_2382 a, class_2382 b) {
        return new class_3341(a.method_10263(), a.method_10264(), a.method_10260(), b.method_10263(), b.method_10264(), b.method_10260());
    }

    public static Optional<class_3341> method_35413(Iterable<class_3341> boxes) {
        class_3341 out = null;
        for (class_3341 b : boxes) {
            out = out == null ? b : new class_3341(Math.min(out.minX, b.minX), Math.min(out.minY, b.minY), Math.min(out.minZ, b.minZ),
                    Math.max(out.maxX, b.maxX), Math.max(out.maxY, b.maxY), Math.max(out.maxZ, b.maxZ));
        }
        return Optional.ofNullable(out);
    }

    public class_3341 method_19311(int x, int y, int z) {
        return new class_3341(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public class_3341 method_35410(int n) {
        return new class_3341(minX - n, minY - n, minZ - n, maxX + n, maxY + n, maxZ + n);
    }

    public boolean method_47593(int x, int y, int z) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    public boolean method_14662(class_2382 v) {
        return method_47593(v.method_10263(), v.method_10264(), v.method_10260());
    }

    public int method_14660() { return maxY - minY + 1; }

    public int method_35415() { return minX; }

    public int method_35416() { return minY; }

    public int method_35417() { return minZ; }

    public int method_35418() { return maxX; }

    public int method_35419() { return maxY; }

    public int method_35420() { return maxZ; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_3341 b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ); }

    /**
     * This gives "BlockBox[minX, minY, minZ] -> [maxX, maxY, maxZ]", not the game's named-field
     * form, so the string matches nothing Minecraft prints.
     */
    @Override
    public String toString() { return "BlockBox[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]"; }
}
