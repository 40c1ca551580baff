// Stand-in for Minecraft 1.20.1's FenceBlock (intermediary class_2354): a fence that can join north.
package net.minecraft;

public class class_2354 extends class_2310 {
    public class_2354(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_10905, false));
    }

    // Joins a fence, or a block whose facing side is full, to the north.
    @Override
    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world,
            class_2338 pos, class_2338 neighborPos) {
        // Only north is updated in this stub; Minecraft's fence joins on all four sides.
        return direction != class_2350.field_11043 ? state : state.method_11657(field_10905,
                neighborState.method_26204() instanceof class_2354 || neighborState.method_26206(world, neighborPos, class_2350.field_11035));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_10905);
    }
}
