// Stand-in for Minecraft 1.20.1's SpawnHelper (intermediary class_1948): the ground-spawn check.
package net.minecraft;

public final class class_1948 {
    private class_1948() {
    }

    // On the ground: a solid, dry block below and two clear, dry blocks to stand in.
    public static boolean method_8660(class_1317.class_1319 location, class_4538 world, class_2338 pos, class_1299<?> type) {
        // Ignores type, which Minecraft checks against the block below.
        class_2680 below = world.method_8320(pos.method_10074());
        return !below.method_26215() && below.method_26227().method_15769()
                && clear(world, pos) && clear(world, pos.method_10084());
    }

    private static boolean clear(class_4538 world, class_2338 pos) {
        return world.method_8320(pos).method_26215() && world.method_8316(pos).method_15769();
    }
}
