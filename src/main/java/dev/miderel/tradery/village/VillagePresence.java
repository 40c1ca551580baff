package dev.miderel.tradery.village;

import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Shows the village title banner to players who walk into (or out of) a village's space.
 * Runs off the level tick, every {@link #CHECK_TICKS} ticks.
 *
 * <p>Finds the village by its nearest bell within the board radius.</p>
 */
public final class VillagePresence {

    /** Every two seconds. */
    static final int CHECK_TICKS = 40;

    /** What was last shown to one player: a village (by key) and its committed level, or nothing. */
    private record Shown(String key, int level) {
        /**
         * Equal to any other state with an empty key and level zero, so a player who was never
         * tracked and one outside every village compare the same and get no banner.
         */
        static final Shown NONE = new Shown("", 0);
    }

    /** Last banner state per player; entries go through {@link #forget} and {@link #clear}. */
    private static final Map<UUID, Shown> SHOWN = new HashMap<>();

    private VillagePresence() {}

    /**
     * Called once per level tick; only players in that level are checked, so each player is looked
     * at once per check.
     */
    public static void onLevelTick(class_3218 level) {
        // Paced by the level's game time, so no per-level counter is needed.
        if (level.method_8510() % CHECK_TICKS != 0L) return;

        for (class_3222 player : level.method_18456()) {
            check(player);
        }
    }

    /** Shows the player where they now stand, if that changed since the last check. */
    static void check(class_3222 player) {
        class_3218 level = player.method_51469();
        VillageState village = Villages.nearestBell(level, player.method_24515(),
                        Villages.config().boardRadius())
                .map(bell -> Villages.byKey(level.method_8503(),
                        Villages.key(level.method_27983(), bell)))
                .orElse(null);
        // The level is part of the state, so a village levelling up while the player stands in it
        // shows the banner again.
        Shown now = village == null ? Shown.NONE
                : new Shown(village.key(), Villages.level(village));

        Shown before = SHOWN.getOrDefault(player.method_5667(), Shown.NONE);
        // Nothing is sent while the player stays where they were, which keeps the banner from
        // repeating every two seconds.
        if (now.equals(before)) return;

        SHOWN.put(player.method_5667(), now);
        // Leaving a village sends an empty title with the show flag off, telling the client to
        // drop the banner.
        Platform.get().sendToPlayer(player, village == null
                ? new TraderyPayloads.VillageTitlePayload(class_2561.method_43473(), 0, false, false)
                : new TraderyPayloads.VillageTitlePayload(
                        Villages.displayName(village), now.level(), true, false));
    }

    // ---------------------------------------------------------------------
    // Festivals
    // ---------------------------------------------------------------------

    /**
     * Announces a festival to every player within {@code radius} of the village bell, as the
     * title with the village's name.
     */
    public static void announceFestival(class_3218 level, VillageState village, int radius) {
        // Widened to double before squaring so a large radius cannot overflow int; compared
        // against squared distance to skip a square root.
        double radiusSqr = (double) radius * radius;
        for (class_3222 player : level.method_18456()) {
            // The bell's x and z get half a block to aim at the block's centre; y stays at the
            // block's base.
            if (player.method_5649(village.bell().method_10263() + 0.5, village.bell().method_10264(),
                    village.bell().method_10260() + 0.5) > radiusSqr) continue;
            // The last flag marks this as a festival title, unlike the plain entry banner sent by
            // check.
            Platform.get().sendToPlayer(player, new TraderyPayloads.VillageTitlePayload(
                    Villages.displayName(village), Villages.level(village), true, true));
        }
    }

    // ---------------------------------------------------------------------
    // Housekeeping
    // ---------------------------------------------------------------------

    /**
     * Leaving forgets where the player was: coming back should show the banner again even
     * when it is the same village they left.
     */
    public static void forget(class_3222 player) {
        SHOWN.remove(player.method_5667());
    }

    public static void clear() {
        // Drops every player's state, so the next check shows a banner to everyone inside a
        // village.
        SHOWN.clear();
    }
}
