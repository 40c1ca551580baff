// Stand-in for the game's start (Minecraft with Fabric Loader and an integrated server): loads the mod, runs a server, ticks it and takes console commands.
package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2370;
import net.minecraft.class_2378;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2598;
import net.minecraft.class_2960;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3485;
import net.minecraft.class_3785;
import net.minecraft.class_4013;
import net.minecraft.class_5497;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_5455;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

public final class Main {
    private static boolean initialised;
    private static boolean clientInitialised;

    public final MinecraftServer server;
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    // A game with its integrated server has a local client, whose player is the first to join while none is connected.
    private final boolean client;
    @Nullable
    private class_3222 clientPlayer;

    private Main(MinecraftServer server, boolean client) {
        this.server = server;
        this.client = client;
    }

    /** {@code java ... net.minecraft.server.Main [game folder]}: console lines are commands; {@code stop} saves and exits. */
    public static void main(String[] args) throws Exception {
        Main host = start(Path.of(args.length > 0 ? args[0] : "run"), true);
        System.out.println("Done! Type a command, or stop");
        AtomicBoolean running = new AtomicBoolean(true);
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) {
                    String command = line.strip();
                    if (!command.isEmpty()) host.server.execute(() -> host.command(host.server.method_3739(), command));
                }
            } catch (java.io.IOException ignored) {
                // the console closed: stop as with "stop"
            }
            host.server.execute(() -> running.set(false));
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        while (running.get()) {
            host.tick();
            Thread.sleep(50);
        }
        host.stop();
    }

    /** Loads the mod once per run (its initialisers, and the client's when {@code client}), then starts a server whose files live in {@code gameDir}. */
    public static Main start(Path gameDir, boolean client) {
        System.setProperty(FabricLoaderImpl.GAME_DIR_PROPERTY, gameDir.toString());
        if (!initialised) {
            initialised = true;
            FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        }
        if (client && !clientInitialised) {
            clientInitialised = true;
            FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)
                    .forEach(ClientModInitializer::onInitializeClient);
        }
        class_3300 resources = class_3300.of(List.of(gameDir.resolve("world").resolve("datapacks")));
        class_2370<class_5497> processorLists = new class_2370<>(class_7924.field_41247);
        class_2370<class_3785> templatePools = new class_2370<>(class_7924.field_41249);
        // Only these two registries load, and only from the world's datapacks folder, without the
        // game's own data.
        load(resources, processorLists, class_5497.CODEC);
        load(resources, templatePools, class_3785.codec(processorLists, templatePools));
        class_5455.class_6890 registries = new class_5455.class_6891(List.of(processorLists, templatePools));
        Main host = new Main(new MinecraftServer(gameDir.resolve("world"), registries, resources, new class_3485(resources)), client);
        // In the game SERVER_STARTING fires before the worlds load; here the overworld already
        // exists.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(host.server);
        // Every reload listener must be synchronous here, or the cast throws; the game runs the
        // other kinds too.
        ResourceManagerHelper.get(class_3264.field_14190).getListeners().forEach(listener -> ((class_4013) listener).method_14491(resources));
        // The registry access is null here, unlike the game's.
        CommandRegistrationCallback.EVENT.invoker().register(host.dispatcher, null, class_2170.class_5364.field_25420);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server);
        return host;
    }

    /** Fills a data-driven registry from every data/<ns>/<registry path>/*.json, as the game does at start. */
    private static <T> void load(class_3300 resources, class_2370<T> registry, Codec<T> codec) {
        String dir = registry.method_30517().method_29177().method_12832();
        resources.method_14488(dir, id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            String path = file.method_12832();
            class_2960 id = new class_2960(file.method_12836(), path.substring(dir.length() + 1, path.length() - ".json".length()));
            try (Reader reader = resource.method_43039()) {
                class_2378.method_10230(registry, id, codec.parse(JsonOps.INSTANCE, JsonParser.parseReader(reader))
                        .getOrThrow(false, error -> {}));
            } catch (Exception e) {
                throw new IllegalStateException("Couldn't load " + dir + " " + id, e);
            }
        });
    }

    /** One server tick, then each world's end-of-tick event, then the local client's tick. */
    public void tick() {
        server.tick();
        for (class_3218 world : server.method_3738()) {
            // In the game each world fires END_WORLD_TICK as it ends its own tick, not after all
            // worlds.
            ServerTickEvents.END_WORLD_TICK.invoker().onEndTick(world);
        }
        if (client) class_310.method_1551().method_1574();
    }

    /** Runs a command line as {@code source}; a syntax error goes back to the source. */
    public int command(class_2168 source, String line) {
        try {
            return dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
            return 0;
        }
    }

    /** A player by that name joins (an offline-mode id) in the overworld. */
    public class_3222 join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_3222 player = new class_3222(server, server.method_30002(), new GameProfile(id, name));
        server.method_3760().method_14570(new class_2535(class_2598.field_11941), player);
        if (client && clientPlayer == null) connectClient(player);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, ServerPlayNetworking.getSender(player), server);
        return player;
    }

    /** As the integrated server's login: the local client gets its world, player and interaction manager, then the world's blocks and the inventory. */
    private void connectClient(class_3222 player) {
        clientPlayer = player;
        class_310 mc = class_310.method_1551();
        mc.field_1687 = new class_638(player.method_51469().method_27983());
        mc.field_1724 = new class_746(mc, mc.field_1687, player.method_7334());
        mc.field_1761 = new class_636(mc, player);
        ClientPlayNetworking.connect(mc, new class_634(), player);
        player.method_51469().sendTo(mc.field_1687);
        player.field_7498.method_7623();
    }

    public void leave(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
        server.method_3760().method_14611(player);
        if (player == clientPlayer) {
            // the local client disconnects and leaves its world
            clientPlayer = null;
            ClientPlayNetworking.disconnect();
            class_310 mc = class_310.method_1551();
            mc.method_1507(null);
            mc.field_1687 = null;
            mc.field_1724 = null;
            mc.field_1761 = null;
            mc.field_1765 = null;
        }
    }

    /** A player breaks a block, as the game's interaction manager does: the BEFORE listeners may refuse it. */
    public boolean breakBlock(class_3222 player, class_2338 pos) {
        class_3218 world = player.method_51469();
        class_2680 state = world.method_8320(pos);
        class_2586 blockEntity = world.method_8321(pos);
        // Unlike the game, a refusal fires no CANCELED event.
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, player, pos, state, blockEntity)) {
            return false;
        }
        world.method_8651(pos, !player.method_7337(), player);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, player, pos, state, blockEntity);
        return true;
    }

    /** Stops as the game does: STOPPING, every player disconnected, the worlds and saved data saved, STOPPED. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        List.copyOf(server.method_3760().method_14571()).forEach(this::leave);
        server.save();
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        System.out.println("Stopped; the world is saved");
    }
}
