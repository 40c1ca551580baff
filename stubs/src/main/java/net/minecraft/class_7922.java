// Stand-in for Minecraft 1.20.1's DefaultedRegistry (intermediary class_7922): a registry that answers unknown ids with a default.
package net.minecraft;

public interface class_7922<T> extends class_2378<T> {
}
