package dev.miderel.tradery.api.event;

/** Priority of an event listener. */
public enum EventPriority {

    /**
     * Constants run from highest to lowest, so ordinal order equals priority order.
     */
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST

}
