package dev.miderel.tradery.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.client.render.VendingRenderer;
import dev.miderel.tradery.client.screen.VendingBuyerScreen;
import dev.miderel.tradery.client.screen.VendingOwnerScreen;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingMenus;
import dev.miderel.tradery.vending.VendingSettings;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_3929;
import net.minecraft.class_4185;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5614;
import net.minecraft.class_634;
import net.minecraft.class_636;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_811;
import net.minecraft.class_918;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 9: the client as the game runs it, joined to the mod's server in the same JVM. */
class ClientJobsTest {
    private static final class_2338 AT = new class_2338(1, 0, 1);
    private static class_3222 player;
    private static class_310 mc;
    private static VendingBlockEntity vendor;

    @BeforeAll
    static void join(@TempDir Path dir) {
        Main host = Main.start(dir, true);
        player = host.join("Alex");
        mc = class_310.method_1551();
        mc.field_1687 = new class_638(class_1937.field_25179);
        mc.field_1724 = new class_746(mc, mc.field_1687, player.method_7334());
        mc.field_1761 = new class_636(mc, player);
        ClientPlayNetworking.connect(mc, new class_634(), player);
        player.method_51469().method_8652(AT, TraderyBlocks.VENDING_BLOCK.get().method_9564(), 3);
        vendor = (VendingBlockEntity) player.method_51469().method_8321(AT);
        vendor.setOwner(AccountId.player(UUID.randomUUID()), "Bob");
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8229, 2), PriceMode.CURRENCY, 0L,
                class_1799.field_8037, false, DisplayAnimation.STATIC));
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, 64));
    }

    @Test
    void everyMenuHasItsScreenAndAServerMenuOpensIt() {
        for (Supplier<?> type : List.of(TraderyMenus.VENDING_BUYER, TraderyMenus.VENDING_OWNER, TraderyMenus.DISPLAY,
                TraderyMenus.VILLAGER_TRADE, TraderyMenus.VILLAGE_BOARD, TraderyMenus.COUNTER_OWNER,
                TraderyMenus.COUNTER_BUYER, TraderyMenus.SHOP_LEDGER, TraderyMenus.TRADE_CRATE)) {
            assertNotNull(class_3929.method_17541((net.minecraft.class_3917<?>) type.get()));
        }
        VendingMenus.openBuyer(player, vendor);
        VendingBuyerScreen screen = assertInstanceOf(VendingBuyerScreen.class, mc.field_1755);
        assertEquals(player.field_7512.field_7763, mc.field_1724.field_7512.field_7763);
        assertEquals(3, screen.method_25396().size());
        VendingMenus.openOwner(player, vendor, true);
        assertInstanceOf(VendingOwnerScreen.class, mc.field_1755);
    }

    @Test
    void buyButtonSendsTheClickAndTheResultComesBack() {
        VendingMenus.openBuyer(player, vendor);
        int before = bread();
        ((class_4185) mc.field_1755.method_25396().get(0)).method_25306();
        assertEquals(before + 2, bread());
        assertTrue(ServerPlayNetworking.sent(player).stream()
                .anyMatch(sent -> sent.id().equals(TraderyPayloads.VendingResultPayload.TYPE)));
    }

    private static int bread() {
        return player.method_31548().field_7547.stream().filter(stack -> stack.method_31574(class_1802.field_8229))
                .mapToInt(class_1799::method_7947).sum();
    }

    @Test
    void anUnparsablePriceIsNotSaved() {
        VendingMenus.openOwner(player, vendor, true);
        VendingOwnerScreen screen = (VendingOwnerScreen) mc.field_1755;
        for (Object child : screen.method_25396()) {
            if (child instanceof class_342 box) {
                box.method_1852("1.2.3");
            }
        }
        List<?> children = screen.method_25396();
        ((class_4185) children.get(children.size() - 1)).method_25306();
        assertEquals(0L, vendor.settings().price());
    }

    @Test
    void serverPacketsReachTheClient() {
        mc.field_1724.method_3137();
        TraderyClient.handle(new TraderyPayloads.BalancePayload("¤", 2, 150));
        assertEquals("1.50 ¤", ClientEconomy.currency().money(ClientEconomy.balance()).getString());
        // A result with no screen of its menu (a quick trade) lands on the action bar; notices in chat.
        TraderyClient.handle(new TraderyPayloads.VendingResultPayload(0, true, class_2561.method_43470("Bought")));
        TraderyClient.handle(new TraderyPayloads.NotificationPayload(TraderyPayloads.NotificationKind.SALE,
                "tradery.notify.sale", List.of("2", "#item.minecraft.bread")));
        assertEquals(2, mc.field_1724.messages.size());
        TraderyClient.onDisconnect();
        assertEquals(null, ClientEconomy.currency());
    }

    @Test
    void theHudKeyFlipsTheHints() {
        boolean on = LookHints.enabled();
        TraderyKeyMappings.TOGGLE_HUD.method_1422(net.minecraft.class_3675.class_307.field_1668.method_1447(72));
        net.minecraft.class_304.method_1420(net.minecraft.class_3675.class_307.field_1668.method_1447(72));
        TraderyClient.onTick(mc);
        assertFalse(LookHints.enabled() == on);
    }

    @Test
    void theVendingRendererDrawsTheGoodsUnlessHidden() {
        List<class_1799> drawn = new ArrayList<>();
        class_918 items = new class_918() {
            @Override
            public void method_23179(class_1799 stack, class_811 mode, boolean left, class_4587 matrices,
                    class_4597 buffers, int light, int overlay, class_1087 model) {
                drawn.add(stack);
            }
        };
        VendingRenderer renderer = new VendingRenderer(new class_5614.class_5615(items));
        renderer.method_3569(vendor, 0, new class_4587(), null, 0, 0);
        assertEquals(class_1802.field_8229, drawn.get(0).method_7909());
        VendingSettings shown = vendor.settings();
        vendor.setSettings(shown.withAnimation(DisplayAnimation.NONE));
        renderer.method_3569(vendor, 0, new class_4587(), null, 0, 0);
        vendor.setSettings(shown);
        assertEquals(1, drawn.size());
    }
}
