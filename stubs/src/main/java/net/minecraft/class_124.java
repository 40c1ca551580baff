// Stand-in for Minecraft 1.20.1's Formatting (intermediary class_124): the colours and styles Tradery uses.
package net.minecraft;

import java.util.Locale;
import org.jetbrains.annotations.Nullable;

public enum class_124 {
    field_1077("DARK_GREEN", 0x00AA00),
    field_1079("DARK_RED", 0xAA0000),
    field_1065("GOLD", 0xFFAA00),
    field_1080("GRAY", 0xAAAAAA),
    field_1063("DARK_GRAY", 0x555555),
    field_1060("GREEN", 0x55FF55),
    field_1061("RED", 0xFF5555),
    field_1067("BOLD", null),
    field_1055("STRIKETHROUGH", null);

    private final String name;
    @Nullable
    private final Integer colorValue;

    class_124(String name, @Nullable Integer colorValue) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.colorValue = colorValue;
    }

    public String method_537() {
        return name;
    }

    public boolean method_543() {
        return colorValue != null;
    }

    /**
     * Only the exact lower-case name matches here; the game's byName also ignores case and
     * non-letters.
     */
    @Nullable
    public static class_124 method_533(@Nullable String name) {
        for (class_124 f : values()) {
            if (f.name.equals(name)) return f;
        }
        return null;
    }

    /**
     * The game's toString gives the section-sign code instead.
     */
    @Override
    public String toString() {
        return name;
    }
}
