/*
 * Sets up the client side at Fabric client initialization, after TraderyClient.init has run. It
 * pairs each mod menu type with its screen, attaches renderers to three block entity types,
 * assigns render layers to the vending, display and ore blocks, and registers the key mappings.
 * Clientbound packets are decoded in their receiver and handled on the client thread. Tick and
 * disconnect events forward to TraderyClient, while attack and block-use events go to
 * QuickTradeInput for quick trading.
 */
package dev.miderel.tradery.fabric.client;

import dev.miderel.tradery.client.QuickTradeInput;
import dev.miderel.tradery.client.TraderyClient;
import dev.miderel.tradery.client.TraderyKeyMappings;
import dev.miderel.tradery.client.render.CounterRenderer;
import dev.miderel.tradery.client.render.DisplayRenderer;
import dev.miderel.tradery.client.render.VendingRenderer;
import dev.miderel.tradery.client.screen.CounterBuyerScreen;
import dev.miderel.tradery.client.screen.CounterOwnerScreen;
import dev.miderel.tradery.client.screen.DisplayScreen;
import dev.miderel.tradery.client.screen.ShopLedgerScreen;
import dev.miderel.tradery.client.screen.TradeCrateScreen;
import dev.miderel.tradery.client.screen.VendingBuyerScreen;
import dev.miderel.tradery.client.screen.VendingOwnerScreen;
import dev.miderel.tradery.client.screen.VillageBoardScreen;
import dev.miderel.tradery.client.screen.VillagerTradeScreen;
import dev.miderel.tradery.network.TraderyPacket;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.ore.CoinTier;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.registry.TraderyItems;
import dev.miderel.tradery.registry.TraderyMenus;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1921;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3929;
import net.minecraft.class_5616;

public final class TraderyFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // TraderyClient.init runs before any screen, renderer or receiver is registered here.
        TraderyClient.init();

        // Each of the nine TraderyMenus types gets a factory that builds its screen from the menu,
        // the player inventory and the title.
        class_3929.method_17542(TraderyMenus.VENDING_BUYER.get(), (menu, inventory, title) -> new VendingBuyerScreen(menu, inventory, title));
        class_3929.method_17542(TraderyMenus.VENDING_OWNER.get(), (menu, inventory, title) -> new VendingOwnerScreen(menu, inventory, title));
        class_3929.method_17542(TraderyMenus.DISPLAY.get(), (menu, inventory, title) -> new DisplayScreen(menu, inventory, title));
        class_3929.method_17542(TraderyMenus.VILLAGER_TRADE.get(), (menu, inventory, title) -> new VillagerTradeScreen(menu, inventory, title));
        class_3929.method_17542(TraderyMenus.VILLAGE_BOARD.get(), (menu, inventory, title) -> new VillageBoardScreen(menu, inventory, title));
        class_3929.method_17542(TraderyMenus.COUNTER_OWNER.get(), (menu, inventory, title) -> new CounterOwnerScreen(menu, inventory, title));
        class_3929.method_17542(TraderyMenus.COUNTER_BUYER.get(), (menu, inventory, title) -> new CounterBuyerScreen(menu, inventory, title));
        class_3929.method_17542(TraderyMenus.SHOP_LEDGER.get(), (menu, inventory, title) -> new ShopLedgerScreen(menu, inventory, title));
        class_3929.method_17542(TraderyMenus.TRADE_CRATE.get(), (menu, inventory, title) -> new TradeCrateScreen(menu, inventory, title));
        // Renderers for the vending and display block entities are created through constructor
        // references from the context Fabric passes in.
        class_5616.method_32144(TraderyBlocks.VENDING_BLOCK_ENTITY.get(), VendingRenderer::new);
        class_5616.method_32144(TraderyBlocks.DISPLAY_BLOCK_ENTITY.get(), DisplayRenderer::new);
        // Without a cutout layer the ore's transparent pixels render opaque.
        registerRenderLayers();
        // The market counter block entity gets its renderer in the same way as the other two.
        class_5616.method_32144(TraderyBlocks.MARKET_COUNTER_BLOCK_ENTITY.get(), CounterRenderer::new);

        // The generic helper captures each entry's wildcard as T, just as on the server side.
        for (TraderyPayloads.Entry<?> entry : TraderyPayloads.CLIENTBOUND) {
            registerReceiver(entry);
        }

        // Every mapping in TraderyKeyMappings.ALL is registered with Fabric's key binding helper.
        for (class_304 key : TraderyKeyMappings.ALL) {
            KeyBindingHelper.registerKeyBinding(key);
        }
        // TraderyClient.onTick runs at the end of each client tick, and onDisconnect takes no
        // arguments from the handler or the client.
        ClientTickEvents.END_CLIENT_TICK.register(TraderyClient::onTick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> TraderyClient.onDisconnect());

        // Quick-trade use only acts client-side and for the main hand.
        ClientPreAttackCallback.EVENT.register((client, player, clickCount) -> QuickTradeInput.onAttack(client));
        // The && chain short-circuits, so QuickTradeInput.onUse is called only when the first two
        // checks pass; it receives the client instance and the hit's method_17777 value. The
        // listener returns field_5814 only when onUse also returns true. An off-hand use, for
        // example, yields field_5811 without onUse ever being called.
        UseBlockCallback.EVENT.register((player, level, hand, hit) ->
                level.method_8608() && hand == class_1268.field_5808
                        && QuickTradeInput.onUse(class_310.method_1551(), hit.method_17777())
                ? class_1269.field_5814 : class_1269.field_5811);
    }

    /**
     * Sets two layers: method_23583 for the vending and display blocks, and method_23579 for both
     * ore blocks of every coin tier.
     */
    private static void registerRenderLayers() {
        BlockRenderLayerMap.INSTANCE.putBlocks(class_1921.method_23583(),
                TraderyBlocks.VENDING_BLOCK.get(), TraderyBlocks.DISPLAY_BLOCK.get());
        // Each CoinTier adds two blocks, from TraderyItems.ore with false and with true, so n
        // tiers add 2n ore blocks.
        for (CoinTier tier : CoinTier.values()) {
            BlockRenderLayerMap.INSTANCE.putBlocks(class_1921.method_23579(),
                    TraderyItems.ore(tier, false), TraderyItems.ore(tier, true));
        }
    }

    /**
     * Mirrors the server-side helper: it reads the packet from the buffer inside the receiver,
     * then queues TraderyClient.handle on the client thread through client.execute, passing only
     * the decoded packet.
     */
    private static <T extends TraderyPacket> void registerReceiver(TraderyPayloads.Entry<T> entry) {
        ClientPlayNetworking.registerGlobalReceiver(entry.id(), (client, handler, buf, sender) -> {
            T packet = entry.reader().apply(buf);
            client.execute(() -> TraderyClient.handle(packet));
        });
    }
}
