// Stand-in for Minecraft 1.20.1's ModelTransformationMode (intermediary class_811): the constant Tradery uses.
package net.minecraft;

public enum class_811 {
    field_4319
}
