/*
 * Wires the mod into Fabric at mod initialization. It installs the Fabric platform, runs the
 * shared init and registry setup, registers data reload listeners and the economy provider, and
 * then connects Fabric server events to TraderyServer handlers. Each incoming serverbound packet
 * is decoded in its network receiver and handled on the server thread. Coin ore placed features
 * are added to biomes through BiomeModifications. Placeholder support is registered only when the
 * placeholder-api mod is present.
 */
package dev.miderel.tradery.fabric;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.fabric.compat.commoneconomy.TraderyEconomyProvider;
import dev.miderel.tradery.fabric.compat.placeholders.TraderyPlaceholders;
import dev.miderel.tradery.market.MarketPools;
import dev.miderel.tradery.network.TraderyPacket;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.ore.CoinOreGeneration;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.server.TraderyServer;
import dev.miderel.tradery.village.VillageBuildings;
import dev.miderel.tradery.village.VillageProjects;
import dev.miderel.tradery.village.VillageTypes;
import dev.miderel.tradery.village.VillagerMarket;
import dev.miderel.tradery.village.VillagerSupplies;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.biome.v1.BiomeModifications;
import net.fabricmc.fabric.api.biome.v1.BiomeSelectors;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2893;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_6796;

public final class TraderyFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // The Fabric platform is installed before Tradery.init and the registry setup run.
        Platform.install(new FabricPlatform());
        Tradery.init();
        TraderyBlocks.init();

        VillagerMarket.registerReloadListeners();
        VillageProjects.registerReloadListeners();
        VillageBuildings.registerReloadListeners();
        VillagerSupplies.registerReloadListeners();
        VillageTypes.registerReloadListeners();

        TraderyEconomyProvider.register();
        // The economy provider is registered in every case, but placeholders depend on the
        // placeholder-api mod id being loaded; if that mod is absent, TraderyPlaceholders.register
        // is never called.
        if (FabricLoader.getInstance().isModLoaded("placeholder-api")) {
            TraderyPlaceholders.register();
        }

        // Each entry goes through the generic helper, which captures the wildcard as T so that the
        // reader's result and the handler call share one packet type.
        for (TraderyPayloads.Entry<?> entry : TraderyPayloads.SERVERBOUND) {
            registerServerReceiver(entry);
        }
        CommandRegistrationCallback.EVENT.register((dispatcher, buildContext, selection) ->
                TraderyServer.registerCommands(dispatcher));
        // The economy phase runs before the default phase on start and
        // after it on stop.
        class_2960 economyPhase = Tradery.id("economy");
        ServerLifecycleEvents.SERVER_STARTED.addPhaseOrdering(economyPhase,
                Event.DEFAULT_PHASE);
        ServerLifecycleEvents.SERVER_STARTED.register(economyPhase,
                TraderyServer::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPED.addPhaseOrdering(Event.DEFAULT_PHASE,
                economyPhase);
        ServerLifecycleEvents.SERVER_STOPPED.register(economyPhase,
                TraderyServer::onServerStopped);
        // Fabric fires SERVER_STARTING before SERVER_STARTED, so MarketPools.onServerStarting runs
        // ahead of TraderyServer.onServerStarted on each start.
        ServerLifecycleEvents.SERVER_STARTING.register(MarketPools::onServerStarting);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                TraderyServer.onPlayerJoin(handler.method_32311()));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                TraderyServer.onPlayerLeave(handler.method_32311()));
        // Fabric cancels the break when a BEFORE listener returns false, so mayBreak decides
        // whether the break happens; onBlockBroken in AFTER runs only for breaks that went
        // through.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, entity) ->
                TraderyServer.mayBreak(player, level, pos));
        PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, entity) ->
                TraderyServer.onBlockBroken(player, level, pos, state));
        ServerLivingEntityEvents.AFTER_DEATH.register(TraderyServer::onLivingDeath);
        // Runs at the end of each world's tick, once per world on every server tick.
        ServerTickEvents.END_WORLD_TICK.register(TraderyServer::onLevelTick);

        // Coin ores generate in every biome of the coin ore biome tag.
        for (class_5321<class_6796> feature : CoinOreGeneration.ALL) {
            // Each key in CoinOreGeneration.ALL is added as its own feature, in the class_2895
            // step field_13176.
            BiomeModifications.addFeature(
                    BiomeSelectors.tag(CoinOreGeneration.BIOMES),
                    class_2893.class_2895.field_13176,
                    feature);
        }
        // Respawn passes the new player object rather than the old one, so the handler gets the
        // current player just as it does after a world change.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                TraderyServer.onPlayerRespawnOrTravel(newPlayer));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) ->
                TraderyServer.onPlayerRespawnOrTravel(player));
    }

    /**
     * Decodes the packet with the entry's reader while still inside the receiver, then queues
     * TraderyServer.handle on the server thread through server.execute. The queued task holds only
     * the decoded packet, not the buffer.
     */
    private static <T extends TraderyPacket> void registerServerReceiver(TraderyPayloads.Entry<T> entry) {
        ServerPlayNetworking.registerGlobalReceiver(entry.id(), (server, player, handler, buf, sender) -> {
            T packet = entry.reader().apply(buf);
            server.execute(() -> TraderyServer.handle(player, packet));
        });
    }
}
