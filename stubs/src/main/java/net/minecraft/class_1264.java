// Stand-in for Minecraft 1.20.1's ItemScatterer (intermediary class_1264): the members Tradery calls.
package net.minecraft;

public class class_1264 {
    // Each stack leaves the inventory as one item entity at the block's centre.
    public static void method_5451(class_1937 world, class_2338 pos, class_1263 inventory) {
        for (int i = 0; i < inventory.method_5439(); i++) {
            class_1799 stack = inventory.method_5438(i);
            if (stack.method_7960()) continue;
            // The game drops random smaller pieces with random offsets and motion.
            world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                    pos.method_10260() + 0.5, stack.method_7971(stack.method_7947())));
        }
    }
}
