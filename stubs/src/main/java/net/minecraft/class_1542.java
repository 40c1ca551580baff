// Stand-in for Minecraft 1.20.1's ItemEntity (intermediary class_1542): a dropped stack in the world.
package net.minecraft;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;
    private int field_7202;
    @Nullable
    private UUID field_41893;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; }

    // A player touching the item picks it up once the pickup delay is over (and it is theirs, when owned); the entity
    // is gone when all of it fit.
    public void method_5694(class_1657 player) {
        // Unlike the game, this runs on clients too and sends no pickup animation.
        if (field_7202 == 0 && (field_41893 == null || field_41893.equals(player.method_5667()))
                && player.method_31548().method_7394(stack) && stack.method_7960()) {
            method_31472();
        }
    }
}
