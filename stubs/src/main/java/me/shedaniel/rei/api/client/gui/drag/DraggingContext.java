// Stand-in for REI's DraggingContext: the screen being dragged over and the mouse position.
package me.shedaniel.rei.api.client.gui.drag;

import me.shedaniel.math.Point;

import net.minecraft.class_437;

public interface DraggingContext<S extends class_437> {
    S getScreen();

    Point getCurrentPosition();
}
