// Stand-in for Minecraft 1.20.1's BlockEntityUpdateS2CPacket (intermediary class_2622): what a block entity's update packet is; nothing reads its contents.
package net.minecraft;

public class class_2622 implements class_2596<class_2602> {
    private class_2622() {
    }

    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622();
    }
}
