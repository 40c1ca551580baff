// Stand-in for Minecraft 1.20.1's WanderingTraderEntity (intermediary class_3989): despawn delay, wander target and trading.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_3989 extends class_3988 {
    private static final class_3414 YES_SOUND = class_3414.method_47908(new class_2960("entity.wandering_trader.yes"));
    private int despawnDelay;
    @Nullable
    private class_2338 wanderTarget;

    public class_3989(class_1299<? extends class_3989> type, class_1937 world) {
        super(type, world);
    }

    public void method_18013(int delay) { despawnDelay = delay; }

    public int method_18014() { return despawnDelay; }

    public void method_18069(@Nullable class_2338 target) { wanderTarget = target; }

    @Override
    public int method_19269() { return 0; }

    @Override
    public boolean method_19270() { return false; }

    @Override
    public class_3414 method_18010() { return YES_SOUND; }

    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        // Unlike the game, this skips the spawn-egg check and talk stat, and refuses when offers
        // are empty instead of succeeding.
        if (!method_5805() || method_18009() || method_6109() || method_8264().isEmpty()) {
            return class_1269.field_5811;
        }
        method_8259(player);
        sendOffers(player, method_5476());
        return class_1269.field_5812;
    }
}
