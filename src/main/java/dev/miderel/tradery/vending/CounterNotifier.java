/*
 * Turns counter events into notices for the counter's owner, each method choosing a
 * NotificationKind, a translation key and a fixed argument order. All of them go through send. An
 * online owner gets a NotificationPayload at once, while an offline owner gets the line stored in
 * NotificationsData along with the sale flag, the earnings and the villager flag. Counters not
 * owned by a player account, or not in a server level, send nothing.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Sends a counter's sale and empty-offer notices to its owner, or stores them while the owner is offline. */
final class CounterNotifier {
    private CounterNotifier() {
    }

    /**
     * Arguments are count, item name, formatted earnings and the buyer's profile name; it counts
     * as a sale but not as a villager sale.
     */
    static void sold(final MarketCounterBlockEntity counter, final class_3222 buyer, final class_1799 goods,
                     final int count, final long earned) {
        send(counter, TraderyPayloads.NotificationKind.SALE, "tradery.notify.sale",
                List.of(String.valueOf(count), VendingNotifier.translatable(goods.method_7909().method_7876()),
                        plain(earned), buyer.method_7334().getName()), true, earned, false);
    }

    /** A villager bought from the counter. */
    static void villagerBought(final MarketCounterBlockEntity counter, final String customer, final class_1799 goods,
                               final int count, final long earned) {
        // Unlike sold, the customer name comes first in the argument list, and the villager flag
        // is set.
        send(counter, TraderyPayloads.NotificationKind.SALE, "tradery.notify.villager_sale",
                List.of(customer, String.valueOf(count), VendingNotifier.translatable(goods.method_7909().method_7876()),
                        plain(earned)), true, earned, true);
    }

    /** An offer of the counter has run out of stock. */
    static void offerEmpty(final MarketCounterBlockEntity counter, final class_1799 goods) {
        // Passes sale false and earned 0, so a stored empty-stock notice adds nothing to the
        // owner's earnings.
        send(counter, TraderyPayloads.NotificationKind.EMPTY, "tradery.notify.counter_empty",
                List.of(where(counter.method_11016()), VendingNotifier.translatable(goods.method_7909().method_7876())),
                false, 0L, false);
    }

    private static String plain(final long amount) {
        // Negative amounts are shown as zero, so an amount of -5 formats the same as 0.
        return EconomyService.INSTANCE.defaultCurrency().formatPlain(Math.max(0L, amount));
    }

    private static String where(final class_2338 pos) {
        // Coordinates are joined with spaces; a counter at x 10, y 64, z -3 gives "10 64 -3".
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }

    private static void send(final MarketCounterBlockEntity counter, final TraderyPayloads.NotificationKind kind,
                             final String key, final List<String> args, final boolean sale, final long earned,
                             final boolean villager) {
        if (!(counter.owner() instanceof AccountId.Player owner) || !(counter.method_10997() instanceof class_3218 level)) {
            return;
        }
        final MinecraftServer server = level.method_8503();
        // A null result means the owner is not online on this server, which sends the notice to
        // storage instead.
        final class_3222 online = server.method_3760().method_14602(owner.uuid());
        if (online != null) {
            Platform.get().sendToPlayer(online, new TraderyPayloads.NotificationPayload(kind, key, args));
        } else {
            // Earnings are clamped again here so a stored total never receives a negative amount.
            NotificationsData.get(server).add(owner.uuid(), new NotificationsData.Line(kind, key, args), sale, Math.max(0L, earned), villager);
        }
    }
}
