// Stand-in for Minecraft 1.20.1's CraftingResultSlot (intermediary class_1734): the members Tradery calls.
package net.minecraft;

public class class_1734 extends class_1735 {
    private final class_1657 field_7868;
    private int field_7869;

    public class_1734(class_1657 player, class_1263 inventory, int index, int x, int y) {
        super(inventory, index, x, y);
        this.field_7868 = player;
    }

    @Override
    public boolean method_7680(class_1799 stack) {
        return false;
    }

    @Override
    public class_1799 method_7671(int amount) {
        if (method_7681()) field_7869 += Math.min(amount, method_7677().method_7947());
        return super.method_7671(amount);
    }

    /**
     * Unlike the game's result slot, taking here neither consumes the crafting inputs nor returns
     * their leftovers.
     */
    @Override
    public void method_7667(class_1657 player, class_1799 stack) {
        method_7669(stack);
        super.method_7667(player, stack);
    }

    protected void method_7669(class_1799 stack) {
        if (field_7869 > 0) stack.method_7982(field_7868.method_37908(), field_7868, field_7869);
        field_7869 = 0;
    }
}
