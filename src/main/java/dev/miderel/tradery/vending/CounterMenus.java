package dev.miderel.tradery.vending;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.menu.CounterBuyerMenu;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_747;

/** Opens the two screens over a {@link MarketCounterBlockEntity}, and closes buyer screens when the offers change. */
public final class CounterMenus {
    private CounterMenus() {
    }

    /** Opens the buyer screen for a counter. */
    public static void openBuyer(final class_3222 player, final MarketCounterBlockEntity counter) {
        final CounterBuyerMenu.Data data = new CounterBuyerMenu.Data(
                counter.method_11016(), counter.settings(), TraderyPayloads.clip(counter.ownerName(), 64));
        Platform.get().openMenu(
                player,
                new class_747((id, inventory, opener) -> new CounterBuyerMenu(id, inventory, data, counter), title(counter)),
                CounterBuyerMenu.Data.STREAM_CODEC, data);
    }

    /** Opens the owner's offer editor. */
    public static void openOwner(final class_3222 player, final MarketCounterBlockEntity counter, final boolean adminMode) {
        final CounterOwnerMenu.Data data = new CounterOwnerMenu.Data(
                counter.method_11016(), counter.settings(), adminMode, VendingConfigurator.feeText());
        Platform.get().openMenu(
                player,
                new class_747((id, inventory, opener) -> new CounterOwnerMenu(id, inventory, data, counter), title(counter)),
                CounterOwnerMenu.Data.STREAM_CODEC, data);
    }

    private static class_2561 title(final MarketCounterBlockEntity counter) {
        // An empty owner name gets the generic title, not one reading "'s Market Counter".
        return counter.ownerName().isEmpty()
                ? Messages.tr("block.tradery.market_counter", "Market Counter")
                : Messages.tr("tradery.counter.title", "%s's Market Counter", counter.ownerName());
    }

    /**
     * Closes the buyer menu of every player in {@code level} who has the counter at {@code pos} open, so nothing
     * can be ordered off a stale list.
     */
    public static void closeBuyers(final class_3218 level, final class_2338 pos) {
        // The player list covers every dimension, so the level check below keeps counters at the
        // same position in other dimensions from matching.
        for (final class_3222 player : level.method_8503().method_3760().method_14571()) {
            if (player.method_37908() == level && player.field_7512 instanceof CounterBuyerMenu menu && menu.pos().equals(pos)) {
                // Closing goes through the player, so the usual close handling for the container
                // runs.
                player.method_7346();
            }
        }
    }
}
