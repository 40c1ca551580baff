// Stand-in for the Placeholder API's PlaceholderContext: the server, and the player a text is parsed for.
package eu.pb4.placeholders.api;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public record PlaceholderContext(MinecraftServer server, @Nullable class_3222 player) {

    public static PlaceholderContext of(MinecraftServer server) {
        return new PlaceholderContext(server, null);
    }

    public static PlaceholderContext of(class_3222 player) {
        return new PlaceholderContext(player.field_13995, player);
    }

    public boolean hasPlayer() {
        return player != null;
    }
}
