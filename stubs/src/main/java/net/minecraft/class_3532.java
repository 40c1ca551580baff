// Stand-in for Minecraft 1.20.1's MathHelper (intermediary class_3532): clamping and flooring.
package net.minecraft;

public final class class_3532 {
    private class_3532() {
    }

    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int method_15375(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
