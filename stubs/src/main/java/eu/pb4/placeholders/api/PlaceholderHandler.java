// Stand-in for the Placeholder API's PlaceholderHandler: computes one placeholder's value.
package eu.pb4.placeholders.api;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface PlaceholderHandler {
    /** {@code argument} is the text after the id in {@code %id argument%}, or null. */
    PlaceholderResult onPlaceholderRequest(PlaceholderContext context, @Nullable String argument);
}
