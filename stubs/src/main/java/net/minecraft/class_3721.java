// Stand-in for Minecraft 1.20.1's BellBlockEntity (intermediary class_3721): a bell that remembers being rung.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_3721 extends class_2586 {
    public boolean field_17095;
    @Nullable
    public class_2350 field_17096;

    public class_3721(class_2338 pos, class_2680 state) {
        super(class_2591.field_16413, pos, state);
    }

    public void method_20297(class_2350 side) {
        // The game also sends a block event to clients here; this stub only records the side and
        // the ringing.
        this.field_17096 = side;
        this.field_17095 = true;
    }
}
