// Stand-in for Minecraft 1.20.1's Heightmap (intermediary class_2902): the heightmap types Tradery asks for.
package net.minecraft;

public class class_2902 {
    public enum class_2903 {
        field_13197,
        field_13203
    }
}
