// Stand-in for Minecraft 1.20.1's JigsawBlock (intermediary class_3748): the members Tradery calls. Its orientation is kept as a plain facing.
package net.minecraft;

public class class_3748 extends class_2248 {
    public class_3748(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(class_2741.field_12525, class_2350.field_11043));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(class_2741.field_12525);
    }

    public static class_2350 method_26378(class_2680 state) {
        return state.method_11654(class_2741.field_12525);
    }
}
