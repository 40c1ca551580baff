/*
 * Server side of the owner menu's save. save checks the menu and machine, rate-limits the player,
 * clamps the price and rejects untradeable goods or price items. A configured offer then goes to
 * VendingConfiguredEvent, which may cancel or reprice it. After that the draft is stored and the
 * result is sent to the player's screen, and sameOffer decides whether open buyer screens must
 * close.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.event.VendingConfiguredEvent;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.VendingOwnerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.Set;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** Validates and saves the settings edited in a vending machine's owner menu, and says what may be traded. */
public final class VendingConfigurator {
    /** Items no shop may trade: those a survival player cannot get. */
    private static final Set<String> UNTRADEABLE = Set.of(
            "minecraft:bedrock", "minecraft:barrier", "minecraft:light", "minecraft:structure_void",
            "minecraft:structure_block", "minecraft:jigsaw", "minecraft:command_block",
            "minecraft:chain_command_block", "minecraft:repeating_command_block",
            "minecraft:command_block_minecart", "minecraft:debug_stick");

    private VendingConfigurator() {
    }

    public static boolean isTradeable(class_1799 stack) {
        // Compares the item's registry id, so count and data don't matter; an empty stack is never
        // tradeable.
        return !stack.method_7960()
                && !UNTRADEABLE.contains(class_7923.field_41178.method_10221(stack.method_7909()).toString());
    }

    /** The server fee as the owner screens show it, e.g. "2" or "2.5". */
    public static String feeText() {
        // Example: a fee of 2.50 shows as "2.5" and 20.0 as "20"; toPlainString avoids "2E+1".
        return TraderyConfig.server().vending().feePercent().stripTrailingZeros().toPlainString();
    }

    /** Applies the menu's draft with {@code price} (clamped to the balance cap) to its machine. */
    public static void save(class_3222 player, VendingOwnerMenu menu, long price) {
        VendingBlockEntity vendor = menu.vendor();
        // Quietly ignores a gone machine, a player who may no longer use the menu, or a machine
        // outside a server level.
        if (vendor == null || !menu.method_7597(player) || !(vendor.method_10997() instanceof class_3218 level)) {
            return;
        }
        if (!VendingTrades.allow(player)) {
            reply(player, menu, false, Messages.tr("tradery.vending.too_fast", "Slow down"));
            return;
        }
        // A maxBalance of zero or less means no cap. Example: cap 1000 and price 5000 give 1000;
        // cap 0 and price 5000 give 5000; price -3 gives 0.
        long cap = Math.max(0L, EconomyService.INSTANCE.maxBalance());
        VendingSettings draft = menu.draft(Math.max(0L, cap > 0L ? Math.min(price, cap) : price));
        // The price item is checked only in item mode; in currency mode an empty stack takes its
        // place and is skipped.
        for (class_1799 stack : new class_1799[] {draft.goods(), draft.priceMode() == PriceMode.ITEM ? draft.priceItem() : class_1799.field_8037}) {
            if (!stack.method_7960() && !isTradeable(stack)) {
                reply(player, menu, false, Messages.tr("tradery.vending.blacklisted", "%s can't be traded here", stack.method_7964()));
                return;
            }
        }
        // Unconfigured drafts skip the event, so clearing a machine's offer is never vetoed.
        if (draft.isConfigured()) {
            VendingConfiguredEvent event = VendingConfiguredEvent.EVENT.post(new VendingConfiguredEvent(player, level,
                    vendor.method_11016(), draft.goods(), draft.priceMode(), draft.priceItem(), draft.price(), draft.buyback()));
            if (event.isCancelled()) {
                reply(player, menu, false, event.cancelMessage() != null ? event.cancelMessage()
                        : Messages.tr("tradery.vending.config_denied", "These settings aren't allowed here"));
                return;
            }
            // A listener may change the price; it is floored at zero again but not capped again.
            draft = draft.withPrice(Math.max(0L, event.price()));
        }
        // only the villagers flag or the look changed: buyers may keep trading
        boolean offerChanged = !sameOffer(draft, vendor.settings());
        // Compared before setSettings, which would otherwise make both sides equal.
        vendor.setSettings(draft);
        if (offerChanged) {
            VendingMenus.closeBuyers(level, vendor.method_11016());
        }
        reply(player, menu, true, Messages.tr("tradery.vending.saved", "Saved"));
    }

    /** Same goods, price, price item and direction. */
    public static boolean sameOffer(VendingSettings a, VendingSettings b) {
        // Stack equality includes the count, so a changed lot size or item price counts as a new
        // offer; animation and villagers are left out.
        return class_1799.method_7973(a.goods(), b.goods()) && a.priceMode() == b.priceMode() && a.price() == b.price()
                && class_1799.method_7973(a.priceItem(), b.priceItem()) && a.buyback() == b.buyback();
    }

    private static void reply(class_3222 player, VendingOwnerMenu menu, boolean success, class_2561 message) {
        // Keyed by the menu's sync id so the client applies the result to that screen.
        Platform.get().sendToPlayer(player, new TraderyPayloads.VendingResultPayload(menu.field_7763, success, message));
    }
}
