// Stand-in for Minecraft 1.20.1's SlotActionType (intermediary class_1713): the members Tradery calls.
package net.minecraft;

public enum class_1713 {
    /**
     * Two of Minecraft's seven slot action types are declared.
     */
    field_7790,
    field_7794
}
