// Stand-in for Minecraft 1.20.1's PistonBehavior (intermediary class_3619): the members Tradery and the stand-in blocks use.
package net.minecraft;

public enum class_3619 {
    /**
     * Only some of the game's piston behaviours exist in this stub.
     */
    field_15974, field_15971, field_15972
}
