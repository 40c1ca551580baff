// Stand-in for Minecraft 1.20.1's MinecraftServer: worlds, players, saved data, tick count and a task queue.
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.class_1937;
import net.minecraft.class_2165;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3300;
import net.minecraft.class_3324;
import net.minecraft.class_3485;
import net.minecraft.class_5321;
import net.minecraft.class_5455;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer implements Executor, class_2165 {
    private final Path worldDir;
    private final class_5455.class_6890 registryManager;
    private final class_3300 resourceManager;
    private final class_3485 structureTemplateManager;
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int ticks;
    private boolean ready;

    // Made on the thread that will tick it; the overworld is created at once, other worlds with addWorld.
    public MinecraftServer(Path worldDir, class_5455.class_6890 registryManager, class_3300 resourceManager,
            class_3485 structureTemplateManager) {
        this.worldDir = worldDir;
        this.registryManager = registryManager;
        this.resourceManager = resourceManager;
        this.structureTemplateManager = structureTemplateManager;
        addWorld(class_1937.field_25179);
    }

    // A world keeps its files where the game does: the overworld in the world folder, others under dimensions/; its
    // saved blocks load once it is in the list.
    public class_3218 addWorld(class_5321<class_1937> key) {
        // Unlike the game, the nether and end also go under dimensions/, not DIM-1 and DIM1.
        File dir = key == class_1937.field_25179 ? worldDir.toFile()
                : worldDir.resolve("dimensions").resolve(key.method_29177().method_12836()).resolve(key.method_29177().method_12832()).toFile();
        class_3218 world = new class_3218(this, key, dir);
        worlds.put(key, world);
        world.method_14178().loadBlocks();
        return world;
    }

    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }

    @Nullable
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }

    public Iterable<class_3218> method_3738() { return worlds.values(); }

    public class_3324 method_3760() { return playerManager; }

    public int method_3780() { return ticks; }

    // True from the first tick on, once starting is over.
    public boolean method_3820() { return ready; }

    public class_5455.class_6890 method_30611() { return registryManager; }

    public class_3300 method_34864() { return resourceManager; }

    public class_3485 method_27727() { return structureTemplateManager; }

    // The console: operator rights, at the overworld's origin, feedback printed.
    public class_2168 method_3739() {
        // At the origin here; the game places the console at the overworld spawn.
        return new class_2168(this, new class_243(0, 0, 0), method_30002(), 4, this, null);
    }

    @Override
    public void method_43496(class_2561 message) {
        System.out.println(message.getString());
    }

    // On the server thread a task runs at once; from other threads it waits for the next tick.
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    // One tick: queued tasks run, the tick count advances and every world ticks.
    public void tick() {
        // Unlike the game, ticks never autosave; only save writes the worlds.
        ready = true;
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        ticks++;
        for (class_3218 world : worlds.values()) world.method_18765(() -> true);
        // Each player's tick sends the changes of its inventory and of its open menu.
        for (class_3222 player : List.copyOf(playerManager.method_14571())) {
            player.field_7498.method_7623();
            if (player.field_7512 != player.field_7498) player.field_7512.method_7623();
        }
    }

    // Saves every world's blocks and saved data.
    public void save() {
        for (class_3218 world : worlds.values()) {
            world.method_14178().method_17298(true);
            world.method_17983().method_125();
        }
    }
}
