// Stand-in for Minecraft 1.20.1's MerchantEntity (intermediary class_3988): customer, offers, inventory and the vanilla trade window.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public abstract class class_3988 extends class_1308 implements class_6067, class_1915 {
    @Nullable
    private class_1657 customer;
    @Nullable
    class_1916 offers;
    private final class_1277 inventory = new class_1277(8);
    private int headRollingTimeLeft;

    protected class_3988(class_1299<? extends class_3988> type, class_1937 world) {
        super(type, world);
    }

    @Override
    @Nullable
    public class_1657 method_8257() { return customer; }

    @Override
    public void method_8259(@Nullable class_1657 customer) { this.customer = customer; }

    public boolean method_18009() { return customer != null; }

    // Vanilla fills new offers from its trade tables; the stand-in starts with none.
    @Override
    public class_1916 method_8264() {
        if (offers == null) offers = new class_1916();
        return offers;
    }

    @Override
    public void method_8262(class_1914 offer) {
        // Unlike the game's trade, no ambient-sound reset or trade criterion happens here.
        offer.method_8244();
        afterUsing(offer);
    }

    protected void afterUsing(class_1914 offer) {
    }

    @Override
    public class_1277 method_35199() { return inventory; }

    public void method_20507(int ticks) { headRollingTimeLeft = ticks; }

    // Opens the vanilla merchant window, as MerchantEntity.sendOffers does.
    void sendOffers(class_1657 player, class_2561 title) {
        player.method_17355(new class_747((syncId, inv, p) -> new class_1728(syncId, inv, this), title));
    }
}
