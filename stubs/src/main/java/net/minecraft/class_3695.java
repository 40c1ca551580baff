// Stand-in for Minecraft 1.20.1's Profiler (intermediary class_3695): profiling does nothing here.
package net.minecraft;

public interface class_3695 {
    /** A profiler that records nothing (the game's DummyProfiler.INSTANCE). */
    class_3695 DUMMY = new class_3695() {
    };
}
