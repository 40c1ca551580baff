// Stand-in for Minecraft 1.20.1's OrderedText (intermediary class_5481): a line of text laid out for drawing.
package net.minecraft;

public interface class_5481 {
}
