// Stand-in for Minecraft 1.20.1's SpawnGroup (intermediary class_1311): the group other mods' entity types name.
package net.minecraft;

public enum class_1311 {
    field_17715
}
