package dev.miderel.tradery.client;

/** The switch behind every look-at panel (bell, counter, vending block); the HUD key flips it. */
public final class LookHints {
    /**
     * Held only in memory, so every launch starts with the panels shown.
     */
    private static boolean enabled = true;

    private LookHints() {
    }

    public static boolean enabled() {
        return enabled;
    }

    static void toggle() {
        enabled = !enabled;
    }
}
