// Stand-in for REI's DraggableStackVisitor: what a screen implements to accept stacks dragged out of REI.
package me.shedaniel.rei.api.client.gui.drag;

import java.util.stream.Stream;

import me.shedaniel.math.Rectangle;

import net.minecraft.class_437;

public interface DraggableStackVisitor<T extends class_437> {
    /** Whether this visitor handles drops on the given screen (REI's own spelling). */
    <R extends class_437> boolean isHandingScreen(R screen);

    default DraggedAcceptorResult acceptDraggedStack(DraggingContext<T> context, DraggableStack stack) {
        return DraggedAcceptorResult.PASS;
    }

    /** Areas highlighted while a stack is dragged over the screen. */
    default Stream<BoundsProvider> getDraggableAcceptingBounds(DraggingContext<T> context, DraggableStack stack) {
        return Stream.empty();
    }

    // The real REI describes bounds as a VoxelShape; a rectangle covers a slot.
    interface BoundsProvider {
        Rectangle bounds();

        static BoundsProvider ofRectangle(Rectangle bounds) {
            return () -> bounds;
        }
    }
}
