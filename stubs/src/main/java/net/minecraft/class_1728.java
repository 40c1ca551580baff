// Stand-in for Minecraft 1.20.1's MerchantScreenHandler (intermediary class_1728): the members Tradery calls.
package net.minecraft;

public class class_1728 extends class_1703 {
    private final class_1915 merchant;

    /**
     * Unlike the game's constructor, this adds no trade or player-inventory slots.
     */
    public class_1728(int syncId, class_1661 playerInventory, class_1915 merchant) {
        super(class_3917.field_17340, syncId);
        this.merchant = merchant;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return merchant.method_8257() == player;
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        return class_1799.field_8037;
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        merchant.method_8259(null);
    }
}
