/*
 * Feeds ShowcaseRenderer from a vendor block entity. The item and its animation come from the
 * vendor's settings, the facing comes from the block state, and the optional facade state comes
 * from the vendor. itemY and baseHeight are fixed values here and do not depend on the block.
 */
package dev.miderel.tradery.client.render;

import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;

import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_5614;

import org.jetbrains.annotations.Nullable;

/**
 * The vendor's case: its item sits higher than on the display, and its front can be dressed
 * in another block's state.
 */
public class VendingRenderer extends ShowcaseRenderer<VendingBlockEntity> {

    public VendingRenderer(class_5614.class_5615 context) {
        super(context);
    }

    @Override
    protected class_1799 item(VendingBlockEntity vendor) {
        return vendor.settings().goods();
    }

    @Override
    protected DisplayAnimation animation(VendingBlockEntity vendor) {
        return vendor.settings().animation();
    }

    @Override
    protected class_2350 facing(VendingBlockEntity vendor) {
        return vendor.method_11010().method_11654(VendingBlock.FACING);
    }

    @Override
    @Nullable
    protected class_2680 facade(VendingBlockEntity vendor) {
        // May be null; the signature is marked @Nullable to allow a vendor with no facade set.
        return vendor.facade();
    }

    @Override
    protected float itemY() {
        // A fixed 3 is passed to caseCenter instead of a block constant.
        return caseCenter(3);
    }

    @Override
    protected float baseHeight() {
        return 0.1875F;
    }
}
