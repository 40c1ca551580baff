// Stand-in for Minecraft 1.20.1's StructureTemplate (intermediary class_3499): a block list and size, placed into a world through processors.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

public class class_3499 {
    // Package-private: filled in by the template manager.
    final List<class_3501> blocks = new ArrayList<>();
    class_2382 size = class_2338.field_10980;

    public List<class_3501> method_16445(class_2338 pos, class_3492 data, class_2248 block) {
        List<class_3501> found = new ArrayList<>();
        for (class_3501 info : blocks) {
            if (!info.comp_1342().method_27852(block)) {
                continue;
            }
            class_2338 at = offset(transform(info.comp_1341(), data.rotation, class_2338.field_10980), pos);
            if (data.box == null || data.box.method_14662(at)) {
                found.add(new class_3501(at, info.comp_1342().method_26186(data.rotation), info.comp_1343()));
            }
        }
        return found;
    }

    /** Places the blocks, run through the placement's processors, with {@code pos} as the template's corner. */
    public boolean method_15172(class_5425 world, class_2338 pos, class_2338 pivot, class_3492 data,
            class_5819 random, int flags) {
        if (blocks.isEmpty() || size.method_10263() < 1 || size.method_10264() < 1 || size.method_10260() < 1) {
            return false;
        }
        // Unlike the game, no entities are spawned, fluids are not kept in waterloggable blocks,
        // and neighbouring shapes are not updated.
        for (class_3501 info : process(world, pos, pivot, data, blocks)) {
            if (data.box != null && !data.box.method_14662(info.comp_1341())) {
                continue;
            }
            if (world.method_8652(info.comp_1341(), info.comp_1342().method_26186(data.rotation), flags)
                    && info.comp_1343() != null) {
                class_2586 blockEntity = world.method_8321(info.comp_1341());
                if (blockEntity != null) {
                    blockEntity.method_11014(info.comp_1343());
                }
            }
        }
        return true;
    }

    private static List<class_3501> process(class_5425 world, class_2338 pos, class_2338 pivot, class_3492 data,
            List<class_3501> infos) {
        List<class_3501> originals = new ArrayList<>();
        List<class_3501> processed = new ArrayList<>();
        for (class_3501 info : infos) {
            // As the game does, blocks turn about the placement data's position (the template's corner); pivot only reaches the processors.
            class_2338 at = offset(transform(info.comp_1341(), data.rotation, class_2338.field_10980), pos);
            class_3501 current = new class_3501(at, info.comp_1342(),
                    info.comp_1343() != null ? info.comp_1343().method_10553() : null);
            for (int i = 0; current != null && i < data.processors.size(); i++) {
                current = data.processors.get(i).method_15110(world, pos, pivot, info, current, data);
            }
            if (current != null) {
                originals.add(info);
                processed.add(current);
            }
        }
        for (class_3491 processor : data.processors) {
            processed = processor.method_49887(world, pos, pivot, originals, processed, data);
        }
        return processed;
    }

    /** The box the template covers when placed at {@code pos} with the placement's rotation about the origin. */
    class_3341 calculateBoundingBox(class_3492 data, class_2338 pos) {
        class_2338 far = new class_2338(size.method_10263() - 1, size.method_10264() - 1, size.method_10260() - 1);
        return class_3341.method_34390(transform(class_2338.field_10980, data.rotation, class_2338.field_10980),
                transform(far, data.rotation, class_2338.field_10980))
                .method_19311(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    private static class_2338 offset(class_2338 a, class_2338 b) {
        return new class_2338(a.method_10263() + b.method_10263(), a.method_10264() + b.method_10264(),
                a.method_10260() + b.method_10260());
    }

    // Rotates about the pivot's x/z, as the game does (rotation order: none, 90° clockwise, 180°, 90° counterclockwise).
    private static class_2338 transform(class_2338 pos, class_2470 rotation, class_2338 pivot) {
        int x = pos.method_10263(), y = pos.method_10264(), z = pos.method_10260();
        int px = pivot.method_10263(), pz = pivot.method_10260();
        // The game mirrors before it rotates; this stub has no mirror, so only the rotation
        // applies.
        return switch (rotation.ordinal()) {
            case 1 -> new class_2338(px + pz - z, y, pz - px + x);
            case 2 -> new class_2338(px + px - x, y, pz + pz - z);
            case 3 -> new class_2338(px - pz + z, y, px + pz - x);
            default -> pos;
        };
    }

    /** The state of block {@code id} with the given property values; unknown properties or values are left at default. */
    static class_2680 parseState(String id, Map<String, String> properties) {
        class_2248 air = class_2246.field_10124; // also makes sure the blocks are registered
        class_2248 block = class_7923.field_41175.method_10223(class_2960.method_12829(id));
        // An unknown block reads as air, as the game's NbtHelper does.
        class_2680 state = (block != null ? block : air).method_9564();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            for (class_2769<?> known : state.method_26204().method_9595().method_11659()) {
                if (known.method_11899().equals(property.getKey())) {
                    state = with(state, known, property.getValue());
                }
            }
        }
        return state;
    }

    /** Reads a state as templates and chunks store it: {@code Name} and {@code Properties}. */
    static class_2680 parseState(class_2487 nbt) {
        Map<String, String> properties = new TreeMap<>();
        class_2487 props = nbt.method_10562("Properties");
        props.method_10541().forEach(key -> properties.put(key, props.method_10558(key)));
        return parseState(nbt.method_10558("Name"), properties);
    }

    /** Parses a block state string such as {@code minecraft:oak_stairs[facing=east,half=top]}. */
    static class_2680 parseState(String text) {
        int open = text.indexOf('[');
        Map<String, String> properties = new java.util.LinkedHashMap<>();
        if (open >= 0 && text.endsWith("]")) {
            for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return parseState(open >= 0 ? text.substring(0, open) : text, properties);
    }

    private static <T extends Comparable<T>> class_2680 with(class_2680 state, class_2769<T> property, String value) {
        for (T known : property.method_11898()) {
            if (property.method_11901(known).equals(value)) {
                return state.method_11657(property, known);
            }
        }
        return state;
    }

    public record class_3501(class_2338 comp_1341, class_2680 comp_1342, @Nullable class_2487 comp_1343) {
    }
}
