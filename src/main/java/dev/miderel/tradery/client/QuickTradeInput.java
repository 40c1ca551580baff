package dev.miderel.tradery.client;

import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingProtection;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3965;

/**
 * Trading with a vending block without its screen, as its key hint says: a left click, or a use
 * while sneaking, makes one trade. Owners keep their normal clicks.
 */
public final class QuickTradeInput {
    /** Game time of the last attack call: the attack hook runs every tick the key is held. */
    private static long lastAttack = Long.MIN_VALUE / 2;

    private QuickTradeInput() {
    }

    /** True cancels the attack: a customer's left click never mines the shop. */
    public static boolean onAttack(class_310 client) {
        if (client.field_1687 == null || !(client.field_1765 instanceof class_3965 hit)
                || hit.method_17783() != class_239.class_240.field_1332
                || !tradable(client, hit.method_17777())) {
            return false;
        }
        // Counts as held when the last call was this tick or the previous one; now >= lastAttack
        // rejects a clock that went back, as on a new world. The start value Long.MIN_VALUE / 2
        // keeps now - lastAttack from overflowing on the first call.
        long now = client.field_1687.method_8510();
        // A held key trades once, on the press.
        boolean held = now - lastAttack <= 1 && now >= lastAttack;
        // Updated on every call, so a key held for many ticks sends only one trade until it is let
        // go for over a tick.
        lastAttack = now;
        if (!held) {
            Platform.get().sendToServer(new TraderyPayloads.QuickTradePayload(hit.method_17777().method_10062()));
        }
        // True even while held, so holding the key never starts mining the shop.
        return true;
    }

    /** True claims the use; a plain use still opens the shop's screen. */
    public static boolean onUse(class_310 client, class_2338 pos) {
        // Only while sneaking; a plain use returns false and opens the screen as usual.
        if (client.field_1724 == null || !client.field_1724.method_5715() || !tradable(client, pos)) {
            return false;
        }
        Platform.get().sendToServer(new TraderyPayloads.QuickTradePayload(pos.method_10062()));
        return true;
    }

    /** Someone else's set-up vending block, on a server that takes quick trades; a vendor key breaks it instead. */
    private static boolean tradable(class_310 client, class_2338 pos) {
        // canSendToServer is checked last: on a server without the payload, clicks behave as
        // normal.
        return client.field_1724 != null && client.field_1687 != null && !VendingProtection.holdsKey(client.field_1724)
                && client.field_1687.method_8321(pos) instanceof VendingBlockEntity vendor
                && vendor.settings().isConfigured()
                && !vendor.isOwnedBy(client.field_1724.method_5667())
                && Platform.get().canSendToServer(TraderyPayloads.QuickTradePayload.TYPE);
    }
}
