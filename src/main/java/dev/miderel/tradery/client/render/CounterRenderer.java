/*
 * Draws the counter's stocked items on top of the block, turned to match the block's facing. The
 * loop walks every offer slot, skips empty stacks and numbers the stocked ones by place, so gaps
 * between stocked slots leave no gaps on the counter. Places 0 to 2 fill the front row and later
 * places fill the back row. Each item gets its own pose, which is pushed before it is positioned
 * and popped after it is drawn.
 */
package dev.miderel.tradery.client.render;

import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.MarketCounterBlock;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;

import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_827;
import net.minecraft.class_918;

/**
 * Draws every stocked offer on the counter: the first three on the front row, the rest on the
 * back row.
 */
public class CounterRenderer implements class_827<MarketCounterBlockEntity> {

    /** Scale of the shown items. */
    private static final float SCALE = 0.30F;

    /** Items per row before the rest move to the back row. */
    private static final int PER_SHELF = 3;

    /**
     * Sideways offsets of the three spots in a row, picked with place % PER_SHELF, so place 4
     * lands at 0.00 on the back row.
     */
    private static final float[] PLACE_X = {0.28F, 0.00F, -0.28F};
    /** Depth of the front and back rows. */
    private static final float FRONT_Z = -0.25F;
    private static final float BACK_Z = 0.25F;
    /** Height of the front and back rows. */
    private static final float FRONT_Y = 0.625F;
    private static final float BACK_Y = 0.875F;

    private final class_918 itemRenderer;

    public CounterRenderer(class_5614.class_5615 context) {
        this.itemRenderer = context.method_43335();
    }

    @Override
    public void method_3569(MarketCounterBlockEntity counter, float partialTick, class_4587 poseStack,
            class_4597 buffers, int light, int overlay) {
        class_2350 facing = counter.method_11010().method_11654(MarketCounterBlock.FACING);
        // The position value is cut to an int and added to the slot index at the model lookup, so
        // each slot passes its own seed.
        int seed = (int) counter.method_11016().method_10063();

        int place = 0;
        for (int slot = 0; slot < CounterSettings.MAX_OFFERS; slot++) {
            class_1799 stack = counter.shown(slot);
            if (stack.method_7960()) {
                continue;
            }
            class_1087 model = itemRenderer.method_4019(stack, counter.method_10997(), null, seed + slot);
            boolean front = place < PER_SHELF;
            // Lift that sets the item's lower edge on the row. 0.15 is half of SCALE, and it is
            // halved again when model.method_24304() is true. A front-row item with the 0.15 lift
            // sits at 0.625 + 0.15 + 0.005 = 0.78.
            float half = model.method_24304() ? 0.075F : 0.15F;

            poseStack.method_22903();
            // Moving to the block centre first makes the facing rotation pivot there instead of on
            // a corner.
            poseStack.method_46416(0.5F, 0.0F, 0.5F);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F - facing.method_10144()));
            poseStack.method_46416(PLACE_X[place % PER_SHELF],
                    (front ? FRONT_Y : BACK_Y) + half + 0.005F,
                    front ? FRONT_Z : BACK_Z);
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            poseStack.method_22905(SCALE, SCALE, SCALE);

            itemRenderer.method_23179(stack, class_811.field_4319, false, poseStack, buffers, light,
                    overlay, model);
            poseStack.method_22909();
            place++;
        }
    }
}
