/*
 * Server-side pages through a player's shop listings and reacts to menu button clicks. The full
 * listing list lives only in the server instance, while the current page is held in Data. A button
 * id carries both an action and a row or page index. A click is first checked against the current
 * page and the rate limit, and then it pages, shows a shop or toggles villager use. Changed pages
 * go back to the client as a sync payload, and results go back as a message payload. The client
 * instance starts with an empty list and takes page data through update.
 */
package dev.miderel.tradery.menu;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.ShopLedger;
import dev.miderel.tradery.vending.VendingTrades;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_4208;

/**
 * Paged list of a player's shops. Buttons page through the list, show a shop
 * or toggle villager use for it.
 */
public class ShopLedgerMenu extends class_1703 {

    // Button actions
    public static final int PAGE = 0;
    public static final int SHOW = 1;
    public static final int VILLAGERS = 2;

    /**
     * The index part must stay below 1000, or it would be read as the next action.
     */
    private static final int STRIDE = 1000;

    public static final int KIND_UNKNOWN = 0;
    public static final int KIND_VENDING = 1;
    public static final int KIND_COUNTER = 2;
    public static final int KIND_CRATE = 3;

    /**
     * For example, buttonId(VILLAGERS, 5) = 2005, which the click handler splits back into action
     * 2 and index 5.
     */
    public static int buttonId(int action, int index) {
        return action * STRIDE + index;
    }

    /**
     * All listings of the player; only filled on the server side.
     */
    private final List<ShopLedger.Listing> all;

    /**
     * Not final: it is replaced on the server after paging or a toggle, and on the client through
     * update.
     */
    private Data data;

    public ShopLedgerMenu(int containerId, class_1661 inventory, Data data) {
        this(containerId, inventory, data, java.util.List.of());
    }

    public ShopLedgerMenu(int containerId, class_1661 inventory, Data data,
                          List<ShopLedger.Listing> all) {
        super(TraderyMenus.SHOP_LEDGER.get(), containerId);
        // Held as a private mutable copy, since a villager toggle clears and refills it; the empty
        // List.of() passed by the client constructor could not be cleared.
        this.all = new ArrayList<>(all);
        this.data = data;
    }

    public Data data() {
        return data;
    }

    public void update(Data data) {
        this.data = data;
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        // This menu has no item slots, so a quick move has nothing to transfer.
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return player.method_5805();
    }

    @Override
    public boolean method_7604(class_1657 player, int buttonId) {
        // Clicks are only handled on the server; on the client this returns false.
        if (!(player instanceof class_3222 serverPlayer)) return false;
        // Negative ids are rejected because -1 would give action 0 (-1 / 1000) and index -1 (-1 %
        // 1000).
        if (buttonId < 0 || !method_7597(player)) return false;

        int action = buttonId / STRIDE;
        int index = buttonId % STRIDE;
        boolean known = switch (action) {
            case PAGE -> index < data.pages();
            // A row index counts only if the current page shows that row and its absolute offset
            // page * PAGE_SIZE + index still lies inside the full list, which guards the later
            // all.get calls.
            case SHOW, VILLAGERS -> index < data.rows().size()
                    && data.page() * ShopLedger.PAGE_SIZE + index < all.size();
            default -> false;
        };
        if (!known) return false;

        // A rate-limited click still returns true, so it counts as handled and the player gets a
        // warning instead of an action.
        if (!VendingTrades.allow(serverPlayer)) {
            reply(serverPlayer, false, Messages.tr("tradery.vending.too_fast", "Slow down"));
            return true;
        }

        switch (action) {
            case PAGE -> {
                data = ShopLedger.page(all, index);
                sync(serverPlayer);
            }
            case SHOW -> ShopLedger.show(serverPlayer,
                    all.get(data.page() * ShopLedger.PAGE_SIZE + index).pos());
            // Only VILLAGERS reaches this branch, because unknown actions were already rejected
            // above.
            default -> {
                ShopLedger.Listing listing =
                        all.get(data.page() * ShopLedger.PAGE_SIZE + index);
                ShopLedger.Outcome outcome = ShopLedger.toggleVillagers(serverPlayer, listing.pos());
                if (outcome.success()) {
                    // Reload the listings so the page shows the new state
                    all.clear();
                    all.addAll(ShopLedger.list(serverPlayer));
                    // The player stays on the current page unless the reloaded list now has fewer
                    // pages, in which case the last page is used.
                    data = ShopLedger.page(all,
                            Math.min(data.page(), ShopLedger.pages(all.size()) - 1));
                    sync(serverPlayer);
                }
                // The outcome message is sent whether the toggle succeeded or failed; the page is
                // only synced on success.
                reply(serverPlayer, outcome.success(), outcome.message());
            }
        }
        return true;
    }

    private void sync(class_3222 player) {
        Platform.get().sendToPlayer(player,
                new TraderyPayloads.ShopLedgerSyncPayload(field_7763, data));
    }

    private void reply(class_3222 player, boolean success, class_2561 message) {
        Platform.get().sendToPlayer(player,
                new TraderyPayloads.VendingResultPayload(field_7763, success, message));
    }

    public record OfferView(class_1799 goods, long price, class_1799 priceItem, int stock) {
        /**
         * The field order here fixes the wire order of an offer: goods, price, price item, then
         * stock.
         */
        static final StreamCodec<class_2540, OfferView> STREAM_CODEC = StreamCodec.composite(
                TraderyStreamCodecs.ITEM_STACK, OfferView::goods,
                ByteBufCodecs.VAR_LONG, OfferView::price,
                TraderyStreamCodecs.ITEM_STACK, OfferView::priceItem,
                ByteBufCodecs.VAR_INT, OfferView::stock,
                OfferView::new);
    }

    /**
     * kind is one of the KIND_ constants, and alerts is a bit set tested through has.
     */
    public record Row(class_4208 pos, int kind, boolean live, boolean buyback, boolean villagersFlag, boolean villagersUsed, List<OfferView> offers,
                      class_1799 revenue, int revenueCount, int alerts) {

        public boolean has(int alert) {
            return (alerts & alert) != 0;
        }

        /**
         * The encoder and decoder must keep the same field order, since the fields are written
         * without tags.
         */
        static final StreamCodec<class_2540, Row> STREAM_CODEC = StreamCodec.of(
                (buf, row) -> {
                    TraderyStreamCodecs.GLOBAL_POS.encode(buf, row.pos);
                    buf.method_10804(row.kind);
                    buf.writeBoolean(row.live);
                    buf.writeBoolean(row.buyback);
                    buf.writeBoolean(row.villagersFlag);
                    buf.writeBoolean(row.villagersUsed);
                    // Writing and reading both cap the offer list at CounterSettings.MAX_OFFERS
                    // entries.
                    OfferView.STREAM_CODEC.apply(ByteBufCodecs.list(CounterSettings.MAX_OFFERS))
                            .encode(buf, row.offers);
                    TraderyStreamCodecs.ITEM_STACK.encode(buf, row.revenue);
                    buf.method_10804(row.revenueCount);
                    buf.method_10804(row.alerts);
                },
                buf -> {
                    class_4208 pos = TraderyStreamCodecs.GLOBAL_POS.decode(buf);
                    int kind = buf.method_10816();
                    // Any kind outside 0 to 3 makes decoding fail instead of producing an unknown
                    // kind.
                    if (kind < KIND_UNKNOWN || kind > KIND_CRATE) {
                        throw new IllegalArgumentException("Bad shop kind: " + kind);
                    }
                    return new Row(pos, kind, buf.readBoolean(), buf.readBoolean(),
                            buf.readBoolean(), buf.readBoolean(),
                            OfferView.STREAM_CODEC.apply(ByteBufCodecs.list(CounterSettings.MAX_OFFERS)).decode(buf),
                            TraderyStreamCodecs.ITEM_STACK.decode(buf),
                            buf.method_10816(), buf.method_10816());
                });
    }

    public record Data(int page, int pages, int total, List<Row> rows) {

        /**
         * A page carries at most ShopLedger.PAGE_SIZE rows on the wire.
         */
        public static final StreamCodec<class_2540, Data> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Data::page,
                ByteBufCodecs.VAR_INT, Data::pages,
                ByteBufCodecs.VAR_INT, Data::total,
                Row.STREAM_CODEC.apply(ByteBufCodecs.list(ShopLedger.PAGE_SIZE)), Data::rows,
                Data::new);
    }
}
