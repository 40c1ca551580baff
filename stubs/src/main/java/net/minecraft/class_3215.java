// Stand-in for Minecraft 1.20.1's ServerChunkManager (intermediary class_3215): chunk saving and loading, and the chunk generator.
package net.minecraft;

import java.io.File;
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

    /**
     * The game's chunk manager always has a generator; here it is null until something sets it.
     */
    @Nullable
    public class_2794 method_12129() { return generator; }

    // Saving chunks writes every block (its state, and its block entity's NBT as the block entity writes it) to the
    // world's blocks.dat; no region files.
    public void method_17298(boolean flush) {
        class_2499 blocks = new class_2499();
        for (var entry : new ArrayList<>(world.blockStates.entrySet())) {
            class_2487 block = class_2512.method_10686(entry.getValue());
            block.method_10544("pos", entry.getKey().method_10063());
            class_2586 blockEntity = world.blockEntities.get(entry.getKey());
            if (blockEntity != null) block.method_10566("nbt", blockEntity.method_38244());
            blocks.add(block);
        }
        class_2487 nbt = new class_2487();
        nbt.method_10566("blocks", blocks);
        class_26.write(new File(world.directory, "blocks.dat"), nbt);
    }

    // Loads the saved blocks once the world is the server's, as its chunks load: a block entity reads its NBT, then
    // gets its world; a bell's point of interest comes back with it.
    public void loadBlocks() {
        File file = new File(world.directory, "blocks.dat");
        if (!file.exists()) return;
        for (class_2520 entry : class_26.read(file).method_10554("blocks", 10)) {
            class_2487 block = (class_2487) entry;
            class_2338 pos = class_2338.method_10092(block.method_10537("pos"));
            class_2680 state = class_3499.parseState(block);
            world.blockStates.put(pos, state);
            class_7477.typeFor(state).ifPresent(type -> world.method_19494().method_19115(pos, type));
            if (block.method_10545("nbt") && state.method_26204() instanceof class_2343 provider) {
                class_2586 blockEntity = provider.method_10123(pos, state);
                blockEntity.method_11014(block.method_10562("nbt"));
                blockEntity.method_31662(world);
                world.blockEntities.put(pos, blockEntity);
            }
        }
    }
}
