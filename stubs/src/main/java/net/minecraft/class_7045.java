// Stand-in for Minecraft 1.20.1's StructureTags (intermediary class_7045): the structure tags Tradery looks up.
package net.minecraft;

public final class class_7045 {
    public static final class_6862<class_3195> field_37045 =
            class_6862.method_40092(class_5321.method_29180(new class_2960("worldgen/structure")), new class_2960("village"));

    private class_7045() {
    }
}
