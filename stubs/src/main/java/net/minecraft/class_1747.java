// Stand-in for Minecraft 1.20.1's BlockItem (intermediary class_1747): the members Tradery calls.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
    }

    public class_2248 method_7711() {
        return block;
    }

    // Places the block as the game does: the block's placement state (null refuses), then onPlaced, then one item used.
    public class_1269 method_7712(class_1750 context) {
        class_2680 state = block.method_9605(context);
        class_1937 world = context.method_8045();
        // Survival and entity collision at the spot go unchecked, unlike Minecraft.
        if (state == null || !world.method_8652(context.method_8037(), state, 11)) return class_1269.field_5814;
        block.method_9567(world, context.method_8037(), state, context.method_8036(), context.method_8041());
        if (context.method_8036() == null || !context.method_8036().method_7337()) context.method_8041().method_7934(1);
        return class_1269.method_29236(world.method_8608());
    }
}
