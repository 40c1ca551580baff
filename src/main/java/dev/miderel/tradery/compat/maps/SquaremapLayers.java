package dev.miderel.tradery.compat.maps;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.Registry;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.WorldIdentifier;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;

/**
 * Publishes villages and shops as layers on squaremap.
 *
 * <p>Villages are drawn as circles; shops as a gold coin icon when it can be
 * registered, circles otherwise. The popup HTML is shown as a hover tooltip.
 *
 * <p>Only ever reached once {@code MapsIntegration} has checked squaremap is
 * loaded: every import here is squaremap API.
 */
final class SquaremapLayers {

    static final Key VILLAGES = Key.of("tradery_villages");

    static final Key SHOPS = Key.of("tradery_shops");
    static final Key SHOP_ICON = Key.of("tradery_shop");

    /** Bundled image used as the shop icon. */
    private static final String SHOP_ICON_PATH = "/assets/tradery/textures/item/gold_coin.png";

    /** Size passed to squaremap for the shop icon. */
    private static final int SHOP_ICON_SIZE = 16;

    private static final Color VILLAGE = new Color(0xE0A800);
    private static final Color SHOP = new Color(0x3FA34D);

    private SquaremapLayers() {}

    /**
     * SquaremapProvider.get throws until squaremap has enabled itself; that case is turned into an
     * empty result.
     */
    private static Optional<Squaremap> api() {
        try {
            return Optional.of(SquaremapProvider.get());
        } catch (IllegalStateException notLoadedYet) {
            return Optional.empty(); // installed, but not enabled yet
        }
    }

    static void update(MinecraftServer server,
            List<MapPins.Pin> villages, boolean withVillages,
            List<MapPins.Pin> shops, boolean withShops) {
        Optional<Squaremap> apiOpt = api();
        if (apiOpt.isEmpty()) return;

        for (class_3218 level : server.method_3738()) {
            Optional<MapWorld> mapWorld = apiOpt.get()
                    .getWorldIfEnabled(WorldIdentifier.parse(level.method_27983().method_29177().toString()));
            if (mapWorld.isEmpty()) continue; // squaremap is not drawing this world

            Registry<LayerProvider> layers = mapWorld.get().layerRegistry();
            // Shops use the coin icon when it can be registered, circles otherwise.
            fill(layers, VILLAGES, "Tradery villages", withVillages, villages, level, 12, VILLAGE, false);
            // The icon lookup runs only when shops are on, so the image is never loaded for a
            // disabled layer.
            fill(layers, SHOPS,    "Tradery shops",    withShops,    shops,    level, 3,  SHOP,    withShops && shopIcon(apiOpt.get()));
        }
    }

    private static void fill(Registry<LayerProvider> layers, Key key, String label,
                             boolean on, List<MapPins.Pin> pins, class_3218 level,
                             double radius, Color color, boolean icon) {
        if (!on) {
            if (layers.hasEntry(key)) layers.unregister(key);
            return;
        }
        // The layer is registered once and then kept, so the layer controls stay stable across
        // refreshes.
        if (!layers.hasEntry(key)) {
            // Listed in squaremap's layer controls and shown by default.
            layers.register(key, SimpleLayerProvider.builder(label)
                    .showControls(true)
                    .defaultHidden(false)
                    .layerPriority(10)
                    .zIndex(250)
                    .build());
        }
        // Another provider may already be registered under this key; then this layer is left
        // alone.
        if (!(layers.get(key) instanceof SimpleLayerProvider layer)) return;

        // Rebuilt in place on every refresh.
        layer.clearMarkers();
        for (MapPins.Pin pin : pins) {
            if (pin.dimension() != level.method_27983()) continue;
            // squaremap is flat, so the height is dropped, and the marker is centred on the block.
            Point point = Point.of(pin.pos().method_10263() + 0.5, pin.pos().method_10260() + 0.5);
            Marker marker = icon
                    ? Marker.icon(point, SHOP_ICON, SHOP_ICON_SIZE)
                            .markerOptions(MarkerOptions.builder().hoverTooltip(pin.html()))
                    : Marker.circle(point, radius)
                            .markerOptions(MarkerOptions.builder()
                                    .hoverTooltip(pin.html())
                                    .strokeColor(color)
                                    .fillColor(color)
                                    .fillOpacity(0.35));
            // The pin id is used as the marker key so each marker stays unique within the layer.
            layer.addMarker(Key.of(pin.id()), marker);
        }
    }

    /**
     * Whether the coin icon is registered, registering it on first use.
     *
     * <p>A missing or unreadable resource is not an error: shops then fall back
     * to circles.
     */
    private static boolean shopIcon(Squaremap api) {
        // The icon registry belongs to squaremap as a whole, so the image is read at most once
        // while squaremap is running.
        if (api.iconRegistry().hasEntry(SHOP_ICON)) return true;
        try (InputStream in = SquaremapLayers.class.getResourceAsStream(SHOP_ICON_PATH)) {
            BufferedImage image = in == null ? null : ImageIO.read(in);
            // A null stream means the resource is not bundled, and a null image means ImageIO
            // found no matching reader; both fall back to circles.
            if (image == null) return false;
            api.iconRegistry().register(SHOP_ICON, image);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Remove the layers from every world squaremap still has them in. */
    static void clear() {
        api().ifPresent(api -> {
            for (MapWorld world : api.mapWorlds()) {
                // Each layer is unregistered only if it is present in that world.
                if (world.layerRegistry().hasEntry(VILLAGES)) {
                    world.layerRegistry().unregister(VILLAGES);
                }
                if (world.layerRegistry().hasEntry(SHOPS)) {
                    world.layerRegistry().unregister(SHOPS);
                }
            }
        });
    }
}
