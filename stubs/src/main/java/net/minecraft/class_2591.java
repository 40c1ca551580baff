// Stand-in for Minecraft 1.20.1's BlockEntityType (intermediary class_2591): makes a block entity for the blocks it supports.
package net.minecraft;

import java.util.Set;
import org.jetbrains.annotations.Nullable;

public class class_2591<T extends class_2586> {
    public static final class_2591<class_2614> field_11888 = class_2378.method_10230(class_7923.field_41181, new class_2960("hopper"),
            new class_2591<>(class_2614::new, Set.of(class_2246.field_10312)));
    public static final class_2591<class_2625> field_11911 = class_2378.method_10230(class_7923.field_41181, new class_2960("sign"),
            new class_2591<>(class_2625::new, Set.of()));
    public static final class_2591<class_3721> field_16413 = class_2378.method_10230(class_7923.field_41181, new class_2960("bell"),
            new class_2591<>(class_3721::new, Set.of(class_2246.field_16332)));

    private final class_5559<? extends T> factory;
    private final Set<class_2248> blocks;

    public class_2591(class_5559<? extends T> factory, Set<class_2248> blocks) {
        this.factory = factory;
        this.blocks = Set.copyOf(blocks);
    }

    @Nullable
    public T method_11032(class_2338 pos, class_2680 state) {
        return factory.create(pos, state);
    }

    public boolean method_20526(class_2680 state) {
        return blocks.contains(state.method_26204());
    }

    @FunctionalInterface
    public interface class_5559<T extends class_2586> {
        T create(class_2338 pos, class_2680 state);
    }
}
