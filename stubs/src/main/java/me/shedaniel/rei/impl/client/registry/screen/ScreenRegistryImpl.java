// Stand-in for REI's ScreenRegistry implementation: holds the visitors and offers a drop to them as REI's overlay does.
package me.shedaniel.rei.impl.client.registry.screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.shedaniel.rei.api.client.gui.drag.DraggableStack;
import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.registry.screen.ScreenRegistry;

import net.minecraft.class_437;

public class ScreenRegistryImpl implements ScreenRegistry {
    private final List<DraggableStackVisitor<?>> visitors = new ArrayList<>();

    @Override
    public <T extends class_437> void registerDraggableStackVisitor(DraggableStackVisitor<T> visitor) {
        visitors.add(visitor);
    }

    @Override
    public List<DraggableStackVisitor<?>> getDraggableStackVisitors() {
        return Collections.unmodifiableList(visitors);
    }

    /** Releases a dragged stack: each visitor handling the screen is asked in turn until one does not pass. */
    @SuppressWarnings("unchecked")
    public <S extends class_437> DraggedAcceptorResult drop(DraggingContext<S> context, DraggableStack stack) {
        for (DraggableStackVisitor<?> visitor : visitors) {
            if (visitor.isHandingScreen(context.getScreen())) {
                DraggedAcceptorResult result = ((DraggableStackVisitor<S>) visitor).acceptDraggedStack(context, stack);
                if (result != DraggedAcceptorResult.PASS) {
                    return result;
                }
            }
        }
        return DraggedAcceptorResult.PASS;
    }
}
