// Stand-in for Minecraft 1.20.1's Chunk (intermediary class_2791): its position, which Tradery's chunk-save mixin reads.
package net.minecraft;

public abstract class class_2791 {
    public abstract class_1923 method_12004();
}
