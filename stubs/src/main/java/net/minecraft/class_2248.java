// Stand-in for Minecraft 1.20.1's Block (intermediary class_2248): the members Tradery calls and overrides.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_2248 extends class_4970 implements class_1935 {
    protected final class_2689<class_2248, class_2680> field_10647;
    private class_2680 defaultState;
    @Nullable
    private class_1792 cachedItem;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.field_10647 = builder.method_11668(class_2680::new);
        method_9590(field_10647.method_11664());
    }

    public static class_265 method_9541(double x1, double y1, double z1, double x2, double y2, double z2) {
        return class_259.method_1081(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    // postProcessState: the state updated against each of its neighbours in turn.
    public static class_2680 method_9510(class_2680 state, class_1936 world, class_2338 pos) {
        for (class_2350 direction : class_2350.values()) {
            class_2338 neighbor = pos.method_10093(direction);
            state = state.method_26204().method_9559(state, direction, world.method_8320(neighbor), world, pos, neighbor);
        }
        return state;
    }

    // getStateForNeighborUpdate: most blocks keep their state.
    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world,
            class_2338 pos, class_2338 neighborPos) {
        return state;
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {}

    public class_2689<class_2248, class_2680> method_9595() { return field_10647; }

    protected final void method_9590(class_2680 state) { this.defaultState = state; }

    public final class_2680 method_9564() { return defaultState; }

    @Nullable
    public class_2680 method_9605(class_1750 context) { return method_9564(); }

    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {}

    // The registered block item that places this block, or air.
    public class_1792 method_8389() {
        // This scans the item registry instead of reading Minecraft's block-to-item map, and a
        // block with no item is scanned for again on every call.
        if (cachedItem == null) {
            for (class_1792 item : class_7923.field_41178) {
                if (item instanceof class_1747 blockItem && blockItem.method_7711() == this) cachedItem = item;
            }
        }
        return cachedItem != null ? cachedItem : class_1802.field_8162;
    }

    @Override
    protected class_2248 method_26160() { return this; }

    @Override
    public String toString() { return "Block{" + class_7923.field_41175.method_10221(this) + "}"; }
}
