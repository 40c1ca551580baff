// Stand-in for the Placeholder API's Placeholders: the registry of placeholders and their lookup by id.
package eu.pb4.placeholders.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public final class Placeholders {
    private static final Map<class_2960, PlaceholderHandler> HANDLERS = new LinkedHashMap<>();

    private Placeholders() {
    }

    /** Registers a placeholder, written {@code %namespace:path%} in texts; the same id again replaces it. */
    public static void register(class_2960 id, PlaceholderHandler handler) {
        HANDLERS.put(id, handler);
    }

    public static Map<class_2960, PlaceholderHandler> getPlaceholders() {
        return Collections.unmodifiableMap(HANDLERS);
    }

    /** Resolves one placeholder; an unknown id is invalid. */
    public static PlaceholderResult parsePlaceholder(class_2960 id, @Nullable String argument, PlaceholderContext context) {
        PlaceholderHandler handler = HANDLERS.get(id);
        return handler == null
                ? PlaceholderResult.invalid("Placeholder doesn't exist!")
                : handler.onPlaceholderRequest(context, argument);
    }
}
