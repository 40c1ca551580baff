/*
 * Builds each screen's server menu, along with data the client receives through the menu's
 * STREAM_CODEC, for the buyer, owner and display screens via Platform.openMenu. The closing
 * helpers scan the online players in one level and close those whose open VendingMenu points at a
 * given position, filtered by a predicate.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.menu.DisplayMenu;
import dev.miderel.tradery.menu.VendingBuyerMenu;
import dev.miderel.tradery.menu.VendingMenu;
import dev.miderel.tradery.menu.VendingOwnerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.function.Predicate;

import net.minecraft.class_1703;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_747;

/** Opens the vending machine and display screens, and closes the screens of a shop that changed or went. */
public final class VendingMenus {
    private VendingMenus() {
    }

    public static void openBuyer(class_3222 player, VendingBlockEntity vendor) {
        // The settings are captured when the screen opens, which is why closeBuyers must run when
        // the offer changes; the owner name is clipped to 64 for the payload.
        VendingBuyerMenu.Data data = new VendingBuyerMenu.Data(vendor.method_11016(), vendor.settings(),
                TraderyPayloads.clip(vendor.ownerName(), 64));
        Platform.get().openMenu(player,
                new class_747((id, inventory, opener) -> new VendingBuyerMenu(id, inventory, data, vendor), title(vendor)),
                VendingBuyerMenu.Data.STREAM_CODEC, data);
    }

    public static void openOwner(class_3222 player, VendingBlockEntity vendor, boolean adminMode) {
        // adminMode is true only on the vendor-key path, and the fee text is computed once per
        // opening.
        VendingOwnerMenu.Data data = new VendingOwnerMenu.Data(vendor.method_11016(), vendor.settings(), adminMode,
                VendingConfigurator.feeText());
        Platform.get().openMenu(player,
                new class_747((id, inventory, opener) -> new VendingOwnerMenu(id, inventory, data, vendor), title(vendor)),
                VendingOwnerMenu.Data.STREAM_CODEC, data);
    }

    public static void openDisplay(class_3222 player, DisplayBlockEntity display) {
        DisplayMenu.Data data = new DisplayMenu.Data(display.method_11016(), display.shown(), display.animation());
        Platform.get().openMenu(player,
                new class_747((id, inventory, opener) -> new DisplayMenu(id, inventory, data, display),
                        Messages.tr("block.tradery.display_block", "Display")),
                DisplayMenu.Data.STREAM_CODEC, data);
    }

    private static class_2561 title(VendingBlockEntity vendor) {
        // Without an owner name the title is the plain block name.
        return vendor.ownerName().isEmpty()
                ? Messages.tr("block.tradery.vending_block", "Vending Machine")
                : Messages.tr("tradery.vending.title", "%s's Vending Machine", vendor.ownerName());
    }

    /** Closes every screen bound to the shop at {@code pos} in {@code level}, as when the shop is removed. */
    public static void closeAllFor(class_3218 level, class_2338 pos) {
        close(level, pos, menu -> true);
    }

    /** Closes the buyer screens of a machine whose offer changed, so nothing is bought on old terms. */
    static void closeBuyers(class_3218 level, class_2338 pos) {
        close(level, pos, menu -> menu instanceof VendingBuyerMenu);
    }

    private static void close(class_3218 level, class_2338 pos, Predicate<class_1703> which) {
        // Walks every online player and filters by level, because a position alone would match the
        // same coordinates in any dimension.
        for (class_3222 player : level.method_8503().method_3760().method_14571()) {
            if (player.method_37908() == level && player.field_7512 instanceof VendingMenu menu
                    && menu.pos().equals(pos) && which.test(player.field_7512)) {
                // Closing on the server also closes the client's screen.
                player.method_7346();
            }
        }
    }
}
