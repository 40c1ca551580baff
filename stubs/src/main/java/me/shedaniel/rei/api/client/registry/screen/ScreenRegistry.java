// Stand-in for REI's ScreenRegistry: registering drag-and-drop visitors.
package me.shedaniel.rei.api.client.registry.screen;

import java.util.List;

import me.shedaniel.rei.api.client.gui.drag.DraggableStackVisitor;

import net.minecraft.class_437;

/**
 * Only drag-and-drop visitor registration is offered.
 */
public interface ScreenRegistry {
    <T extends class_437> void registerDraggableStackVisitor(DraggableStackVisitor<T> visitor);

    List<DraggableStackVisitor<?>> getDraggableStackVisitors();
}
