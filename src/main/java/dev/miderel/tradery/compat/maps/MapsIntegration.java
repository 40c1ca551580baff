package dev.miderel.tradery.compat.maps;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.platform.Platform;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Web maps, for the servers that have one.
 *
 * <ul>
 *   <li><b>BlueMap</b> - villages and shops, as markers on its web view.</li>
 *   <li><b>squaremap</b> - villages and shops, as layers on its map.</li>
 * </ul>
 *
 * <p>Each backend lives in its own class behind its own mod's API, and this one
 * decides which of them to run, so a backend's class is only reached when its
 * mod is loaded.
 */
public final class MapsIntegration {

    public static final String BLUEMAP = "bluemap";
    public static final String SQUAREMAP = "squaremap";

    /** The game time the next refresh is due at. */
    private static long nextUpdate = 0;

    /**
     * Set once a refresh has thrown; refreshing stays off until the server stops.
     */
    private static boolean failed = false;

    private MapsIntegration() {}

    /** Whether the matching map mod is installed. */
    private static boolean bluemap()  { return Platform.get().isModLoaded(BLUEMAP); }
    private static boolean squaremap() { return Platform.get().isModLoaded(SQUAREMAP); }

    /**
     * Refresh on a clock measured in the Overworld's game time rather than wall
     * time, once every configured number of seconds.
     */
    public static void onLevelTick(class_3218 level) {
        // Only the Overworld tick drives refreshes, so there is one refresh per interval no matter
        // how many worlds are loaded.
        if (level.method_27983() != class_1937.field_25179) return;
        // After one failure nothing more is tried, so the log is not filled with the same error
        // every tick.
        if (failed) return;
        if (!bluemap() && !squaremap()) return;

        // Game time, so a paused or lagging server refreshes less often in wall-clock time.
        long now = level.method_8510();
        ServerConfig.MapsSection conf = TraderyConfig.server().integrations().maps();
        // Also refreshes early when the due time lies further ahead than one interval.
        if (now < nextUpdate && nextUpdate - now <= conf.updateSeconds() * 20L) return;
        // The next due time is set before updating, so a failed update is not retried on the very
        // next tick.
        nextUpdate = now + conf.updateSeconds() * 20L;

        update(level.method_8503(), conf);
    }

    /**
     * Rebuild whatever the loaded maps draw.
     *
     * <p>An exception here must not escape: it is the tick handler's, and a map
     * mod's bug is not a reason for the server to stop ticking. It is still logged.
     */
    static void update(MinecraftServer server, ServerConfig.MapsSection conf) {
        try {
        // Pins are built once and shared by both backends. A disabled layer gets an empty list,
        // and villages are not touched.
        List<MapPins.Pin> villages = conf.villages() ? MapPins.villages(server) : List.of();
        List<MapPins.Pin> shops = conf.shops() ? MapPins.shops(server) : List.of();

        if (bluemap())
            BlueMapLayers.update(server, villages, conf.villages(), shops, conf.shops());
        if (squaremap())
            SquaremapLayers.update(server, villages, conf.villages(), shops, conf.shops());
        } catch (RuntimeException | LinkageError t) {
            failed = true;
            Tradery.LOGGER.error("Tradery's web map layers failed and are off until the next start", t);
        }
    }

    /**
     * Pull the layers when the server stops and reset the refresh state.
     */
    public static void onServerStopped() {
        try {
            if (bluemap()) BlueMapLayers.clear();
            if (squaremap()) SquaremapLayers.clear();
        } catch (RuntimeException | LinkageError t) {
            // Ignored: the layers are cosmetic and the server is going away.
        }
        // Reset so the next server start within the same JVM refreshes right away and tries again
        // after any failure.
        nextUpdate = 0;
        failed = false;
    }
}
