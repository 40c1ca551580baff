// Stand-in for Minecraft 1.20.1's NbtType (intermediary class_4614): the kind of an NBT element.
package net.minecraft;

public interface class_4614<T extends class_2520> {
    String method_23259();
}
