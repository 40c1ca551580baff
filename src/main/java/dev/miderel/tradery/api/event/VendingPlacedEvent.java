/*
 * The player, level and position are final and set once by the constructor. Listeners can read
 * them, but their only effect on the placement is cancelling it.
 */
package dev.miderel.tradery.api.event;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Fired when a player places a shop block; cancelling refuses the shop. */
public class VendingPlacedEvent extends CancellableEvent {

    /**
     * One bus serves every placement; the poster reads the returned event to see whether a
     * listener cancelled it.
     */
    public static final EventBus<VendingPlacedEvent> EVENT = new EventBus<>();

    private final class_3222 player;
    private final class_3218 level;
    private final class_2338 pos;

    public VendingPlacedEvent(class_3222 player, class_3218 level, class_2338 pos) {
        this.player = player;
        this.level = level;
        this.pos = pos;
    }

    public class_3222 player() {
        return player;
    }

    public class_3218 level() {
        return level;
    }

    public class_2338 pos() {
        return pos;
    }
}
