// Stand-in for Minecraft 1.20.1's StructureStart (intermediary class_3449): a generated structure's pieces.
package net.minecraft;

import java.util.List;

public class class_3449 {
    public static final class_3449 field_16713 = new class_3449(List.of());
    private final List<class_3443> children;

    /**
     * Takes pieces only; the game's constructor also takes structure, chunk position and
     * references.
     */
    public class_3449(List<class_3443> children) {
        this.children = List.copyOf(children);
    }

    public class_3341 method_14969() {
        return class_3341.method_35413(children.stream().map(class_3443::method_14935).toList())
                .orElseThrow(() -> new IllegalStateException("Unable to calculate boundingbox without pieces"));
    }

    public List<class_3443> method_14963() {
        return children;
    }

    public boolean method_16657() {
        return !children.isEmpty();
    }
}
