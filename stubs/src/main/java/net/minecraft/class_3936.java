// Stand-in for Minecraft 1.20.1's ScreenHandlerProvider (intermediary class_3936): the members Tradery calls.
package net.minecraft;

public interface class_3936<T extends class_1703> {
    T method_17577();
}
