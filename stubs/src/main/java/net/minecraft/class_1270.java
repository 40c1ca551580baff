// Stand-in for Minecraft 1.20.1's ScreenHandlerFactory (intermediary class_1270): the members Tradery calls.
package net.minecraft;

@FunctionalInterface
public interface class_1270 {
    class_1703 method_17357(int syncId, class_1661 playerInventory, class_1657 player);
}
