/*
 * Supplies ShowcaseRenderer with a display block's shown stack, its animation and the facing read
 * from its block state. itemY passes DisplayBlock.BASE_HEIGHT to caseCenter, while VendingRenderer
 * passes 3.
 */
package dev.miderel.tradery.client.render;

import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.DisplayBlock;
import dev.miderel.tradery.vending.DisplayBlockEntity;

import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_5614;

/** Shows the item of a display block in its case. */
public class DisplayRenderer extends ShowcaseRenderer<DisplayBlockEntity> {

    public DisplayRenderer(class_5614.class_5615 context) {
        super(context);
    }

    @Override
    protected class_1799 item(DisplayBlockEntity display) {
        return display.shown();
    }

    @Override
    protected DisplayAnimation animation(DisplayBlockEntity display) {
        return display.animation();
    }

    @Override
    protected class_2350 facing(DisplayBlockEntity display) {
        return display.method_11010().method_11654(DisplayBlock.FACING);
    }

    @Override
    protected float itemY() {
        // The display's own base height decides where its item floats in the case.
        return caseCenter(DisplayBlock.BASE_HEIGHT);
    }
}
