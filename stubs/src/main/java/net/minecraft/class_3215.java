// Stand-in for Minecraft 1.20.1's ServerChunkManager (intermediary class_3215): chunk saving and the chunk generator.
package net.minecraft;

import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;

public class class_3215 {
    private final class_3218 world;
    // Terrain generation does nothing in the stand-in; set by whoever needs a generator.
    @Nullable
    public class_2794 generator;

    class_3215(class_3218 world) {
        this.world = world;
    }

    @Nullable
    public class_2794 method_12129() { return generator; }

    // Saving chunks serializes every block entity, as the game's chunk save does.
    public void method_17298(boolean flush) {
        for (class_2586 blockEntity : new ArrayList<>(world.blockEntities.values())) {
            blockEntity.method_38244();
        }
    }
}
