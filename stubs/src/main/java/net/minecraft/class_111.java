// Stand-in for Minecraft 1.20.1's ExplorationMapLootFunction (intermediary class_111): its settings; no structures are located here, so stacks pass unchanged.
package net.minecraft;

import com.google.gson.JsonObject;

public class class_111 implements class_117 {
    private final String destination;
    private final String decoration;
    private final int zoom;
    private final int searchRadius;
    private final boolean skipExistingChunks;

    class_111(JsonObject json) {
        destination = json.has("destination") ? json.get("destination").getAsString() : "minecraft:on_treasure_maps";
        decoration = json.has("decoration") ? json.get("decoration").getAsString() : "mansion";
        zoom = json.has("zoom") ? json.get("zoom").getAsInt() : 2;
        searchRadius = json.has("search_radius") ? json.get("search_radius").getAsInt() : 50;
        skipExistingChunks = !json.has("skip_existing_chunks") || json.get("skip_existing_chunks").getAsBoolean();
    }

    JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("destination", destination);
        json.addProperty("decoration", decoration);
        json.addProperty("zoom", zoom);
        json.addProperty("search_radius", searchRadius);
        json.addProperty("skip_existing_chunks", skipExistingChunks);
        return json;
    }

    @Override
    public class_1799 apply(class_1799 stack, class_47 context) {
        // Returns the stack as given; the game's function turns a plain map into an explorer map
        // pointing at the nearest matching structure.
        return stack;
    }
}
