// Stand-in for the Placeholder API's PlaceholderResult: a placeholder's text, or why it has none.
package eu.pb4.placeholders.api;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

public record PlaceholderResult(@Nullable class_2561 text, @Nullable String invalidReason) {

    public static PlaceholderResult value(class_2561 text) {
        return new PlaceholderResult(text, null);
    }

    public static PlaceholderResult invalid(String reason) {
        return new PlaceholderResult(null, reason);
    }

    public boolean isValid() {
        return text != null;
    }
}
