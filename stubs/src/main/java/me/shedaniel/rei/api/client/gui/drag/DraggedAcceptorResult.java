// Stand-in for REI's DraggedAcceptorResult: what a visitor did with a released stack.
package me.shedaniel.rei.api.client.gui.drag;

public enum DraggedAcceptorResult {
    /** Not taken; the next visitor is asked. */
    PASS,
    /** Taken; the dragged stack is used up. */
    CONSUMED,
    /** Taken; the dragged stack returns to REI's list. */
    ACCEPTED
}
