// Stand-in for Minecraft 1.20.1's Style (intermediary class_2583): colour and bold/strikethrough flags of a Text.
package net.minecraft;

import java.util.Objects;
import org.jetbrains.annotations.Nullable;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null);
    @Nullable
    final class_124 color;
    @Nullable
    final Boolean bold;
    @Nullable
    final Boolean strikethrough;

    class_2583(@Nullable class_124 color, @Nullable Boolean bold, @Nullable Boolean strikethrough) {
        this.color = color;
        this.bold = bold;
        this.strikethrough = strikethrough;
    }

    public class_2583 method_27706(class_124 formatting) {
        return switch (formatting) {
            case field_1067 -> new class_2583(color, true, strikethrough);
            case field_1055 -> new class_2583(color, bold, true);
            default -> new class_2583(formatting, bold, strikethrough);
        };
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof class_2583 s && color == s.color && Objects.equals(bold, s.bold)
                && Objects.equals(strikethrough, s.strikethrough);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, strikethrough);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", strikethrough=" + strikethrough + "}";
    }
}
