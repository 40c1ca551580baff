package dev.miderel.tradery.api.event;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/** Base for events that a listener may cancel, optionally with a message. */
public abstract class CancellableEvent {

    private boolean cancelled;

    @Nullable
    private class_2561 message;

    /** Cancels the event without a message. */
    public void cancel() {
        this.cancelled = true;
    }

    /** Cancels the event with a human-readable {@code reason}. */
    public void cancel(class_2561 reason) {
        this.cancelled = true;
        // Overwrites any earlier message; the last reason given wins.
        this.message = reason;
    }

    /** Sets or clears cancellation. Clearing also drops any message. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        // Clearing drops the message so a later cancel() without a reason does not revive an old
        // one.
        if (!cancelled) this.message = null;
    }

    /** The cancellation state as last set; initially false. */
    public boolean isCancelled() {
        return cancelled;
    }

    /** The cancellation message, or {@code null} if none was given. */
    @Nullable
    public class_2561 cancelMessage() {
        return message;
    }

}
