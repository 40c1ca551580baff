// Stand-in for Minecraft 1.20.1's PlacedFeature (intermediary class_6796): only a registry value type for Tradery.
package net.minecraft;

public record class_6796() {
}
