// Stand-in for Minecraft 1.20.1's Structure (intermediary class_3195): the type StructureTags are keyed by.
package net.minecraft;

public abstract class class_3195 {
}
