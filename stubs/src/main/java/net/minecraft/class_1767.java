// Stand-in for Minecraft 1.20.1's DyeColor (intermediary class_1767): the colours Tradery uses.
package net.minecraft;

public enum class_1767 {
    /**
     * Only one of Minecraft's sixteen dye colours.
     */
    field_7963
}
