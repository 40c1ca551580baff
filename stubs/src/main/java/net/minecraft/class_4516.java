// Stand-in for Minecraft 1.20.1's TestContext (intermediary class_4516): a game test's view of its world area, assertions and completion.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class class_4516 {
    private final class_3218 world;
    private final class_2338 origin;
    private final List<Runnable> finalTasks = new ArrayList<>();
    private boolean completed;

    /** A test whose relative position (0,0,0) is {@code origin} in {@code world}. */
    public class_4516(class_3218 world, class_2338 origin) {
        this.world = world;
        this.origin = origin;
    }

    public class_3218 method_35943() {
        return world;
    }

    public class_2338 method_36052(class_2338 pos) {
        return new class_2338(origin.method_10263() + pos.method_10263(), origin.method_10264() + pos.method_10264(),
                origin.method_10260() + pos.method_10260());
    }

    public class_2338 method_36054(class_2338 pos) {
        return new class_2338(pos.method_10263() - origin.method_10263(), pos.method_10264() - origin.method_10264(),
                pos.method_10260() - origin.method_10260());
    }

    public class_2680 method_35980(class_2338 pos) {
        return world.method_8320(method_36052(pos));
    }

    public void method_35984(class_2338 pos, class_2248 block) {
        method_35986(pos, block.method_9564());
    }

    public void method_35986(class_2338 pos, class_2680 state) {
        world.method_8652(method_36052(pos), state, 3);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends class_2586> T method_36014(class_2338 pos) {
        return (T) world.method_8321(method_36052(pos));
    }

    public <E extends class_1297> E method_35964(class_1299<E> type, class_2338 pos) {
        class_2338 at = method_36052(pos);
        E entity = type.method_5883(world);
        if (entity == null) {
            throw new NullPointerException("Failed to create entity " + type.method_5882());
        }
        entity.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, entity.method_36454(), 0.0F);
        world.method_8649(entity);
        return entity;
    }

    public <E extends class_1308> E method_36009(class_1299<E> type, class_2338 pos) {
        // Returns the mob just as it was spawned, whereas the game's version also clears the mob's
        // AI goals and brain tasks before returning it.
        return method_35964(type, pos);
    }

    /** Living entities of {@code type} inside the block at {@code pos} grown by {@code radius}. */
    public <E extends class_1297> List<E> method_44335(class_1299<E> type, class_2338 pos, double radius) {
        class_2338 at = method_36052(pos);
        return new ArrayList<>(world.method_18198(type, entity -> entity.method_5805()
                && within(entity.method_23317(), at.method_10263(), radius)
                && within(entity.method_23318(), at.method_10264(), radius)
                && within(entity.method_23321(), at.method_10260(), radius)));
    }

    private static boolean within(double value, int block, double radius) {
        return value >= block - radius && value <= block + 1 + radius;
    }

    public void method_46226(boolean condition, String message) {
        if (!condition) {
            throw new class_4512(message);
        }
    }

    public void method_49994(boolean condition, String message) {
        method_46226(!condition, message);
    }

    public void method_36036() {
        completed = true;
    }

    // A final task: the test completes once it runs without a failed assertion.
    public void method_36018(Runnable task) {
        // The task is only stored in this stub and never runs, whereas the game runs it each tick
        // until it passes without a failed assertion and then marks the test as passed.
        finalTasks.add(task);
    }
}
