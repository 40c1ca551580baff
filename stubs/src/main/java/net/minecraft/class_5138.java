// Stand-in for Minecraft 1.20.1's StructureAccessor (intermediary class_5138): the structure starts of a world, grouped by structure tag.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_5138 {
    private final Map<class_6862<class_3195>, List<class_3449>> starts = new HashMap<>();

    public class_3449 method_41413(class_2338 pos, class_6862<class_3195> tag) {
        for (class_3449 start : starts.getOrDefault(tag, List.of())) {
            if (start.method_16657() && start.method_14969().method_14662(pos)) {
                for (class_3443 piece : start.method_14963()) {
                    if (piece.method_14935().method_14662(pos)) {
                        return start;
                    }
                }
            }
        }
        // No method here fills starts, unlike the game, which finds them in loaded chunks.
        return class_3449.field_16713;
    }
}
