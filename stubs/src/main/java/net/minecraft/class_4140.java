// Stand-in for Minecraft 1.20.1's MemoryModuleType (intermediary class_4140): the memories Tradery reads and writes.
package net.minecraft;

public class class_4140<U> {
    public static final class_4140<class_4208> field_18438 = new class_4140<>("home");
    public static final class_4140<class_4208> field_18439 = new class_4140<>("job_site");
    public static final class_4140<class_4208> field_18440 = new class_4140<>("meeting_point");
    public static final class_4140<class_4142> field_18445 = new class_4140<>("walk_target");
    public static final class_4140<class_4115> field_18446 = new class_4140<>("look_target");
    public static final class_4140<Boolean> field_39408 = new class_4140<>("is_panicking");

    private final String id;

    private class_4140(String id) {
        this.id = id;
    }

    /**
     * Prints the bare id, where the game prints its namespaced registry id.
     */
    @Override
    public String toString() { return id; }
}
