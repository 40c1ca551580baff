// Stand-in for Minecraft 1.20.1's ChunkGenerator (intermediary class_2794): terrain generation does nothing here.
package net.minecraft;

public class class_2794 {
}
