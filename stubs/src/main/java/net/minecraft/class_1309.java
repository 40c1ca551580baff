// Stand-in for Minecraft 1.20.1's LivingEntity (intermediary class_1309): hands and brain.
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    private final class_4095<?> brain = new class_4095<>();
    private class_1799 mainHand = class_1799.field_8037;
    private class_1799 offHand = class_1799.field_8037;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    public class_4095<?> method_18868() { return brain; }

    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? method_6047() : method_6079();
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808) mainHand = stack;
        else offHand = stack;
    }

    public class_1799 method_6047() { return mainHand; }

    public class_1799 method_6079() { return offHand; }

    // The pickup animation is client-side only.
    public void method_6103(class_1297 item, int count) {
    }

    public boolean method_6109() { return false; }

    // onDeath: health and drops aren't modelled; on a server Fabric's LivingEntity mixin fires AFTER_DEATH, then the body goes.
    public void method_6078(class_1282 source) {
        if (!method_37908().method_8608()) {
            net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        }
        method_31472();
    }

    /**
     * Always false, while the game checks for a sleeping position.
     */
    public boolean method_6113() { return false; }
}
