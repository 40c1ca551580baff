// Stand-in for Minecraft 1.20.1's SpawnRestriction (intermediary class_1317): where a type may spawn.
package net.minecraft;

public final class class_1317 {
    private class_1317() {
    }

    // Every mob type of the stand-in spawns on the ground, placed by the no-leaves heightmap.
    public static class_1319 method_6159(class_1299<?> type) {
        return class_1319.field_6317;
    }

    public static class_2902.class_2903 method_6160(class_1299<?> type) {
        return class_2902.class_2903.field_13203;
    }

    public enum class_1319 {
        field_6317
    }
}
