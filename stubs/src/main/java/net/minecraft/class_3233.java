// Stand-in for Minecraft 1.20.1's ChunkRegion (intermediary class_3233): a world-generation region; Tradery only tests for it.
package net.minecraft;

public abstract class class_3233 implements class_5281 {
}
