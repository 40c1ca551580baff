// Stand-in for Minecraft 1.20.1's StructureTemplateManager (intermediary class_3485): loads templates from data/<ns>/structures/<path>.json.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The template file is the game's structure NBT layout written as JSON:
 * {@code {"size":[x,y,z], "palette":[{"Name":"minecraft:jigsaw","Properties":{...}}],
 * "blocks":[{"pos":[x,y,z], "state":paletteIndex, "nbt":{...}}]}}.
 */
public class class_3485 {
    private final class_3300 resources;
    private final Map<class_2960, Optional<class_3499>> templates = new ConcurrentHashMap<>();

    public class_3485(class_3300 resources) {
        this.resources = resources;
    }

    public Optional<class_3499> method_15094(class_2960 id) {
        return templates.computeIfAbsent(id, this::load);
    }

    private Optional<class_3499> load(class_2960 id) {
        class_2960 file = new class_2960(id.method_12836(), "structures/" + id.method_12832() + ".json");
        Optional<class_3298> resource = resources.method_14486(file);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (Reader reader = resource.get().method_43039()) {
            return Optional.of(read(JsonParser.parseReader(reader).getAsJsonObject()));
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(class_3485.class).error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }

    private static class_3499 read(JsonObject json) {
        class_3499 template = new class_3499();
        template.size = pos(json.getAsJsonArray("size"));
        List<class_2680> palette = new ArrayList<>();
        for (JsonElement entry : json.getAsJsonArray("palette")) {
            JsonObject state = entry.getAsJsonObject();
            Map<String, String> properties = new TreeMap<>();
            if (state.has("Properties")) {
                state.getAsJsonObject("Properties").entrySet()
                        .forEach(p -> properties.put(p.getKey(), p.getValue().getAsString()));
            }
            palette.add(class_3499.parseState(state.get("Name").getAsString(), properties));
        }
        for (JsonElement entry : json.getAsJsonArray("blocks")) {
            JsonObject block = entry.getAsJsonObject();
            class_2487 nbt = block.has("nbt")
                    ? (class_2487) new Dynamic<>(JsonOps.INSTANCE, block.get("nbt")).convert(class_2509.field_11560).getValue()
                    : null;
            template.blocks.add(new class_3499.class_3501(pos(block.getAsJsonArray("pos")),
                    palette.get(block.get("state").getAsInt()), nbt));
        }
        return template;
    }

    private static class_2338 pos(JsonArray xyz) {
        return new class_2338(xyz.get(0).getAsInt(), xyz.get(1).getAsInt(), xyz.get(2).getAsInt());
    }
}
