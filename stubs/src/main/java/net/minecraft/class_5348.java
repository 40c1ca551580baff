// Stand-in for Minecraft 1.20.1's StringVisitable (intermediary class_5348): a piece of text with its plain string.
package net.minecraft;

public interface class_5348 {
    String getString();
}
