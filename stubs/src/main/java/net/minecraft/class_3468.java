// Stand-in for Minecraft 1.20.1's Stats (intermediary class_3468): the custom statistic ids Tradery increments.
package net.minecraft;

public final class class_3468 {
    public static final class_2960 field_15384 = new class_2960("talked_to_villager");
    public static final class_2960 field_15378 = new class_2960("traded_with_villager");

    private class_3468() {
    }
}
