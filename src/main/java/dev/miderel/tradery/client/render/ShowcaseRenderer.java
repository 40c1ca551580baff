package dev.miderel.tradery.client.render;

import dev.miderel.tradery.vending.DisplayAnimation;

import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_776;
import net.minecraft.class_7833;
import net.minecraft.class_811;
import net.minecraft.class_827;
import net.minecraft.class_918;

import org.jetbrains.annotations.Nullable;

/**
 * A glass case on a base that shows one item, turned to the block's facing and moved by its
 * animation. The base can be dressed in another block's state.
 */
public abstract class ShowcaseRenderer<T extends class_2586> implements class_827<T> {
    /**
     * The item is drawn at half size.
     */
    private static final float SCALE = 0.5F;

    private final class_918 itemRenderer;
    private final class_776 blockRenderer;

    protected ShowcaseRenderer(class_5614.class_5615 context) {
        this.itemRenderer = context.method_43335();
        this.blockRenderer = context.method_32141();
    }

    protected abstract class_1799 item(T blockEntity);

    protected abstract DisplayAnimation animation(T blockEntity);

    protected abstract class_2350 facing(T blockEntity);

    /** Height of the item's centre, in blocks. */
    protected abstract float itemY();

    /** The block state the base is dressed in; null keeps the case's own base. */
    @Nullable
    protected class_2680 facade(T blockEntity) {
        return null;
    }

    /** Height of the base under the glass, in blocks: two pixels. */
    protected float baseHeight() {
        return 0.125F;
    }

    /** The middle of the glass above a base of {@code basePixels} sixteenths. */
    protected static float caseCenter(int basePixels) {
        // With the usual 2-pixel base: (2 / 16 + 1) / 2 = 0.5625 blocks up.
        return (basePixels / 16.0F + 1.0F) / 2.0F;
    }

    @Override
    public void method_3569(T blockEntity, float tickDelta, class_4587 matrices, class_4597 buffers, int light,
            int overlay) {
        class_2680 facade = facade(blockEntity);
        if (facade != null) {
            // The dressing block is squashed to the base's height.
            matrices.method_22903();
            // With the default 0.125, a full block becomes two pixels tall.
            matrices.method_22905(1.0F, baseHeight(), 1.0F);
            blockRenderer.method_3353(facade, matrices, buffers, light, overlay);
            matrices.method_22909();
        }
        class_1799 stack = item(blockEntity);
        DisplayAnimation animation = animation(blockEntity);
        // NONE shows no item at all; STATIC shows it still.
        if (stack.method_7960() || animation == DisplayAnimation.NONE) {
            return;
        }
        // Game time wrapped to a day before it becomes a float, which would lose the tick fraction on old worlds.
        float time = blockEntity.method_10997() == null ? 0 : blockEntity.method_10997().method_8510() % 24000L + tickDelta;
        boolean spin = animation == DisplayAnimation.SPIN || animation == DisplayAnimation.SPIN_BOB;
        boolean bob = animation == DisplayAnimation.BOB || animation == DisplayAnimation.SPIN_BOB;

        matrices.method_22903();
        // Centred on the block; the bob moves up to 0.05 blocks each way, one cycle per 20π ≈ 63
        // ticks.
        matrices.method_46416(0.5F, itemY() + (bob ? (float) Math.sin(time / 10.0F) * 0.05F : 0.0F), 0.5F);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(
                spin ? time * 4.0F % 360.0F : 180.0F - facing(blockEntity).method_10144()));
        matrices.method_22905(SCALE, SCALE, SCALE);
        itemRenderer.method_23179(stack, class_811.field_4319, false, matrices, buffers, light, overlay,
                itemRenderer.method_4019(stack, blockEntity.method_10997(), null,
                        (int) blockEntity.method_11016().method_10063()));
        // Pops the item's transforms so later renderers start from the caller's matrices.
        matrices.method_22909();
    }
}
