// Stand-in for Minecraft 1.20.1's BlockRenderManager (intermediary class_776): drawing a block state does nothing.
package net.minecraft;

public class class_776 {
    // renderBlockAsEntity
    public void method_3353(class_2680 state, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay) {
    }
}
