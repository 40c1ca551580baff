// Stand-in for Minecraft 1.20.1's Properties (intermediary class_2741): the block-state properties Tradery and the stand-in blocks use.
package net.minecraft;

public class class_2741 {
    public static final class_2753 field_12525 = class_2753.method_11845("facing", class_2350.values());
    public static final class_2753 field_12545 = class_2753.method_11845("facing",
            class_2350.field_11033, class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);
    public static final class_2753 field_12481 = class_2753.method_11845("facing",
            class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);
    public static final class_2746 field_16561 = class_2746.method_11825("hanging");
    public static final class_2746 field_12489 = class_2746.method_11825("north");
}
