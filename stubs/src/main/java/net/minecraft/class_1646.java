// Stand-in for Minecraft 1.20.1's VillagerEntity (intermediary class_1646): data, experience, gossip, brain and trading.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_1646 extends class_3988 implements class_3851 {
    private class_3850 villagerData = new class_3850(class_3854.field_17073, class_3852.field_17051, 1);
    private int experience;
    private final class_4136 gossip = new class_4136();

    public class_1646(class_1299<? extends class_1646> type, class_1937 world) {
        super(type, world);
    }

    @Override
    @SuppressWarnings("unchecked")
    public class_4095<class_1646> method_18868() {
        return (class_4095<class_1646>) super.method_18868();
    }

    @Override
    public class_3850 method_7231() { return villagerData; }

    // A new profession drops the old offers, as in the game.
    @Override
    public void method_7195(class_3850 data) {
        if (villagerData.method_16924() != data.method_16924()) offers = null;
        villagerData = data;
    }

    @Override
    public int method_19269() { return experience; }

    public void method_19625(int experience) { this.experience = experience; }

    @Override
    public boolean method_19270() { return true; }

    @Override
    public class_3414 method_18010() { return class_3417.field_14815; }

    public class_4136 method_21651() { return gossip; }

    /**
     * Only merchant experience is added; the game's villager also rewards experience orbs and can
     * start a level-up.
     */
    @Override
    protected void afterUsing(class_1914 offer) {
        experience += offer.method_19279();
    }

    // Ending a trade clears the reputation prices it set.
    @Override
    public void method_8259(@Nullable class_1657 customer) {
        boolean ending = method_8257() != null && customer == null;
        super.method_8259(customer);
        if (ending) {
            for (class_1914 offer : method_8264()) offer.method_19276();
        }
    }

    /**
     * The game also refuses a sleeping or sneaking player, and answers a baby or empty offers with
     * a head shake and success, not PASS.
     */
    @Override
    public class_1269 method_5992(class_1657 player, class_1268 hand) {
        if (!method_5805() || method_18009() || method_6109() || method_8264().isEmpty()) {
            return class_1269.field_5811;
        }
        method_19192(player);
        method_8259(player);
        sendOffers(player, method_5476());
        return class_1269.field_5812;
    }

    // Reputation lowers (or raises) each price for this customer.
    private void method_19192(class_1657 player) {
        int reputation = gossip.method_19073(player.method_5667(), type -> true);
        if (reputation != 0) {
            for (class_1914 offer : method_8264()) {
                offer.method_8245(-(int) Math.floor(reputation * offer.method_19278()));
            }
        }
    }
}
