// Stand-in for Minecraft 1.20.1's StructureTemplateManager (intermediary class_3485): loads templates from data/<ns>/structures/<path>.nbt.
package net.minecraft;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A template file is the game's gzipped structure NBT: {@code size} [x,y,z], {@code palette} of {Name, Properties},
 * {@code blocks} of {pos [x,y,z], state (palette index), nbt}.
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

    /**
     * Only the resource file is read; the game's manager first checks the world's generated
     * structures folder and runs old data through the data fixer.
     */
    private Optional<class_3499> load(class_2960 id) {
        class_2960 file = new class_2960(id.method_12836(), "structures/" + id.method_12832() + ".nbt");
        Optional<class_3298> resource = resources.method_14486(file);
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        try (InputStream in = resource.get().method_14482()) {
            return Optional.of(read(class_2507.method_10629(in)));
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(class_3485.class).error("Couldn't load structure {}", id, e);
            return Optional.empty();
        }
    }

    /**
     * Entities and a multi-palette list are not read.
     */
    private static class_3499 read(class_2487 nbt) {
        class_3499 template = new class_3499();
        template.size = pos(nbt.method_10554("size", 3));
        List<class_2680> palette = new ArrayList<>();
        for (class_2520 entry : nbt.method_10554("palette", 10)) {
            palette.add(class_3499.parseState((class_2487) entry));
        }
        for (class_2520 entry : nbt.method_10554("blocks", 10)) {
            class_2487 block = (class_2487) entry;
            template.blocks.add(new class_3499.class_3501(pos(block.method_10554("pos", 3)),
                    palette.get(block.method_10550("state")), block.method_10545("nbt") ? block.method_10562("nbt") : null));
        }
        return template;
    }

    private static class_2338 pos(class_2499 xyz) {
        int[] at = xyz.stream().mapToInt(e -> class_2509.field_11560.getNumberValue(e).result().orElseThrow().intValue()).toArray();
        return new class_2338(at[0], at[1], at[2]);
    }
}
