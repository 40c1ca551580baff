/*
 * Holds the client-only glue outside screens. init registers one HUD callback that draws four
 * panels each frame, and onTick drains the HUD toggle key and advances the bell and beam state.
 * onDisconnect clears cached server state, and handle routes each server packet to the class that
 * holds that data. Packet types that act on the local player are tested only after the player null
 * check, so they are dropped while no player exists.
 */
package dev.miderel.tradery.client;

import dev.miderel.tradery.client.screen.ShopLedgerScreen;
import dev.miderel.tradery.client.screen.VendingResultView;
import dev.miderel.tradery.client.screen.VillageBoardScreen;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.network.TraderyPacket;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.vending.VendingNotifier;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3936;
import net.minecraft.class_746;

/**
 * The client side of the mod outside its screens: the HUD panels, the per-tick work, and what the
 * server's packets do on arrival.
 */
public final class TraderyClient {

    private TraderyClient() {
    }

    /** Draws the look-at panels and the village title on the HUD. */
    public static void init() {
        // The callback ignores tickDelta. The panels are drawn in this order, so a later one
        // paints over an earlier one where they overlap.
        HudRenderCallback.EVENT.register((graphics, tickDelta) -> {
            BellHint.render(graphics);
            CounterHint.render(graphics);
            VendingHint.render(graphics);
            VillageTitle.render(graphics);
        });
    }

    public static void onTick(class_310 client) {
        // Each call consumes one queued press, so the loop flips the switch once per press even if
        // several presses landed in one tick; two presses cancel out.
        while (TraderyKeyMappings.TOGGLE_HUD.method_1436()) {
            LookHints.toggle();
        }
        BellHint.tick(client);
        ShopBeams.tick(client);
    }

    /** Nothing learnt from one server carries over to the next. */
    public static void onDisconnect() {
        ClientEconomy.reset();
        BellHint.reset();
        VillageTitle.reset();
        ShopBeams.reset();
    }

    /** Runs on the client thread for every packet from the server. */
    public static void handle(TraderyPacket packet) {
        // The player is read once up front and may be null. For that reason the branches that use
        // it come after the null check below.
        class_746 player = class_310.method_1551().field_1724;
        if (packet instanceof TraderyPayloads.BalancePayload balance) {
            ClientEconomy.onSync(balance);
        } else if (packet instanceof TraderyPayloads.BellInfoPayload info) {
            BellHint.onInfo(info);
        } else if (packet instanceof TraderyPayloads.ShopBeamPayload beam) {
            ShopBeams.onBeam(beam);
        } else if (packet instanceof TraderyPayloads.ShopLedgerSyncPayload sync) {
            ShopLedgerScreen.onSync(sync);
        } else if (packet instanceof TraderyPayloads.VillageBoardSyncPayload sync) {
            VillageBoardScreen.onSync(sync);
        } else if (packet instanceof TraderyPayloads.VillageTitlePayload title) {
            VillageTitle.onTitle(title);
        } else if (player == null) {
            return;
        } else if (packet instanceof TraderyPayloads.VillagerTradeSyncPayload sync) {
            // The sync applies only when the open menu is a villager trade menu with the same
            // container id, so a sync meant for a closed or replaced menu is ignored.
            if (player.field_7512 instanceof VillagerTradeMenu menu && menu.field_7763 == sync.containerId()) {
                menu.update(sync.data());
            }
        } else if (packet instanceof TraderyPayloads.VendingResultPayload result) {
            // The screen of that menu shows it; a result with no such screen (a quick trade) goes
            // to the action bar.
            if (class_310.method_1551().field_1755 instanceof VendingResultView view
                    && ((class_3936<?>) view).method_17577().field_7763 == result.containerId()) {
                view.showResult(result.success(), result.message());
            } else {
                // The message is copied before it is styled, so the payload's text is not altered.
                // It is green on success and red on failure, and the true flag sends it to the
                // action bar.
                player.method_7353(result.message().method_27661()
                        .method_27692(result.success() ? class_124.field_1060 : class_124.field_1061), true);
            }
        } else if (packet instanceof TraderyPayloads.NotificationPayload notice) {
            // Any argument that starts with VendingNotifier.TRANSLATABLE becomes translatable text
            // keyed by the rest of the string; every other argument is shown literally, so a plain
            // count such as 12 appears unchanged.
            Object[] args = notice.args().stream()
                    .map(arg -> arg.startsWith(VendingNotifier.TRANSLATABLE)
                            ? class_2561.method_43471(arg.substring(VendingNotifier.TRANSLATABLE.length()))
                            : class_2561.method_43470(arg))
                    .toArray();
            // Sale notices get one colour and every other kind gets red. The false flag puts them
            // in chat rather than the action bar, so they stay on screen to be read.
            player.method_7353(class_2561.method_43469(notice.key(), args).method_27692(
                    notice.kind() == TraderyPayloads.NotificationKind.SALE ? class_124.field_1065 : class_124.field_1061),
                    false);
        }
    }
}
