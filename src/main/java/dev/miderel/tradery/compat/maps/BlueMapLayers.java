package dev.miderel.tradery.compat.maps;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Publishes villages and shops as marker sets on BlueMap's web view.
 *
 * <p>A layer that stays on is rebuilt by clearing and refilling its
 * {@link MarkerSet} in place, rather than by removing and re-adding the set.
 *
 * <p>Everything here touches BlueMap types, so it is only called from
 * {@link MapsIntegration} after it has checked the mod is loaded.
 */
final class BlueMapLayers {

    static final String VILLAGES = "tradery_villages";
    static final String SHOPS = "tradery_shops";

    private BlueMapLayers() {}

    /**
     * Replaces both layers on every BlueMap map of every server world. The pins
     * are computed once by the caller and filtered to a world here. A layer
     * switched off has its set removed from the map entirely.
     */
    static void update(MinecraftServer server,
            List<MapPins.Pin> villages, boolean withVillages,
            List<MapPins.Pin> shops, boolean withShops) {
        // BlueMap may not be enabled yet or may already be shut down; then there is nothing to
        // draw on and the refresh is a no-op.
        Optional<BlueMapAPI> apiOpt = BlueMapAPI.getInstance();
        if (apiOpt.isEmpty()) return;
        for (class_3218 level : server.method_3738()) {
            Optional<BlueMapWorld> world = apiOpt.get().getWorld(level);
            // Worlds that BlueMap does not render have no maps to fill.
            if (world.isEmpty()) continue;
            for (BlueMapMap map : world.get().getMaps()) {
                fill(map.getMarkerSets(), VILLAGES, "Tradery villages", withVillages, villages, level);
                fill(map.getMarkerSets(), SHOPS, "Tradery shops", withShops, shops, level);
            }
        }
    }

    /**
     * Rebuilds one marker set on one map. With the layer off, the set is dropped rather than
     * emptied, so its toggle also disappears from the web view.
     */
    private static void fill(Map<String, MarkerSet> sets, String id, String label,
            boolean on, List<MapPins.Pin> pins, class_3218 level) {
        if (!on) {
            sets.remove(id);
            return;
        }
        // The set is created only the first time; afterwards the existing one is reused, so a
        // viewer's own hide/show choice for the layer is kept.
        MarkerSet set = sets.computeIfAbsent(id, key -> MarkerSet.builder()
                .label(label)
                .toggleable(true)
                .defaultHidden(false)
                .build());
        // Emptied first so that pins for villages or shops that no longer exist do not linger.
        set.getMarkers().clear();
        for (MapPins.Pin pin : pins) {
            // Only the pins that belong to this map's world.
            if (pin.dimension() != level.method_27983()) continue;
            // Ids are unique per position, so two pins at the same block overwrite each other
            // instead of duplicating.
            set.put(pin.id(), POIMarker.builder()
                    .label(pin.label())
                    .detail(pin.html())
                    .position(pin.pos().method_10263() + 0.5, pin.pos().method_10264() + 1, pin.pos().method_10260() + 0.5)
                    .build());
        }
    }

    /** Stop publishing: remove the layers from every known BlueMap map. */
    static void clear() {
        // Uses every map BlueMap knows, not just the maps of the current server worlds, so sets on
        // worlds that were unloaded are removed too.
        BlueMapAPI.getInstance().ifPresent(api -> {
            for (BlueMapMap map : api.getMaps()) {
                map.getMarkerSets().remove(VILLAGES);
                map.getMarkerSets().remove(SHOPS);
            }
        });
    }
}
