// Stand-in for Minecraft 1.20.1's MinecraftClient (intermediary class_310): the one client, its player, world, open screen and task queue.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class class_310 implements Executor {
    // Fixed scaled window size screens are laid out in.
    static final int SCALED_WIDTH = 427;
    static final int SCALED_HEIGHT = 240;
    private static final class_310 INSTANCE = new class_310();

    public class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public class_746 field_1724;
    public class_437 field_1755;
    public class_636 field_1761;
    public class_239 field_1765;
    public final class_327 field_1772 = new class_327();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    private class_310() {
    }

    public static class_310 method_1551() {
        return INSTANCE;
    }

    // isPaused: an open screen that pauses the game
    public boolean method_1493() {
        return field_1755 != null && field_1755.method_25421();
    }

    // setScreen: the old screen is removed, the new one laid out in the window
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        // A null screen stays null here; the game's setScreen opens the title screen instead when
        // there is no world.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, SCALED_WIDTH, SCALED_HEIGHT);
        }
    }

    // Runs at once on the client thread, otherwise queued for the next tick.
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    // tick: queued tasks, the world, the open screen, then Fabric's end-of-tick event
    public void method_1574() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (field_1687 != null) {
            field_1687.tick();
        }
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
