// Stand-in for Minecraft 1.20.1's StructurePiece (intermediary class_3443): a piece of a structure and its box.
package net.minecraft;

public abstract class class_3443 {
    protected class_3341 field_15315;

    protected class_3443(class_3341 boundingBox) {
        this.field_15315 = boundingBox;
    }

    public class_3341 method_14935() {
        return field_15315;
    }
}
