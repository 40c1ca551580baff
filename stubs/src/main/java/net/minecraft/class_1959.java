// Stand-in for Minecraft 1.20.1's Biome (intermediary class_1959): the type biome tags and selectors name.
package net.minecraft;

public final class class_1959 {
}
