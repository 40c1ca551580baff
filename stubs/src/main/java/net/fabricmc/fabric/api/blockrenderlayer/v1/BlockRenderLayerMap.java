// Stand-in for Fabric API's BlockRenderLayerMap: nothing is rendered, so layer choices are dropped.
package net.fabricmc.fabric.api.blockrenderlayer.v1;

import net.minecraft.class_1921;
import net.minecraft.class_2248;

public interface BlockRenderLayerMap {
    BlockRenderLayerMap INSTANCE = (renderLayer, blocks) -> {
    };

    void putBlocks(class_1921 renderLayer, class_2248... blocks);
}
