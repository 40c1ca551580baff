// Stand-in for Minecraft 1.20.1's SpawnReason (intermediary class_3730): the reasons Tradery spawns with.
package net.minecraft;

public enum class_3730 {
    /**
     * Only two of the game's many spawn reasons exist here.
     */
    field_16467,
    field_16471
}
