// Stand-in for Minecraft 1.20.1's FluidState (intermediary class_3610): the fluid a block holds, or none.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public final class class_3610 {
    @Nullable
    private final class_2960 fluid;

    class_3610(@Nullable class_2960 fluid) {
        this.fluid = fluid;
    }

    public boolean method_15769() { return fluid == null; }

    // A fluid is in the tag named after it (minecraft:water holds water), as in the game's data.
    public boolean method_15767(class_6862<?> tag) {
        // Unlike the game's water tag, minecraft:flowing_water is not in it here.
        return fluid != null && fluid.equals(tag.comp_327());
    }
}
