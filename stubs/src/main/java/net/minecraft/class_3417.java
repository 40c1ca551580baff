// Stand-in for Minecraft 1.20.1's SoundEvents (intermediary class_3417): the sounds Tradery plays.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14815 = class_3414.method_47908(new class_2960("entity.villager.yes"));
    public static final class_3414 field_15008 = class_3414.method_47908(new class_2960("entity.villager.no"));
    public static final class_3414 field_17750 = class_3414.method_47908(new class_2960("entity.wandering_trader.no"));

    private class_3417() {
    }
}
