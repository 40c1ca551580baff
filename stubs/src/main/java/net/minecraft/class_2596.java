// Stand-in for Minecraft 1.20.1's Packet (intermediary class_2596): a message for a packet listener of type T.
package net.minecraft;

/**
 * No write or apply methods here, unlike Minecraft's packets.
 */
public interface class_2596<T extends class_2547> {
}
