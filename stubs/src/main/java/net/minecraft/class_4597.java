// Stand-in for Minecraft 1.20.1's VertexConsumerProvider (intermediary class_4597); nothing is drawn, so it has no members.
package net.minecraft;

public interface class_4597 {
}
