// Stand-in for Minecraft 1.20.1's Fluid (intermediary class_3611): the type FluidTags are keyed by.
package net.minecraft;

public abstract class class_3611 {
}
