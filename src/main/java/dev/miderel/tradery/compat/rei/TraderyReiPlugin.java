package dev.miderel.tradery.compat.rei;

import dev.miderel.tradery.client.screen.GhostTargets;

import java.util.stream.Stream;

import me.shedaniel.math.Point;
import me.shedaniel.math.Rectangle;
import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;

import net.minecraft.class_1799;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * REI client plugin (fabric.mod.json {@code rei_client}): items dragged out of REI's list can be
 * dropped on the ghost slots of Tradery's screens.
 */
public class TraderyReiPlugin implements REIClientPlugin {

    @Override
    public void registerScreens(ScreenRegistry registry) {
        registry.registerDraggableStackVisitor(GhostSlotVisitor.INSTANCE);
    }

    private enum GhostSlotVisitor implements DraggableStackVisitor<class_465<?>> {
        INSTANCE;

        @Override
        public <R extends class_437> boolean isHandingScreen(R screen) {
            // Both checks are needed: the visitor's type is class_465, and GhostTargets needs a
            // TraderyGhostScreen.
            return screen instanceof class_465<?> && screen instanceof GhostTargets.TraderyGhostScreen;
        }

        @Override
        public DraggedAcceptorResult acceptDraggedStack(DraggingContext<class_465<?>> context, DraggableStack stack) {
            // Empty for entries that are no item stack, so no target accepts them.
            class_1799 item = item(stack);
            Point at = context.getCurrentPosition();
            // The first ghost slot under the cursor that takes the item gets a sample of it.
            return targets(context, item).filter(target -> bounds(target).contains(at)).findFirst()
                    .map(target -> {
                        GhostTargets.drop(context.getScreen(), target, item);
                        return DraggedAcceptorResult.CONSUMED;
                    })
                    .orElse(DraggedAcceptorResult.PASS);
        }

        @Override
        public Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<class_465<?>> context,
                DraggableStack stack) {
            // Only slots that would take the item are offered as drop areas while dragging.
            return targets(context, item(stack)).map(target -> BoundsProvider.ofRectangle(bounds(target)));
        }

        /** The screen's ghost slots that take the item; none for an empty item. */
        private static Stream<GhostTargets.Target> targets(DraggingContext<class_465<?>> context, class_1799 item) {
            return item.method_7960() ? Stream.empty() : GhostTargets.of(context.getScreen()).stream()
                    .filter(target -> GhostTargets.accepts(target, item));
        }

        /** The dragged entry as an item stack; entries that are no item (fluids) give empty. */
        private static class_1799 item(DraggableStack stack) {
            return stack.getStack().getValue() instanceof class_1799 item ? item : class_1799.field_8037;
        }

        /** A slot's hover area, as the game measures it: one pixel around the 16x16 item. */
        private static Rectangle bounds(GhostTargets.Target target) {
            // For example, a target at (100, 40) covers 99 to 117 across and 39 to 57 down.
            return new Rectangle(target.x() - 1, target.y() - 1, 18, 18);
        }
    }
}
