// Stand-in for Minecraft 1.20.1's ParticleTypes (intermediary class_2398): the particles Tradery shows (drawing them does nothing).
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11211 = new class_2400();
    public static final class_2400 field_11207 = new class_2400();

    private class_2398() {
    }
}
