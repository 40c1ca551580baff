/*
 * Takes the loader's server events and passes each one to the village, vending, economy and maps
 * classes that handle it. The economy starts before everything else and stops after everything
 * else. Per-player and per-level caches are cleared on leave, travel and stop. Client packets
 * arrive in handle(), which checks each menu packet against the player's open menu before acting.
 */
package dev.miderel.tradery.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.compat.maps.MapsIntegration;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.menu.GhostSlots;
import dev.miderel.tradery.menu.VendingOwnerMenu;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.network.TraderyPacket;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.vending.CounterConfigurator;
import dev.miderel.tradery.vending.NotificationsData;
import dev.miderel.tradery.vending.TradePersistence;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingConfigurator;
import dev.miderel.tradery.vending.VendingProtection;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.village.VillageBoard;
import dev.miderel.tradery.village.VillageBoardBlock;
import dev.miderel.tradery.village.VillageBuildings;
import dev.miderel.tradery.village.VillageCommerce;
import dev.miderel.tradery.village.VillageFestivals;
import dev.miderel.tradery.village.VillageLamps;
import dev.miderel.tradery.village.VillagePresence;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillageStreets;
import dev.miderel.tradery.village.VillagerCustomers;
import dev.miderel.tradery.village.Villages;

import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The mod's server side as the loader's events reach it: start and stop, players coming and going, blocks broken,
 * villagers dying, the world tick, commands and the packets clients send.
 */
public final class TraderyServer {

    private TraderyServer() {
    }

    /** {@code /village news}: the caravan news of the village the player stands in. */
    public static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<class_2168>literal("village")
                .then(LiteralArgumentBuilder.<class_2168>literal("news").executes(context -> {
                    class_2168 source = context.getSource();
                    // method_44023 gives null for a source that is not a player, and that case
                    // falls into the no-village reply.
                    class_3222 player = source.method_44023();
                    VillageState village = player == null ? null : Villages.near(player.method_51469(), player.method_24515());
                    if (village == null) {
                        source.method_9213(Messages.tr("tradery.board.no_village", "There's no village here"));
                        // Returning 0 reports that the command did nothing; the success path
                        // returns the number of news lines sent.
                        return 0;
                    }
                    List<class_2561> news = VillageCommerce.caravanNews(source.method_9211(), village);
                    // Each line goes to the source only; the false keeps it from being broadcast
                    // to operators.
                    news.forEach(line -> source.method_9226(() -> line, false));
                    return news.size();
                })));
    }

    /** Runs in the economy phase, before every other start listener: the economy is up first. */
    public static void onServerStarted(MinecraftServer server) {
        EconomyService.INSTANCE.start(server);
    }

    /** Runs in the economy phase, after every other stop listener: caches are dropped, data saved, the economy down last. */
    public static void onServerStopped(MinecraftServer server) {
        // Caches are dropped first and the economy stopped last. The overworld's saved data is
        // written between the two, while the economy is still running.
        VillagePresence.clear();
        VillageBoard.clear();
        VillageCommerce.onServerStopped();
        VillagerCustomers.onServerStopped();
        VillageLamps.clear();
        VillageStreets.clear();
        MapsIntegration.onServerStopped();
        TradePersistence.clear();
        server.method_30002().method_17983().method_125();
        EconomyService.INSTANCE.stop();
    }

    /** Sends the client its balance, and delivers what was stored for the player while away, once. */
    public static void onPlayerJoin(class_3222 player) {
        EconomyService.INSTANCE.sendBalance(player);
        // Nothing is sent when there is no stored record for the player. Each summary message is
        // skipped when its count is zero.
        NotificationsData.get(player.field_13995).take(player.method_5667()).ifPresent(pending -> {
            if (pending.sales() > 0) {
                player.method_7353(Messages.tr("tradery.notify.away_sales",
                        "While you were away your shops made %s sales (%s to villagers) and earned %s",
                        pending.sales(), pending.villagerSales(), Messages.coins(pending.earned())), false);
            }
            if (pending.supplies() > 0) {
                player.method_7353(Messages.tr("tradery.notify.away_supplies",
                        "While you were away villagers supplied your shops %s times for %s",
                        pending.supplies(), Messages.coins(pending.supplySpent())), false);
            }
            // Each stored line reaches the client as its own notification payload, with the kind,
            // key and arguments it was stored with.
            for (NotificationsData.Line line : pending.lines()) {
                Platform.get().sendToPlayer(player,
                        new TraderyPayloads.NotificationPayload(line.kind(), line.key(), line.args()));
            }
        });
    }

    public static void onPlayerLeave(class_3222 player) {
        // Drops the player's entries from presence, board, trade persistence and vending trade
        // state, so none of them outlive the session.
        VillagePresence.forget(player);
        VillageBoard.forget(player);
        TradePersistence.onPlayerLeave(player);
        VendingTrades.forget(player);
    }

    /** A respawned or travelling player is shown the village they are in again. */
    public static void onPlayerRespawnOrTravel(class_3222 player) {
        // Only presence is forgotten here, which is what shows the village again; the rest of the
        // per-player state survives a respawn or a dimension change.
        VillagePresence.forget(player);
    }

    /** Refuses the break of a shop by anyone but its owner or an admin with the key, and of a market board. */
    public static boolean mayBreak(class_1657 player, class_1937 level, class_2338 pos) {
        // Both checks must pass; because of &&, the board check runs only when the shop check
        // allows the break.
        return VendingProtection.mayBreak(player, level, pos) && VillageBoardBlock.mayBreak(player, level, pos);
    }

    public static void onBlockBroken(class_1657 player, class_1937 level, class_2338 pos, class_2680 state) {
    }

    public static void onLivingDeath(class_1309 entity, class_1282 source) {
        // Only villager deaths matter. Villages also gets the damage source's attacker, while
        // VillagerCustomers needs only the villager.
        if (entity instanceof class_1646 villager) {
            Villages.onVillagerDeath(villager, source.method_5529());
            VillagerCustomers.onVillagerDeath(villager);
        }
    }

    public static void onLevelTick(class_3218 level) {
        Villages.onLevelTick(level);
        VillagePresence.onLevelTick(level);
        VillageCommerce.onLevelTick(level);
        VillageBuildings.onLevelTick(level);
        VillageFestivals.onLevelTick(level);
        VillageLamps.onLevelTick(level);
        VillageStreets.onLevelTick(level);
        VillagerCustomers.onLevelTick(level);
        MapsIntegration.onLevelTick(level);
        // TradePersistence is flushed only on the overworld's tick, so it runs once per server
        // tick rather than once per level. With three levels loaded, dropping this check would
        // flush three times a tick.
        if (level == level.method_8503().method_30002()) {
            TradePersistence.flush(level.method_8503());
        }
    }

    /** A packet from the player's client, on the server thread. */
    public static void handle(class_3222 player, TraderyPacket packet) {
        // Packet types are matched in turn; a packet of no listed type is ignored.
        if (packet instanceof TraderyPayloads.BellInfoRequestPayload request) {
            VillageBoard.onBellRequest(player, request.pos());
        } else if (packet instanceof TraderyPayloads.CounterSavePayload save) {
            // The open menu must be of the expected type and carry the packet's container id. A
            // save meant for a menu the player has already closed or replaced is dropped.
            if (player.field_7512 instanceof CounterOwnerMenu menu && menu.field_7763 == save.containerId()) {
                CounterConfigurator.save(player, menu, save.prices());
            }
        } else if (packet instanceof TraderyPayloads.VendingSavePayload save) {
            if (player.field_7512 instanceof VendingOwnerMenu menu && menu.field_7763 == save.containerId()) {
                VendingConfigurator.save(player, menu, save.price());
            }
        } else if (packet instanceof TraderyPayloads.QuickTradePayload quick) {
            // A quick trade needs no open menu. The block entity at the sent position must be a
            // vending block, the player must be within its reach, and VendingTrades.allow must
            // agree; it then trades a quantity of 1.
            if (player.method_51469().method_8321(quick.pos()) instanceof VendingBlockEntity vendor
                    && vendor.isWithinReach(player) && VendingTrades.allow(player)) {
                VendingTrades.Outcome outcome = VendingTrades.execute(player, vendor, 1);
                // The result carries container id 0 because this trade came without a menu.
                Platform.get().sendToPlayer(player,
                        new TraderyPayloads.VendingResultPayload(0, outcome.success(), outcome.message()));
            }
        } else if (packet instanceof TraderyPayloads.GhostSamplePayload sample) {
            // Only the container id is compared, so a ghost sample reaches whatever menu type is
            // open; GhostSlots decides what to do with it.
            if (player.field_7512.field_7763 == sample.containerId()) {
                GhostSlots.setFromViewer(player, player.field_7512, sample.slot(), sample.stack());
            }
        } else if (packet instanceof TraderyPayloads.VillageDonatePayload donate) {
            // Donations and renames get the same menu-type and container-id check as the shop
            // saves.
            if (player.field_7512 instanceof VillageBoardMenu menu && menu.field_7763 == donate.containerId()) {
                menu.donate(player, donate.amount());
            }
        } else if (packet instanceof TraderyPayloads.VillageRenamePayload rename) {
            if (player.field_7512 instanceof VillageBoardMenu menu && menu.field_7763 == rename.containerId()) {
                menu.rename(player, rename.name());
            }
        }
    }
}
