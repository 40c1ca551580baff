package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Sends a vending machine's sale, supply and empty notices to its owner, or stores them while the owner is
 * offline. Notification arguments are plain strings; {@link #translatable} marks one the client translates.
 */
public final class VendingNotifier {
    /** Prefix of a notification argument that is a translation key. */
    public static final String TRANSLATABLE = "#";

    private VendingNotifier() {
    }

    /** A notification argument the client shows translated, such as an item name. */
    public static String translatable(String translationKey) {
        return TRANSLATABLE + translationKey;
    }

    static void sold(VendingBlockEntity vendor, class_3222 buyer, class_1799 goods, int count, long earned) {
        // The arguments are count, item, amount earned and buyer name, in this order.
        send(vendor, TraderyPayloads.NotificationKind.SALE, "tradery.notify.sale",
                List.of(String.valueOf(count), item(goods), plain(earned), buyer.method_7334().getName()),
                Kind.SALE, earned);
    }

    static void villagerBought(VendingBlockEntity vendor, String customer, class_1799 goods, int count, long earned) {
        send(vendor, TraderyPayloads.NotificationKind.SALE, "tradery.notify.villager_sale",
                List.of(customer, String.valueOf(count), item(goods), plain(earned)), Kind.VILLAGER, earned);
    }

    /** A villager sold goods into a buyback machine; {@code spent} is what the owner paid. */
    static void villagerSupplied(VendingBlockEntity vendor, String supplier, class_1799 goods, int count, long spent) {
        send(vendor, TraderyPayloads.NotificationKind.SALE, "tradery.notify.villager_supply",
                List.of(supplier, String.valueOf(count), item(goods), plain(spent)), Kind.SUPPLY, spent);
    }

    static void empty(VendingBlockEntity vendor, class_1799 goods) {
        // The position is a single argument written as "x y z".
        send(vendor, TraderyPayloads.NotificationKind.EMPTY, "tradery.notify.empty",
                List.of(vendor.method_11016().method_10263() + " " + vendor.method_11016().method_10264() + " "
                        + vendor.method_11016().method_10260(), item(goods)), Kind.NOTICE, 0L);
    }

    /**
     * Decides how a notice is stored while the owner is offline.
     */
    private enum Kind { SALE, VILLAGER, SUPPLY, NOTICE }

    private static String item(class_1799 goods) {
        // The item's base translation key, so a renamed stack shows its plain item name.
        return translatable(goods.method_7909().method_7876());
    }

    private static String plain(long amount) {
        // A negative amount shows as 0.
        return EconomyService.INSTANCE.defaultCurrency().formatPlain(Math.max(0L, amount));
    }

    private static void send(VendingBlockEntity vendor, TraderyPayloads.NotificationKind kind, String key,
                             List<String> args, Kind tally, long amount) {
        // Only player owners are told anything; unowned machines and other account kinds send
        // nothing.
        if (!(vendor.owner() instanceof AccountId.Player owner) || !(vendor.method_10997() instanceof class_3218 level)) {
            return;
        }
        MinecraftServer server = level.method_8503();
        class_3222 online = server.method_3760().method_14602(owner.uuid());
        // An online owner gets the notice at once, and nothing is stored.
        if (online != null) {
            Platform.get().sendToPlayer(online, new TraderyPayloads.NotificationPayload(kind, key, args));
            return;
        }
        NotificationsData.Line line = new NotificationsData.Line(kind, key, args);
        // Supplies are stored with their spending, apart from sales; empty notices carry an amount
        // of 0.
        if (tally == Kind.SUPPLY) {
            NotificationsData.get(server).addSupply(owner.uuid(), line, amount);
        } else {
            NotificationsData.get(server).add(owner.uuid(), line, tally != Kind.NOTICE, amount, tally == Kind.VILLAGER);
        }
    }
}
