// Stand-in for Minecraft 1.20.1's StructurePool (intermediary class_3785): weighted elements and the list they expand to.
package net.minecraft;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

public class class_3785 {
    // Field names as in the game: Tradery's accessor mixin reads and writes them.
    private final class_6880<class_3785> fallback;
    private final List<Pair<class_3784, Integer>> field_16864;
    private final ObjectArrayList<class_3784> field_16680 = new ObjectArrayList<>();

    public class_3785(class_6880<class_3785> fallback, List<Pair<class_3784, Integer>> elementCounts) {
        this.fallback = fallback;
        this.field_16864 = elementCounts;
        for (Pair<class_3784, Integer> entry : elementCounts) {
            for (int i = 0; i < entry.getSecond(); i++) {
                field_16680.add(entry.getFirst());
            }
        }
    }

    public enum class_3786 {
        field_16687
    }
}
