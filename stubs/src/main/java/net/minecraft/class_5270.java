// Stand-in for Minecraft 1.20.1's LootGsons (intermediary class_5270): a Gson that reads and writes loot functions by their "function" id.
package net.minecraft;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public final class class_5270 {
    private class_5270() {
    }

    public static GsonBuilder method_27861() {
        // Only loot functions get an adapter here; the game's builder also registers conditions,
        // number providers and other loot types.
        return new GsonBuilder().registerTypeHierarchyAdapter(class_117.class, new Functions());
    }

    // Only the function types that exist in the stand-ins are known; any other id is an unknown function, as in the game.
    private static final class Functions implements JsonSerializer<class_117>, JsonDeserializer<class_117> {
        private static final class_2960 EXPLORATION_MAP = new class_2960("minecraft", "exploration_map");

        @Override
        public class_117 deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            if (!object.has("function")) {
                throw new JsonParseException("Missing function");
            }
            String id = object.get("function").getAsString();
            if (EXPLORATION_MAP.equals(class_2960.method_12829(id))) {
                return new class_111(object);
            }
            throw new JsonParseException("Unknown function '" + id + "'");
        }

        @Override
        public JsonElement serialize(class_117 function, Type type, JsonSerializationContext context) {
            if (!(function instanceof class_111 map)) {
                throw new JsonParseException("Don't know how to serialize " + function);
            }
            JsonObject json = new JsonObject();
            json.addProperty("function", EXPLORATION_MAP.toString());
            map.toJson().entrySet().forEach(e -> json.add(e.getKey(), e.getValue()));
            return json;
        }
    }
}
