// Stand-in for Minecraft 1.20.1's ItemRenderer (intermediary class_918): models know only their lighting; rendering does nothing.
package net.minecraft;

public class class_918 {
    private static final class_1087 BLOCK_MODEL = () -> true;
    private static final class_1087 FLAT_MODEL = () -> false;

    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        // Block items use side-lit 3D models, plain items flat front-lit ones.
        return stack.method_7909() instanceof class_1747 ? BLOCK_MODEL : FLAT_MODEL;
    }

    public void method_23179(class_1799 stack, class_811 mode, boolean leftHanded, class_4587 matrices,
            class_4597 vertexConsumers, int light, int overlay, class_1087 model) {
    }
}
