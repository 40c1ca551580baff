// Stand-in for Minecraft 1.20.1's FireworkRocketEntity (intermediary class_1671): a launched rocket and its item.
package net.minecraft;

public class class_1671 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;

    public class_1671(class_1299<? extends class_1671> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Sets no velocity or lifetime, unlike Minecraft.
     */
    public class_1671(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6133, world);
        method_5814(x, y, z);
        this.stack = stack.method_7972();
    }
}
