// Stand-in for Minecraft 1.20.1's ResourceType (intermediary class_3264): client assets or server data.
package net.minecraft;

public enum class_3264 {
    field_14190
}
