// Stand-in for Minecraft 1.20.1's player-associated network handler (intermediary class_5629): the handler's player.
package net.minecraft;

public interface class_5629 {
    class_3222 method_32311();
}
