// Stand-in for Minecraft 1.20.1's ClientPlayPacketListener (intermediary class_2602): the client's play-state packet handler.
package net.minecraft;

public interface class_2602 extends class_2547 {
}
