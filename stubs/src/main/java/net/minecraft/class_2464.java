// Stand-in for Minecraft 1.20.1's BlockRenderType (intermediary class_2464): the members Tradery uses.
package net.minecraft;

public enum class_2464 {
    field_11455, field_11458
}
