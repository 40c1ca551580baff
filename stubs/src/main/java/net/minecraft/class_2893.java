// Stand-in for Minecraft 1.20.1's GenerationStep (intermediary class_2893): the members Tradery uses.
package net.minecraft;

public final class class_2893 {
    private class_2893() {
    }

    public enum class_2895 {
        field_13176
    }
}
