// Stand-in for Minecraft 1.20.1's BlockEntityType (intermediary class_2591): a registered block entity type; blocks make their own block entities.
package net.minecraft;

import java.util.Set;

public class class_2591<T extends class_2586> {
    public static final class_2591<class_2614> field_11888 = class_2378.method_10230(class_7923.field_41181, new class_2960("hopper"),
            new class_2591<>(class_2614::new, Set.of(class_2246.field_10312)));
    public static final class_2591<class_2625> field_11911 = class_2378.method_10230(class_7923.field_41181, new class_2960("sign"),
            new class_2591<>(class_2625::new, Set.of()));
    public static final class_2591<class_3721> field_16413 = class_2378.method_10230(class_7923.field_41181, new class_2960("bell"),
            new class_2591<>(class_3721::new, Set.of(class_2246.field_16332)));

    /**
     * Both arguments are ignored here, unlike the game, which keeps them to make and check block
     * entities.
     */
    public class_2591(class_5559<? extends T> factory, Set<class_2248> blocks) {
    }

    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
