package dev.miderel.tradery.vending;

/** How a displayed item moves. */
public enum DisplayAnimation {
    /**
     * Movement styles for a displayed item; NONE is a separate value from STATIC.
     */
    STATIC,
    SPIN,
    BOB,
    SPIN_BOB,
    NONE
}
