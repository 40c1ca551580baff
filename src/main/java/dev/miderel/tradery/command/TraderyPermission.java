package dev.miderel.tradery.command;

/**
 * Permissions of the mod, each with the operator level that grants it.
 */
public enum TraderyPermission {

    /** Break and manage other players' shops. */
    ADMIN_VENDORS(2),

    /** Use the shop ledger; everyone may by default. */
    SHOPS(0);

    /**
     * 0 grants every player; ADMIN_VENDORS needs 2.
     */
    private final int defaultLevel;

    TraderyPermission(int defaultLevel) {
        this.defaultLevel = defaultLevel;
    }

    /** The operator level that has this permission (0: every player). */
    public int defaultLevel() {
        return defaultLevel;
    }
}
