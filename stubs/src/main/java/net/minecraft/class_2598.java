// Stand-in for Minecraft 1.20.1's NetworkSide (intermediary class_2598): which way a connection's packets flow.
package net.minecraft;

/**
 * Only one constant here; Minecraft has one for each direction.
 */
public enum class_2598 {
    field_11941
}
