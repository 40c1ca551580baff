// Stand-in for Minecraft 1.20.1's PacketListener (intermediary class_2547): the side that handles packets.
package net.minecraft;

/**
 * Declares no methods, unlike Minecraft's PacketListener.
 */
public interface class_2547 {
}
