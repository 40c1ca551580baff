package dev.miderel.tradery.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.MarkerSet;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.client.screen.GhostTargets;
import dev.miderel.tradery.compat.guardvillagers.GuardVillagers;
import dev.miderel.tradery.compat.maps.MapsIntegration;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.vending.CounterMenus;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.DisplayBlockEntity;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.village.VillageFunding;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.Villages;

import java.awt.image.BufferedImage;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import mcp.mobius.waila.api.IBlockAccessor;
import mcp.mobius.waila.api.IBlockComponentProvider;
import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IDataProvider;
import mcp.mobius.waila.api.IDataReader;
import mcp.mobius.waila.api.IServerAccessor;
import mcp.mobius.waila.api.IWailaClientPlugin;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import me.shedaniel.math.Point;
import me.shedaniel.rei.api.client.gui.drag.DraggedAcceptorResult;
import me.shedaniel.rei.api.client.gui.drag.DraggingContext;
import me.shedaniel.rei.api.client.plugins.REIClientPlugin;
import me.shedaniel.rei.api.common.util.EntryStacks;
import me.shedaniel.rei.impl.client.registry.screen.ScreenRegistryImpl;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1311;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2585;
import net.minecraft.class_2586;
import net.minecraft.class_2588;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_7923;
import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaPlugin;

import xyz.jpenilla.squaremap.api.HtmlComponentSerializer;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.LayerProvider;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Pair;
import xyz.jpenilla.squaremap.api.PlayerManager;
import xyz.jpenilla.squaremap.api.Registry;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.WorldIdentifier;
import xyz.jpenilla.squaremap.api.marker.Icon;

/**
 * The other mods' hooks, each called the way that mod calls it. Guard Villagers, BlueMap and squaremap
 * count as installed through the platform, as their jars would make them.
 */
class CompatTest {
    /**
     * Mod ids the proxy installed in start() answers true for in isModLoaded; any other id goes to
     * the real platform.
     */
    private static final Set<String> OTHER_MODS = Set.of(GuardVillagers.MOD_ID, MapsIntegration.BLUEMAP, MapsIntegration.SQUAREMAP);
    /**
     * Fixed positions for the pieces world() places at y 0; COUNTER is placed only by the tests
     * that need a market counter.
     */
    private static final class_2338 VENDOR = new class_2338(1, 0, 1), DISPLAY = new class_2338(3, 0, 1),
            CRATE = new class_2338(5, 0, 1), BELL = new class_2338(7, 0, 1), COUNTER = new class_2338(1, 0, 3);

    /**
     * JUnit gives each test a fresh directory, so every server starts from an empty world; the map
     * test restarts on the same directory.
     */
    @TempDir
    Path dir;
    Main host;
    class_3218 level;
    class_3222 alex;
    /**
     * The platform in place before the proxy, kept so the proxy can delegate to it and stop() can
     * reinstall it.
     */
    Platform real;

    @BeforeEach
    void start() {
        host = Main.start(dir, true);
        level = host.server.method_30002();
        alex = host.join("Alex");
        // Read before install, so the proxy's delegation targets the original and not itself.
        real = Platform.get();
        // isModLoaded takes a single id, so args[0] is that id; every other method, with whatever
        // arguments, is invoked on the real platform.
        Platform.install((Platform) Proxy.newProxyInstance(Platform.class.getClassLoader(), new Class<?>[] {Platform.class},
                (proxy, method, args) -> method.getName().equals("isModLoaded") && OTHER_MODS.contains(args[0])
                        ? Boolean.TRUE : method.invoke(real, args)));
    }

    @AfterEach
    void stop() {
        // Clears what VendingTrades holds for alex while this test's server still runs; the next
        // test starts a new server and a new player.
        VendingTrades.forget(alex);
        host.stop();
        Platform.install(real);
    }

    /** The player places the block item from the main hand, as the game does. */
    private void place(Supplier<class_1792> item, class_2338 pos) {
        // The same stack is put in the main hand and passed to the placement context, so placing
        // consumes from what the player holds.
        class_1799 stack = new class_1799(item.get());
        // The hit is the centre of pos on its top face, so the block goes into the position above
        // pos.
        alex.method_6122(class_1268.field_5808, stack);
        ((class_1747) item.get()).method_7712(new class_1750(alex, class_1268.field_5808, stack,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false)));
    }

    /** Alex's vending block selling 2 bread for free with 64 in stock, a display of an emerald, a crate wanting wheat and (after an empty slot) bread, and a village bell. */
    private void world() {
        place(TraderyBlocks.VENDING_BLOCK_ITEM, VENDOR);
        VendingBlockEntity vendor = (VendingBlockEntity) level.method_8321(VENDOR);
        // Two bread per sale at a currency price of 0, which the Jade line renders as
        // tradery.vending.free.
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8229, 2), PriceMode.CURRENCY, 0L,
                class_1799.field_8037, false, DisplayAnimation.STATIC));
        // 64 bread in slot 0 at 2 per sale is the 32 that the in_stock line shows.
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, 64));
        place(TraderyBlocks.DISPLAY_BLOCK_ITEM, DISPLAY);
        ((DisplayBlockEntity) level.method_8321(DISPLAY)).setShown(new class_1799(class_1802.field_8687));
        // Wants are set in slots 0 and 2, leaving slot 1 empty; the Jade assertion lists only the
        // two filled wants, wheat before bread.
        place(TraderyBlocks.TRADE_CRATE_ITEM, CRATE);
        ((TradeCrateBlockEntity) level.method_8321(CRATE)).wants().method_5447(0, new class_1799(class_1802.field_8861));
        ((TradeCrateBlockEntity) level.method_8321(CRATE)).wants().method_5447(2, new class_1799(class_1802.field_8229));
        level.method_8652(BELL, class_2246.field_16332.method_9564(), 3);
        // The treasury of 1234 shows on the board line as 12.34 c, two decimal places.
        Villages.set(host.server, Villages.at(host.server, level.method_27983(), BELL), 0, 1234L);
    }

    /** A line as key[arguments], literal text as it is. */
    private static String show(class_2561 text) {
        // Flattens a text for comparison, for example a translatable owner line with a literal
        // Alex argument becomes tradery.jade.owner[Alex].
        StringBuilder out = new StringBuilder();
        // Literal content is appended as its raw string, with no brackets.
        if (text.method_10851() instanceof class_2585 literal) {
            out.append(literal.comp_737());
        } else if (text.method_10851() instanceof class_2588 key) {
            // A translatable key is followed by its arguments in List.toString form, each text
            // argument flattened recursively, so no arguments gives key[]; content of any other
            // kind adds nothing itself.
            out.append(key.method_11022()).append(Arrays.stream(key.method_11023())
                    .map(arg -> arg instanceof class_2561 t ? show(t) : String.valueOf(arg)).toList());
        }
        // Siblings come after the node's own content, each flattened the same way.
        text.method_10855().forEach(sibling -> out.append(show(sibling)));
        return out.toString();
    }

    /**
     * A record whose component names match BlockAccessor's getters, so the record accessors
     * implement them; the test builds one for the server side and one for the client side.
     */
    private record JadeAccess(class_1937 getLevel, class_1657 getPlayer, class_2487 getServerData,
            class_2586 getBlockEntity, class_2338 getPosition) implements BlockAccessor {}

    /** Jade's two halves: the server providers of the block entity fill the data, the block's components read it on the client. */
    private List<String> jade(class_2338 pos) {
        // Linked maps keep registration order, which decides the order of tooltip lines that the
        // equality assertions depend on.
        Map<IServerDataProvider<BlockAccessor>, Class<?>> data = new LinkedHashMap<>();
        Map<snownee.jade.api.IBlockComponentProvider, Class<?>> components = new LinkedHashMap<>();
        // Each jade entrypoint registers providers through map puts, keyed by provider with the
        // class it applies to.
        for (IWailaPlugin plugin : FabricLoader.getInstance().getEntrypoints("jade", IWailaPlugin.class)) {
            plugin.register(data::put);
            plugin.registerClient(components::put);
        }
        // Server side: a fresh tag is filled only by providers whose registered class matches the
        // server block entity.
        JadeAccess accessor = new JadeAccess(level, alex, new class_2487(), level.method_8321(pos), pos);
        data.forEach((provider, type) -> {
            if (type.isInstance(accessor.getBlockEntity())) provider.appendServerData(accessor.getServerData(), accessor);
        });
        // Client side: the accessor uses the client world and player but carries the tag the
        // server filled, as the data would arrive over the network.
        class_310 mc = class_310.method_1551();
        JadeAccess client = new JadeAccess(mc.field_1687, mc.field_1724, accessor.getServerData(), mc.field_1687.method_8321(pos), pos);
        List<String> lines = new ArrayList<>();
        components.forEach((provider, type) -> {
            // Client components are matched against the block of the client's block state, not the
            // block entity, and each line is flattened with show().
            if (type.isInstance(mc.field_1687.method_8320(pos).method_26204())) provider.appendTooltip(line -> lines.add(show(line)), client, null);
        });
        return lines;
    }

    /**
     * Server accessor for WTHIT's data providers, record components again doubling as interface
     * getters.
     */
    private record WthitServer(class_1937 getWorld, class_2586 getTarget) implements IServerAccessor<class_2586> {}

    /**
     * Client accessor; its IDataReader is given as a lambda returning the tag the server side
     * filled.
     */
    private record WthitClient(class_2586 getBlockEntity, IDataReader getData, class_1657 getPlayer) implements IBlockAccessor {}

    /** WTHIT's plugins from its plugin file, created as WTHIT does: the common one fills the data, the client one reads it into the body on the client. */
    @SuppressWarnings("unchecked")
    private List<String> wthit(class_2338 pos) throws Exception {
        Map<IDataProvider<?>, Class<?>> data = new LinkedHashMap<>();
        List<Map.Entry<IBlockComponentProvider, Class<?>>> bodies = new ArrayList<>();
        // WTHIT's plugin file maps each plugin id to an entrypoints object naming a common and a
        // client class; the resource must be on the test classpath.
        JsonObject plugins = JsonParser.parseReader(new InputStreamReader(
                CompatTest.class.getResourceAsStream("/waila_plugins.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String id : plugins.keySet()) {
            JsonObject entrypoints = plugins.getAsJsonObject(id).getAsJsonObject("entrypoints");
            if (entrypoints.has("common")) {
                // Each named class is loaded, checked to be the expected plugin type and created
                // through its no-argument constructor before registering.
                Class.forName(entrypoints.get("common").getAsString()).asSubclass(IWailaCommonPlugin.class)
                        .getDeclaredConstructor().newInstance().register(new ICommonRegistrar() {
                    @Override
                    public <T extends class_2586> void blockData(IDataProvider<T> provider, Class<T> type) {
                        data.put(provider, type);
                    }
                });
            }
            if (entrypoints.has("client")) {
                Class.forName(entrypoints.get("client").getAsString()).asSubclass(IWailaClientPlugin.class)
                        .getDeclaredConstructor().newInstance().register(new IClientRegistrar() {
                    @Override
                    public <T> void body(IBlockComponentProvider provider, Class<T> type) {
                        // Bodies are kept as a list of entries, so a provider registered for
                        // several types appears once per type.
                        bodies.add(Map.entry(provider, type));
                    }
                });
            }
        }
        class_2586 target = level.method_8321(pos);
        // One tag shared by every provider; the lambdas below capture it so the client reader sees
        // what the server wrote.
        class_2487 tag = new class_2487();
        data.forEach((provider, type) -> {
            // Only providers registered for a supertype of the server block entity write data.
            if (type.isInstance(target)) ((IDataProvider<class_2586>) provider).appendData(() -> tag, new WthitServer(level, target), null);
        });
        class_310 mc = class_310.method_1551();
        class_2586 seen = mc.field_1687.method_8321(pos);
        List<String> lines = new ArrayList<>();
        // Unlike jade(), bodies are filtered by the client-side block entity rather than by the
        // block.
        bodies.stream().filter(body -> body.getValue().isInstance(seen)).forEach(body -> body.getKey()
                .appendBody(line -> lines.add(show(line)), new WthitClient(seen, () -> tag, mc.field_1724), null));
        return lines;
    }

    @Test
    void jadeShowsTheShopOwnerOffersAndStockTheDisplayTheCrateWantsAndTheVillage() {
        // Each assertion fixes both content and order of the lines for one block.
        world();
        // Expected lines use show()'s key[arguments] form, so a change to a translation key or
        // argument order fails here.
        assertEquals(List.of("tradery.jade.owner[Alex]", "tradery.jade.sells[2 × item.minecraft.bread[], tradery.vending.free[]]",
                "tradery.screen.in_stock[32]", "tradery.hint.owner_keys[tradery.key.rmb[]]"), jade(VENDOR));
        assertEquals(List.of("tradery.jade.shows[item.minecraft.emerald[]]"), jade(DISPLAY));
        assertEquals(List.of("tradery.jade.owner[Alex]", "tradery.ledger.crate_want[item.minecraft.wheat[]]",
                "tradery.ledger.crate_want[item.minecraft.bread[]]"), jade(CRATE), "both wants, on the client");
        // The village lines come from the state world() set: level 1 with 0, and the treasury of
        // 1234 as 12.34 c.
        assertEquals(List.of("tradery.village.name[tradery.village.type.plains[], 7, 1]",
                "tradery.jade.village_level[tradery.village.level.1[], 0]", "tradery.board.treasury[12.34 c]"), jade(BELL));

        ((TradeCrateBlockEntity) level.method_8321(CRATE)).wants().method_5448();
        assertEquals(List.of("tradery.jade.owner[Alex]", "tradery.jade.crate_no_wants[]"), jade(CRATE));
        class_2338 lone = new class_2338(40, 0, 40);
        level.method_8652(lone, class_2246.field_16332.method_9564(), 3);
        // A bell placed with no Villages entry gives no lines from any provider.
        assertEquals(List.of(), jade(lone), "a bell of no village shows nothing");
    }

    @Test
    void wthitShowsTheSameLines() throws Exception {
        world();
        for (class_2338 pos : List.of(VENDOR, DISPLAY, CRATE, BELL)) {
            List<String> lines = wthit(pos);
            // Guards against both lists being empty, which would make the equality below pass
            // without showing anything.
            assertFalse(lines.isEmpty());
            assertEquals(jade(pos), lines);
        }
    }

    /** BlueMap as its API stands in: one map for the overworld, whose lookup can break. */
    private final class BlueMap extends BlueMapAPI {
        /**
         * Marker sets written by the integration, keyed by set id; the test reads and checks them
         * directly.
         */
        final Map<String, MarkerSet> sets = new HashMap<>();
        /**
         * The single map as a lambda: its marker-set lookup returns the sets map above.
         */
        final BlueMapMap map = () -> sets;
        boolean broken;

        @Override
        public Optional<BlueMapWorld> getWorld(Object world) {
            // Set by the test to make the first world lookup after a restart throw.
            if (broken) throw new IllegalStateException("BlueMap broke");
            // Compares with the level field at call time, so after the test restarts the server
            // the new overworld still matches.
            return world == level ? Optional.of(() -> List.of(map)) : Optional.empty();
        }

        @Override
        public Collection<BlueMapMap> getMaps() {
            return List.of(map);
        }

        /**
         * Registers or unregisters this instance through BlueMapAPI's static hooks, which run its
         * enable or disable listeners.
         */
        void enable(boolean on) {
            if (on) registerInstance(this);
            else unregisterInstance(this);
        }
    }

    /**
     * Map-backed registry shared by squaremap's layer and icon registries, so the test can inspect
     * what the integration registered.
     */
    private record Reg<T>(Map<Key, T> map) implements Registry<T> {
        public void register(Key key, T value) { map.put(key, value); }
        public void unregister(Key key) { map.remove(key); }
        public boolean hasEntry(Key key) { return map.containsKey(key); }
        public T get(Key key) { return map.get(key); }
        /**
         * Returns a list built at call time rather than a live view of the map.
         */
        public Iterable<Pair<Key, T>> entries() { return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())).toList(); }
    }

    /** squaremap as it registers itself through its real API: the overworld is drawn. */
    private static final class Square implements Squaremap {
        /**
         * Layer providers keyed by the integration's layer keys; markers() reads them.
         */
        final Reg<LayerProvider> layers = new Reg<>(new HashMap<>());
        final Reg<BufferedImage> icons = new Reg<>(new HashMap<>());
        final MapWorld overworld = new MapWorld() {
            public Registry<LayerProvider> layerRegistry() { return layers; }
            public WorldIdentifier identifier() { return WorldIdentifier.parse("minecraft:overworld"); }
        };

        public Collection<MapWorld> mapWorlds() { return List.of(overworld); }
        /**
         * Only the overworld id is enabled; any other world gives empty.
         */
        public Optional<MapWorld> getWorldIfEnabled(WorldIdentifier id) {
            return id.asString().equals("minecraft:overworld") ? Optional.of(overworld) : Optional.empty();
        }
        public Registry<BufferedImage> iconRegistry() { return icons; }
        public PlayerManager playerManager() { return null; }
        public Path webDir() { return null; }
        public HtmlComponentSerializer htmlComponentSerializer() { return null; }

        /** As squaremap does on enable and disable: its provider's package-private hooks. */
        void enable(boolean on) throws Exception {
            // Chooses between the register and unregister hooks declared on SquaremapProvider,
            // looked up by name and parameter types.
            Method hook = on ? SquaremapProvider.class.getDeclaredMethod("register", Squaremap.class)
                    : SquaremapProvider.class.getDeclaredMethod("unregister");
            // The hooks are not public, so reflection must open them before invoking.
            hook.setAccessible(true);
            hook.invoke(null, on ? new Object[] {this} : new Object[0]);
        }

        /**
         * Number of markers the named layer currently provides; the layer must already be
         * registered or get() returns null and this throws.
         */
        int markers(String layer) {
            return layers.get(Key.of(layer)).getMarkers().size();
        }
    }

    /**
     * Runs the server loop count times, one tick per iteration.
     */
    private void ticks(int count) {
        for (int i = 0; i < count; i++) host.tick();
    }

    @Test
    void mapsGetVillageAndShopLayersOnTheIntervalClearedOnStopAndOffAfterAnError() throws Exception {
        world();
        BlueMap blueMap = new BlueMap();
        Square square = new Square();
        blueMap.enable(true);
        square.enable(true);
        try {
            // A single tick after both APIs are enabled is enough for the first layers to appear.
            host.tick();
            assertEquals(1, blueMap.sets.get("tradery_villages").getMarkers().size());
            int shops = blueMap.sets.get("tradery_shops").getMarkers().size();
            // The display block is not a shop marker; only the vending block and the crate count.
            assertEquals(2, shops, "the vending block and the crate");
            assertEquals(List.of(1, shops), List.of(square.markers("tradery_villages"), square.markers("tradery_shops")));
            assertTrue(square.icons.hasEntry(Key.of("tradery_shop")) && square.layers.get(Key.of("tradery_shops")).getMarkers()
                    .stream().allMatch(Icon.class::isInstance), "shops drawn with the coin icon");

            place(TraderyBlocks.MARKET_COUNTER_ITEM, COUNTER);
            // Seconds times 20 ticks per second, for example 30 seconds gives 600 ticks.
            int interval = TraderyConfig.server().integrations().maps().updateSeconds() * 20;
            // With the first tick taken, interval minus 1 more ticks must not yet refresh; the
            // next one does.
            ticks(interval - 1);
            assertEquals(shops, square.markers("tradery_shops"), "not before the interval");
            host.tick();
            assertEquals(shops + 1, blueMap.sets.get("tradery_shops").getMarkers().size());
            assertEquals(shops + 1, square.markers("tradery_shops"));

            // Stopping the server must remove every marker set and layer the integration
            // registered.
            host.stop();
            assertTrue(blueMap.sets.isEmpty());
            assertTrue(square.layers.map().isEmpty());

            // A new server on the same directory; host and level are reassigned so stop() and
            // BlueMap's world check use the new ones.
            host = Main.start(dir, true);
            level = host.server.method_30002();
            // The first tick after the restart fails in BlueMap's world lookup; the flag is reset
            // at once so only that one error occurs.
            blueMap.broken = true;
            host.tick();
            blueMap.broken = false;
            ticks(interval + 1);
            // Even a full interval after the error, neither map gets layers: one failure turns the
            // integration off for the rest of that server run.
            assertTrue(blueMap.sets.isEmpty() && square.layers.map().isEmpty(), "off until the server stops");
        } finally {
            blueMap.enable(false);
            square.enable(false);
        }
    }

    /** Guard Villagers' guard, registered as that mod does. */
    private static final class Guard extends class_1308 {
        Guard(class_1299<? extends Guard> type, class_1937 world) {
            super(type, world);
        }
    }

    @Test
    void aFundedWatchPostBringsTwoGuardsWithItsGolemWhenGuardVillagersIsThere() {
        // The guard type is registered under Guard Villagers' mod id with the path guard, which is
        // the id the funding looks up.
        class_1299<Guard> guards = class_2378.method_10230(class_7923.field_41177, new class_2960(GuardVillagers.MOD_ID, "guard"),
                class_1299.class_1300.method_5903(Guard::new, class_1311.field_17715).method_5905("guard"));
        // A 17 by 17 block floor, three layers deep, around the origin gives the spawned golem and
        // guards solid ground.
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                for (int y = -2; y <= 0; y++) level.method_8652(new class_2338(x, y, z), class_2246.field_10340.method_9564(), 3);
            }
        }
        class_2338 bell = new class_2338(0, 1, 0);
        level.method_8652(bell, class_2246.field_16332.method_9564(), 3);
        VillageState village = Villages.at(host.server, level.method_27983(), bell);
        // Sets the village to the second configured threshold, the level the watch post needs
        // here.
        Villages.set(host.server, village, TraderyConfig.server().villages().levels().thresholds().get(1), 0L);
        EconomyService economy = EconomyService.INSTANCE;
        // A large balance so the funding cannot fail for lack of money.
        economy.setBalance(economy.account(alex.method_5667()), 1_000_000L, Reason.of(Reasons.ADMIN_SET, "test"));

        // Funding the watch post must spawn one golem and exactly two guards.
        assertTrue(VillageFunding.fund(alex, village, new class_2960("tradery", "watch_post")).success());
        assertEquals(1, level.method_18198(class_1299.field_6147, golem -> true).size());
        assertEquals(2, level.method_18198(guards, guard -> true).size());
        // Back to the real platform, Guard Villagers is not reported loaded, so prepareGuard
        // refuses to make a guard.
        Platform.install(real);
        assertNull(GuardVillagers.prepareGuard(level, 0, 1, 0), "no guards without the mod");
    }

    /**
     * Record standing in for REI's drag context: the screen under the cursor and the cursor point.
     */
    private record Drag(class_437 getScreen, Point getCurrentPosition) implements DraggingContext<class_437> {}

    @Test
    void draggingAnItemFromReiOntoAGhostSlotSetsThatSampleOnTheServer() {
        class_310 mc = class_310.method_1551();
        place(TraderyBlocks.MARKET_COUNTER_ITEM, COUNTER);
        CounterMenus.openOwner(alex, (MarketCounterBlockEntity) level.method_8321(COUNTER), false);
        ScreenRegistryImpl rei = new ScreenRegistryImpl();
        // Screens are registered as REI does, through every rei_client entrypoint, so the drop
        // handlers under test come from the mod's own plugin.
        FabricLoader.getInstance().getEntrypoints("rei_client", REIClientPlugin.class).forEach(plugin -> plugin.registerScreens(rei));

        class_465<?> screen = assertInstanceOf(class_465.class, mc.field_1755);
        // Target 1 is the ghost slot whose server sample is read back at the end.
        GhostTargets.Target slot = GhostTargets.of(screen).get(1);
        class_1799 emeralds = new class_1799(class_1802.field_8687, 40);
        // A drop 30 pixels left of the slot's corner hits no ghost slot, so REI passes it on.
        assertEquals(DraggedAcceptorResult.PASS, rei.drop(new Drag(screen, new Point(slot.x() - 30, slot.y())),
                () -> EntryStacks.of(emeralds)), "off the slots");
        // Eight pixels in from the slot's corner lands inside the slot, so the drop is consumed.
        assertEquals(DraggedAcceptorResult.CONSUMED, rei.drop(new Drag(screen, new Point(slot.x() + 8, slot.y() + 8)),
                () -> EntryStacks.of(emeralds)));
        // Reads the sample from the server-side player's open menu, so the drop had to reach the
        // server.
        class_1799 sample = ((CounterOwnerMenu) alex.field_7512).sample(1);
        assertTrue(class_1799.method_7973(emeralds, sample), "the server's sample: " + sample);
    }
}
