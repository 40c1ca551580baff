// Stand-in for Minecraft 1.20.1's MobEntity (intermediary class_1308): navigation, leash, home position and interaction.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_1308 extends class_1309 {
    private final class_1408 navigation = new class_1408();
    @Nullable
    private class_1297 holdingEntity;
    private class_2338 positionTarget = class_2338.field_10980;
    private int positionTargetRange = -1;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    public class_1408 method_5942() { return navigation; }

    // tick: a server world's mob ticks its brain, which walks it to its walk target.
    @Override
    @SuppressWarnings("unchecked")
    public void method_5773() {
        if (method_37908() instanceof class_3218 world) ((class_4095<class_1308>) method_18868()).method_19542(world, this);
    }

    public void method_18408(class_2338 target, int range) {
        positionTarget = target;
        positionTargetRange = range;
    }

    @Nullable
    public class_1297 method_5933() { return holdingEntity; }

    public boolean method_5934() { return holdingEntity != null; }

    public void method_5954(class_1297 holder, boolean sendPacket) { holdingEntity = holder; }

    @Nullable
    public class_1315 method_5943(class_5425 world, class_1266 difficulty, class_3730 reason,
            @Nullable class_1315 entityData, @Nullable class_2487 nbt) {
        return entityData;
    }

    /**
     * Always PASS here; the game's MobEntity.interact is final, tries leashing first, then calls
     * the overridable interactMob.
     */
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        return class_1269.field_5811;
    }
}
