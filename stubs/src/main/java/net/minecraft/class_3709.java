// Stand-in for Minecraft 1.20.1's BellBlock (intermediary class_3709): the members Tradery calls.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_3709 extends class_2237 {
    public static final class_2753 field_16324 = class_2383.field_11177;

    public class_3709(class_4970.class_2251 settings) {
        super(settings);
        method_9590(field_10647.method_11664().method_11657(field_16324, class_2350.field_11043));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_16324);
    }

    @Override
    public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }

    // Rings the bell's block entity; false when there is none to ring.
    public boolean method_33600(class_1937 world, class_2338 pos, @Nullable class_2350 direction) {
        if (!(world.method_8321(pos) instanceof class_3721 bell)) return false;
        // Unlike the game, no bell sound is played and no game event is emitted.
        bell.method_20297(direction == null ? world.method_8320(pos).method_11654(field_16324) : direction);
        return true;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new class_3721(pos, state);
    }
}
