/*
 * Builds the ledger of shops a player owns from the VendorsData index and serves it to a paged
 * menu. list() walks the owner's index entries. Where the shop's chunk is loaded, it swaps in a
 * fresh snapshot and writes it back to the index. It then sorts with ORDER and caps the result at
 * MAX_ENTRIES. page() and row() turn slices of that list into ShopLedgerMenu rows, and open()
 * builds the list once and hands both the first page and the whole list to the menu. show() and
 * toggleVillagers() act on one chosen shop.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.menu.ShopLedgerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4208;
import net.minecraft.class_747;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public final class ShopLedger {
    /**
     * The cut happens after sorting, so rows with alerts and near shops survive it first.
     */
    public static final int MAX_ENTRIES = 512; // most listings the ledger returns
    /**
     * pages() and page() slice the sorted list by this size.
     */
    public static final int PAGE_SIZE = 64;    // one ledger screen

    private ShopLedger() {
    }

    /**
     * distanceSq is Double.MAX_VALUE for shops in another dimension, and live is true only when
     * the snapshot was read from the block entity during this list() call.
     */
    public record Listing(class_4208 pos, @Nullable ShopSnapshot snapshot, boolean live, double distanceSq) {
        /** 0 has alerts, 1 is fine, 2 cannot be read. */
        int group() {
            // Example: a snapshot with alerts 4 gives group 0 and sorts ahead of clean shops; a
            // missing snapshot gives 2 and sorts last.
            return snapshot == null ? 2 : snapshot.alerts() != 0 ? 0 : 1;
        }

        /** Null when no snapshot is known; the row then shows the position only. */
        public @Nullable ShopSnapshot snapshot() {
            return snapshot;
        }
    }

    /**
     * Success flag plus the message to show the player.
     */
    public record Outcome(boolean success, class_2561 message) {
        static Outcome fail(class_2561 message) {
            return new Outcome(false, message);
        }
    }

    /**
     * The name and coordinate tie-breaks make the order fixed when group and distance are equal,
     * as for several shops in other dimensions that all share Double.MAX_VALUE.
     */
    private static final Comparator<Listing> ORDER = Comparator
            .comparingInt(Listing::group)
            .thenComparingDouble(Listing::distanceSq)
            .thenComparing(l -> l.pos.method_19442().method_29177().toString())
            .thenComparingInt(l -> l.pos.method_19446().method_10263())
            .thenComparingInt(l -> l.pos.method_19446().method_10260())
            .thenComparingInt(l -> l.pos.method_19446().method_10264());

    public static void open(class_3222 player) {
        // Build every page from one index walk so page switching stays consistent.
        List<Listing> all = list(player);
        // The same first-page Data goes to the server menu and, through STREAM_CODEC, as the
        // opening payload, while the menu keeps the full list for later pages.
        ShopLedgerMenu.Data first = page(all, 0);
        Platform.get().openMenu(player, new class_747(
                (id, inv, ply) -> new ShopLedgerMenu(id, inv, first, all),
                Messages.tr("item.tradery.shop_ledger", "Shop Ledger")),
                ShopLedgerMenu.Data.STREAM_CODEC, first);
    }

    /** Every registered shop the player owns, sorted, with a live read where the shop is loaded. */
    public static List<Listing> list(class_3222 player) {
        MinecraftServer server = player.method_37908().method_8503();
        VendorsData index = VendorsData.get(server);
        List<Listing> out = new ArrayList<>();
        // One Listing per owned index entry, falling back to the stored snapshot, which may be
        // null.
        for (VendorsData.Entry entry : index.ownedBy(AccountId.player(player.method_5667()))) {
            class_4208 pos = entry.pos();
            ShopSnapshot snapshot = entry.snapshot();
            boolean live = false;
            // Prefer a live read when the shop's chunk is loaded.
            class_3218 level = server.method_3847(pos.method_19442());
            if (level != null && level.method_8477(pos.method_19446())) {
                // liveSnapshot gives null for block entities of any other type, so the stored
                // snapshot stays and live stays false.
                ShopSnapshot fresh = liveSnapshot(level.method_8321(pos.method_19446()));
                if (fresh != null) {
                    snapshot = fresh;
                    live = true;
                    index.updateSnapshot(level, pos.method_19446(), fresh); // refresh the stored snapshot
                }
            }
            // Squared distance to the block centre, only within the player's own dimension.
            double distance = pos.method_19442() == player.method_37908().method_27983()
                    ? player.method_5707(class_243.method_24953(pos.method_19446()))
                    : Double.MAX_VALUE;
            out.add(new Listing(pos, snapshot, live, distance));
        }
        out.sort(ORDER);
        // Example: 600 owned shops give the first 512 after sorting; the returned list is an
        // unmodifiable copy.
        return out.size() > MAX_ENTRIES ? List.copyOf(out.subList(0, MAX_ENTRIES)) : List.copyOf(out);
    }

    /**
     * A null block entity matches none of the instanceof checks and also yields null.
     */
    private static @Nullable ShopSnapshot liveSnapshot(@Nullable class_2586 be) {
        if (be instanceof VendingBlockEntity vendor) return ShopSnapshot.of(vendor);
        if (be instanceof MarketCounterBlockEntity counter) return ShopSnapshot.of(counter);
        if (be instanceof TradeCrateBlockEntity crate) return ShopSnapshot.of(crate);
        return null;
    }

    public static int pages(int total) {
        // Ceiling division with a floor of one page: 0 entries give 1, 64 give 1, 130 give
        // (130+63)/64 = 3.
        return Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    public static ShopLedgerMenu.Data page(List<Listing> all, int requested) {
        int pages = pages(all.size());
        // Clamps out-of-range requests: asking for page 5 of 3 gives page 2, and a negative
        // request gives 0.
        int page = Math.max(0, Math.min(requested, pages - 1));
        int from = page * PAGE_SIZE;
        List<ShopLedgerMenu.Row> rows = new ArrayList<>();
        // The last page may be short: with 130 entries, page 2 runs from 128 to 130 and holds 2
        // rows.
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) rows.add(row(all.get(i)));
        return new ShopLedgerMenu.Data(page, pages, all.size(), List.copyOf(rows));
    }

    /**
     * A listing with no snapshot becomes a KIND_UNKNOWN row with all flags false, no offers and a
     * revenue count of 0.
     */
    private static ShopLedgerMenu.Row row(Listing listing) {
        ShopSnapshot snapshot = listing.snapshot();
        if (snapshot == null) {
            return new ShopLedgerMenu.Row(listing.pos, ShopLedgerMenu.KIND_UNKNOWN, false, false, false, false, List.of(),
                    class_1799.field_8037, 0, 0);
        }
        List<ShopLedgerMenu.OfferView> offers = new ArrayList<>();
        boolean money = true;
        for (ShopSnapshot.Offer offer : snapshot.offers()) {
            // Money offers carry field_8037 as the price item, and item prices show at least one:
            // a priceCount of 0 becomes 1.
            class_1799 priceItem = offer.money()
                    ? class_1799.field_8037
                    : new class_1799(offer.priceItem(), Math.max(1, offer.priceCount()));
            money &= offer.money();
            offers.add(new ShopLedgerMenu.OfferView(new class_1799(offer.goods(), offer.perTrade()),
                    offer.price(), priceItem, offer.stock()));
        }
        boolean counter = snapshot.kind() == ShopSnapshot.Kind.COUNTER;
        boolean crate = snapshot.kind() == ShopSnapshot.Kind.CRATE;
        // Any kind other than COUNTER or CRATE maps to KIND_VENDING.
        int kind = counter ? ShopLedgerMenu.KIND_COUNTER : crate ? ShopLedgerMenu.KIND_CRATE : ShopLedgerMenu.KIND_VENDING;
        // No revenue item or nothing collected shows an empty stack.
        class_1799 revenue = snapshot.revenueItem() == class_1802.field_8162 || snapshot.revenue() <= 0
                ? class_1799.field_8037
                : new class_1799(snapshot.revenueItem());
        // Never for crates; for vendors only when every offer is priced in money.
        boolean villagersUsed = !crate && (counter || (money && !snapshot.offers().isEmpty()));
        return new ShopLedgerMenu.Row(listing.pos, kind, listing.live, snapshot.buyback(),
                snapshot.villagers(), villagersUsed, List.copyOf(offers),
                revenue, revenue.method_7960() ? 0 : snapshot.revenue(), snapshot.alerts());
    }

    /** Tells the client to mark the chosen shop with a beam. */
    public static void show(class_3222 player, class_4208 pos) {
        // Only sends the payload to that player; no ownership or loading check is made here.
        Platform.get().sendToPlayer(player, new TraderyPayloads.ShopBeamPayload(pos));
    }

    /**
     * Flips villager trading at a loaded shop the player owns.
     */
    public static Outcome toggleVillagers(class_3222 player, class_4208 pos) {
        // Works only on loaded shops that the caller owns, and reports the result through Outcome
        // rather than throwing.
        MinecraftServer server = player.method_37908().method_8503();
        class_3218 level = server.method_3847(pos.method_19442());
        class_2338 blockPos = pos.method_19446();
        if (level == null || !level.method_8477(blockPos)) {
            // Writes need the chunk; the ledger never loads chunks on its own.
            return Outcome.fail(Messages.tr("tradery.ledger.not_loaded",
                    "That shop isn't loaded: change it at the shop"));
        }
        class_2586 be = level.method_8321(blockPos);
        // Type and owner are tested together, so a vendor owned by someone else falls through to
        // the final failure.
        if (be instanceof VendingBlockEntity vendor && vendor.isOwner(player)) {
            VendingSettings settings = vendor.settings();
            // Checked before any change, so vendors priced in items are left untouched.
            if (settings.priceMode() != PriceMode.CURRENCY) {
                return Outcome.fail(Messages.tr("tradery.ledger.no_villagers",
                        "Villagers only trade for money"));
            }
            VendingSettings toggled = settings.withVillagers(!settings.villagers());
            vendor.setSettings(toggled);
            // Buyback shops use their own message keys.
            String key = toggled.isBuyback()
                    ? (toggled.villagers() ? "tradery.screen.villagers_sell_on" : "tradery.screen.villagers_sell_off")
                    : (toggled.villagers() ? "tradery.screen.villagers_on" : "tradery.screen.villagers_off");
            return new Outcome(true, class_2561.method_43471(key));
        }
        // Counters have no price-mode check and no buyback message keys.
        if (be instanceof MarketCounterBlockEntity counter && counter.isOwner(player)) {
            CounterSettings toggled = counter.settings().withVillagers(!counter.settings().villagers());
            counter.setSettings(toggled);
            return new Outcome(true, class_2561.method_43471(toggled.villagers()
                    ? "tradery.screen.villagers_on" : "tradery.screen.villagers_off"));
        }
        // Also reached for crates and other block entities, which this method never toggles.
        return Outcome.fail(Messages.tr("tradery.ledger.gone", "That shop isn't yours any more"));
    }
}
