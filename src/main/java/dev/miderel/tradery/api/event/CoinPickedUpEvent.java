package dev.miderel.tradery.api.event;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

/** Fired when a player picks up coins that go straight onto the balance; cancelling leaves the item. */
public class CoinPickedUpEvent extends CancellableEvent {

    public static final EventBus<CoinPickedUpEvent> EVENT = new EventBus<>();

    private final class_3222 player;
    private final class_1799 stack;
    /**
     * The only mutable field; the poster reads it back after posting to learn what to deposit.
     */
    private long amount;

    public CoinPickedUpEvent(class_3222 player, class_1799 stack, long amount) {
        this.player = player;
        this.stack = stack;
        this.amount = amount;
    }

    public class_3222 player() {
        return player;
    }

    /** The coins picked up. */
    public class_1799 stack() {
        return stack;
    }

    /** The value deposited, in minor units. */
    public long amount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
}
