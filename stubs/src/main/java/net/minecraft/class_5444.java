// Stand-in for Minecraft 1.20.1's FeaturePlacementContext (intermediary class_5444): terrain generation does nothing here, so it carries nothing.
package net.minecraft;

public class class_5444 {
}
