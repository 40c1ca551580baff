// Stand-in for Minecraft 1.20.1's SoundCategory (intermediary class_3419): the type sound calls take.
package net.minecraft;

/**
 * No categories exist in this stub, unlike the game, which defines MASTER, MUSIC and others.
 */
public enum class_3419 {
}
