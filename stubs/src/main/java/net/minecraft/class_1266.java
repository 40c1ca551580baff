// Stand-in for Minecraft 1.20.1's LocalDifficulty (intermediary class_1266): passed to MobEntity.initialize, never read.
package net.minecraft;

public class class_1266 {
}
