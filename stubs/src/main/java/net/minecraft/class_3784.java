// Stand-in for Minecraft 1.20.1's StructurePoolElement (intermediary class_3784): the members Tradery uses.
package net.minecraft;

import java.util.function.Function;

public abstract class class_3784 {
    private final class_3785.class_3786 projection;

    protected class_3784(class_3785.class_3786 projection) {
        this.projection = projection;
    }

    public abstract class_3341 method_16628(class_3485 templates, class_2338 pos, class_2470 rotation);

    public abstract boolean method_16626(class_3485 templates, class_5281 world, class_5138 structures,
            class_2794 generator, class_2338 pos, class_2338 pivot, class_2470 rotation, class_3341 box,
            class_5819 random, boolean keepJigsaws);

    public static Function<class_3785.class_3786, class_3782> method_30426(String id,
            class_6880<class_5497> processors) {
        return projection -> new class_3782(com.mojang.datafixers.util.Either.left(new class_2960(id)), processors,
                projection);
    }
}
