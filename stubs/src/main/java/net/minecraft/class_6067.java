// Stand-in for Minecraft 1.20.1's InventoryOwner (intermediary class_6067): the members Tradery calls.
package net.minecraft;

public interface class_6067 {
    class_1277 method_35199();
}
