// Stand-in for Minecraft 1.20.1's StructurePool (intermediary class_3785): weighted elements and the list they expand to.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.mixin.StructureTemplatePoolAccessor;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.Optional;

// Implements Tradery's accessor as its mixin (tradery.mixins.json) makes the class do in the game.
public class class_3785 implements StructureTemplatePoolAccessor {
    // Field names as in the game: Tradery's accessor mixin reads and writes them.
    private final class_6880<class_3785> fallback;
    private List<Pair<class_3784, Integer>> field_16864;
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

    // The game's StructurePool.CODEC: {"fallback": pool id, "elements": [{"element": ..., "weight": 1..150}]}.
    public static Codec<class_3785> codec(class_2378<class_5497> processorLists, class_2378<class_3785> pools) {
        Codec<Pair<class_3784, Integer>> entry = RecordCodecBuilder.create(i -> i.group(
                class_3784.codec(processorLists).fieldOf("element").forGetter(Pair::getFirst),
                Codec.intRange(1, 150).fieldOf("weight").forGetter(Pair::getSecond)).apply(i, Pair::of));
        return RecordCodecBuilder.create(i -> i.group(
                class_2960.field_25139.fieldOf("fallback").forGetter(pool -> pool.fallback.method_40230().orElseThrow().method_29177()),
                entry.listOf().fieldOf("elements").forGetter(pool -> pool.field_16864)
        ).apply(i, (fallback, elements) -> new class_3785(reference(pools, fallback), elements)));
    }

    // A registry reference read before its pool is loaded, as the game's registry loader hands out.
    private static class_6880<class_3785> reference(class_2378<class_3785> pools, class_2960 id) {
        class_5321<class_3785> key = class_5321.method_29179(pools.method_30517(), id);
        return new class_6880<>() {
            // Gives null for an id the registry lacks, where the game's unbound reference throws
            // on value().
            public class_3785 comp_349() { return pools.method_10223(id); }
            public boolean method_40225(class_5321<class_3785> other) { return key.equals(other); }
            public Optional<class_5321<class_3785>> method_40230() { return Optional.of(key); }
            // Always false; a game registry reference answers from the tags bound to it.
            public boolean method_40220(class_6862<class_3785> tag) { return false; }
        };
    }

    @Override
    public ObjectArrayList<class_3784> tradery$templates() { return field_16680; }

    @Override
    public List<Pair<class_3784, Integer>> tradery$rawTemplates() { return field_16864; }

    @Override
    public void tradery$setRawTemplates(List<Pair<class_3784, Integer>> rawTemplates) { field_16864 = rawTemplates; }

    public enum class_3786 {
        field_16687
    }
}
