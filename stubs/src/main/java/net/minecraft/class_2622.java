// Stand-in for Minecraft 1.20.1's BlockEntityUpdateS2CPacket (intermediary class_2622): a block entity's update packet, carrying its initial chunk data.
package net.minecraft;

public class class_2622 implements class_2596<class_2602> {
    final class_2487 nbt;

    private class_2622(class_2487 nbt) {
        this.nbt = nbt;
    }

    /**
     * Only the NBT is kept; Minecraft's packet also carries the position and type.
     */
    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity.method_16887());
    }
}
