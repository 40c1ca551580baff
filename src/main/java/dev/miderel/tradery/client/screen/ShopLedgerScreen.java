/*
 * Shows a paged, scrollable list of shop rows taken from the menu's synced Data, and turns clicks
 * into packed button ids sent back for the open container. onSync stores incoming data on the open
 * menu. refresh runs on init, on every background draw and on each scroll, and rebuilds each row's
 * button visibility, activity and tooltip only when the menu's Data object or the scroll has
 * changed. Rows are drawn in three passes: background fills, then labels, icons, revenue cells and
 * the scrollbar, then tooltips found through rowAt. Results passed to showResult stay on the
 * bottom strip for six seconds.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.client.ShopBeams;
import dev.miderel.tradery.menu.ShopLedgerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.vending.ShopSnapshot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_746;
import net.minecraft.class_7919;

/**
 * The shop ledger: one row per shop its owner built, with its position, status,
 * pending revenue and per-shop villager restock toggle. Shops that are not
 * loaded show their last-known state. Row actions: Show and the villager toggle.
 */
public class ShopLedgerScreen extends class_465<ShopLedgerMenu> implements VendingResultView {
    private static final int PAD = 8;
    private static final int LIST_X = PAD;
    private static final int LIST_Y = 20;
    private static final int LIST_W = 276;
    private static final int ROW_H = 24;
    private static final int ROWS = 7;
    /**
     * The scrollbar column starts two pixels right of the list, at 8 + 276 + 2 = 286, so its
     * 6-pixel thumb ends at 292 inside the 300-wide panel.
     */
    private static final int SCROLL_X = LIST_X + LIST_W + 2;
    /**
     * The list ends at 20 + 7 * 24 = 188, so the page buttons, page label and result message sit
     * six pixels below it.
     */
    private static final int BOTTOM_Y = 194;

    /**
     * The Show button spans 228 to 282, just inside the list's right edge at 284. The 16-pixel
     * villager toggle at 210 ends at 226.
     */
    private static final int SHOW_W = 54;
    private static final int SHOW_X = 228;
    private static final int TOGGLE_X = 210;
    /** Pickup-revenue cell; drawn when anything is pending. */
    private static final int REVENUE_X = 191;
    /**
     * The two text lines start right of the goods icon at LIST_X + 3 and get 157 pixels, ending at
     * 188 just before the revenue cell at 191.
     */
    private static final int TEXT_X = 31;
    private static final int TEXT_W = 157;

    private static final int GOLD = 0xFFE0A800;
    private static final int OK = 0xFF207020;
    private static final int ERROR = 0xFFA02020;
    private static final int MUTED = 0xFF5A5A5A;
    private static final int ROW = 0xFF9A9A9A;
    private static final int ROW_HOVER = 0xFFAAAAAA;
    private static final int ROW_STALE = 0xFF8A8A8A;
    private static final int ROW_ALERT = 0xFFB59A9A;
    private static final int THUMB = 0xFFC6C6C6;
    private static final int THUMB_IDLE = 0xFF8B8B8B;
    /**
     * A translucent grey (alpha 0xB0) laid over the villager icon when the shop's villager flag is
     * off.
     */
    private static final int ICON_OFF_SHADE = 0xB0505050;
    private static final class_1799 VILLAGER_ICON = new class_1799(class_1802.field_8086);
    private static final class_1799 UNKNOWN_ICON = new class_1799(class_1802.field_8529);

    /**
     * There is one Show button and one villager button per visible row slot, not per shop. They
     * are reused as the list scrolls, and refresh sets which ones show.
     */
    private final class_4185[] showButtons = new class_4185[ROWS];
    private final class_4185[] villagerButtons = new class_4185[ROWS];
    private class_4185 previousPage;
    private class_4185 nextPage;

    /**
     * This is the index of the first drawn row. refresh and the wheel handler keep it within 0 to
     * rows - ROWS.
     */
    private int scroll;
    /**
     * refresh compares these by identity, so a new Data object from a sync, or any scroll change,
     * triggers a rebuild. The -1 forces the first refresh after init to run.
     */
    private ShopLedgerMenu.Data shownData;
    private int shownScroll = -1;

    /**
     * Empty text means there is no result to show; resultAt holds the time the message arrived, in
     * milliseconds.
     */
    private class_2561 resultMessage = class_2561.method_43473();
    private boolean resultSuccess;
    private long resultAt;

    public ShopLedgerScreen(ShopLedgerMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        // The panel is 300 by 216 pixels.
        this.field_2792 = 300;
        this.field_2779 = 216;
    }

    /** Client entry point for a ledger sync; applies it to the open ledger with that container id. */
    public static void onSync(TraderyPayloads.ShopLedgerSyncPayload payload) {
        class_746 player = class_310.method_1551().field_1724;
        // The payload applies only when the player's open menu is a ledger with the payload's
        // container id, so a late sync for a closed or replaced ledger is dropped.
        if (player != null && player.field_7512 instanceof ShopLedgerMenu menu
                && menu.field_7763 == payload.containerId()) {
            menu.update(payload.data());
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Wire action codes: 0 turns the page, 1 shows a shop, 2 toggles its villager restock.
        for (int row = 0; row < ROWS; row++) {
            // Each lambda captures its row slot as a final copy. The shop index is computed at
            // click time from the current scroll, so a scrolled list targets the right shop.
            final int slot = row;
            // Buttons are 16 high and centred in a 24-pixel row, an offset of (24 - 16) / 2 = 4.
            int y = this.field_2800 + LIST_Y + row * ROW_H + (ROW_H - 16) / 2;
            showButtons[row] = method_37063(class_4185.method_46430(
                            Panels.fit(this.field_22793, class_2561.method_43471("tradery.ledger.show"), SHOW_W - 6),
                            b -> click(ShopLedgerMenu.SHOW, this.scroll + slot))
                    .method_46434(this.field_2776 + SHOW_X, y, SHOW_W, 16)
                    .method_46436(class_7919.method_47407(class_2561.method_43471("tradery.ledger.show_tip")))
                    .method_46431());

            villagerButtons[row] = method_37063(class_4185.method_46430(class_2561.method_43473(),
                            b -> click(ShopLedgerMenu.VILLAGERS, this.scroll + slot))
                    .method_46434(this.field_2776 + TOGGLE_X, y, 16, 16).method_46431());
        }
        // Each page button asks for the neighbour of the menu's current page. refresh disables the
        // button at each end, so requests stay within 0 to pages - 1.
        previousPage = method_37063(class_4185.method_46430(class_2561.method_43470("<"),
                        b -> click(ShopLedgerMenu.PAGE, field_2797.data().page() - 1))
                .method_46434(this.field_2776 + PAD, this.field_2800 + BOTTOM_Y, 14, 14).method_46431());
        nextPage = method_37063(class_4185.method_46430(class_2561.method_43470(">"),
                        b -> click(ShopLedgerMenu.PAGE, field_2797.data().page() + 1))
                .method_46434(this.field_2776 + PAD + 16, this.field_2800 + BOTTOM_Y, 14, 14).method_46431());
        // The buttons were just recreated, so the shown state is cleared to make refresh apply
        // visibility and tooltips to the new instances.
        shownData = null;
        shownScroll = -1;
        refresh();
    }

    private void click(int action, int index) {
        // Negative indices are ignored. Otherwise ShopLedgerMenu.buttonId packs the action and
        // index into one id, sent as a menu button click for this container.
        if (index >= 0) {
            field_22787.field_1761.method_2900(field_2797.field_7763, ShopLedgerMenu.buttonId(action, index));
        }
    }

    @Override
    public void showResult(boolean success, class_2561 message) {
        this.resultSuccess = success;
        this.resultMessage = message;
        this.resultAt = System.currentTimeMillis();
    }

    /** Re-sync the rows and buttons to what the menu now holds. */
    private void refresh() {
        ShopLedgerMenu.Data data = field_2797.data();
        // Nothing to do when the same Data object is shown at the same scroll, which is the case
        // on most frames.
        if (data == shownData && scroll == shownScroll) {
            return;
        }
        // A new Data for a different page resets the scroll to the top. A new Data for the same
        // page keeps the scroll, and so does the first refresh after init, because shownData is
        // then null.
        if (shownData != null && data != shownData && shownData.page() != data.page()) {
            scroll = 0;
        }
        this.shownData = data;
        // The scroll is clamped to 0..rows - 7: with 10 rows it stays within 0..3, and with 7 or
        // fewer rows it is always 0.
        this.scroll = class_3532.method_15340(scroll, 0, Math.max(0, data.rows().size() - ROWS));
        this.shownScroll = scroll;
        for (int row = 0; row < ROWS; row++) {
            int index = scroll + row;
            // Slots past the end of the rows get null and hide both their buttons.
            ShopLedgerMenu.Row entry = index < data.rows().size() ? data.rows().get(index) : null;
            showButtons[row].field_22764 = entry != null;
            // Kind 0 is a shop whose type is unknown.
            boolean toggle = entry != null && entry.kind() != ShopLedgerMenu.KIND_UNKNOWN && entry.villagersUsed();
            villagerButtons[row].field_22764 = toggle;
            // The toggle shows for any known shop that uses villagers, but it can be clicked only
            // while the row is live.
            villagerButtons[row].field_22763 = toggle && entry.live();
            if (toggle) {
                // The tooltip is rebuilt whenever refresh runs, so it follows the latest flag and
                // live state.
                villagerButtons[row].method_47400(villagersTooltip(entry));
            }
        }
        // Page controls appear only with more than one page, and each end disables its own
        // direction: on page 0 of 3, only next works.
        boolean paged = data.pages() > 1;
        previousPage.field_22764 = paged;
        nextPage.field_22764 = paged;
        previousPage.field_22763 = data.page() > 0;
        nextPage.field_22763 = data.page() < data.pages() - 1;
    }

    /** What villager restock does for this shop, plus whether it can be toggled now. */
    private class_7919 villagersTooltip(ShopLedgerMenu.Row row) {
        String state;
        // Buyback shops get the sell wording, and others the plain wording. A gray second line
        // then says whether the toggle works now or the shop is unloaded.
        if (row.buyback()) {
            state = row.villagersFlag() ? "tradery.screen.villagers_sell_on" : "tradery.screen.villagers_sell_off";
        } else {
            state = row.villagersFlag() ? "tradery.screen.villagers_on" : "tradery.screen.villagers_off";
        }
        class_2561 text = class_2561.method_43471(state).method_27693("\n").method_10852(class_2561.method_43471(
                row.live() ? "tradery.ledger.villagers_tip" : "tradery.ledger.villagers_unloaded")
                .method_27692(class_124.field_1080));
        return class_7919.method_47407(text);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after everything else, so they sit on top of the rows and buttons.
        method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        // Running refresh every frame picks up Data that onSync placed on the menu, since onSync
        // does not touch the screen.
        refresh();
        Panels.panel(graphics, field_2776, field_2800, field_2792, field_2779);
        // The list frame and the scrollbar track are each sized to seven rows plus a one-pixel
        // border.
        Panels.inset(graphics, field_2776 + LIST_X - 1, field_2800 + LIST_Y - 1, LIST_W + 2, ROWS * ROW_H + 1);
        Panels.inset(graphics, field_2776 + SCROLL_X - 1, field_2800 + LIST_Y - 1, 8, ROWS * ROW_H + 1);

        List<ShopLedgerMenu.Row> rows = field_2797.data().rows();
        int hovered = rowAt(mouseX, mouseY);
        for (int row = 0; row < ROWS && scroll + row < rows.size(); row++) {
            ShopLedgerMenu.Row entry = rows.get(scroll + row);
            // Hover takes precedence over the alert tint, and the alert tint over the live or
            // stale shade.
            int color = scroll + row == hovered ? ROW_HOVER
                    : entry.alerts() != 0 ? ROW_ALERT
                    : entry.live() ? ROW : ROW_STALE;
            int y = field_2800 + LIST_Y + row * ROW_H;
            // The fill stops one pixel short of the row height, leaving a one-pixel gap between
            // rows.
            graphics.method_25294(field_2776 + LIST_X, y, field_2776 + LIST_X + LIST_W, y + ROW_H - 1, color);
        }
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        ShopLedgerMenu.Data data = field_2797.data();
        class_2561 count = class_2561.method_43469("tradery.ledger.count", data.total());
        // The total count is right-aligned at the list edge, and the title gets the width left of
        // it minus 8 pixels.
        int countWidth = field_22793.method_27525(count);
        graphics.method_51439(field_22793, Panels.fit(field_22793, field_22785, LIST_W - countWidth - 8), 8, 6,
                0xFF404040, false);
        graphics.method_51439(field_22793, count, LIST_X + LIST_W - countWidth, 6, MUTED, false);

        List<ShopLedgerMenu.Row> rows = data.rows();
        if (rows.isEmpty()) {
            // At most five wrapped lines of the empty-ledger text.
            List<class_5481> lines = field_22793.method_1728(
                    class_2561.method_43471("tradery.ledger.empty"), LIST_W - 12);
            int y = LIST_Y + 6;
            for (class_5481 line : lines.subList(0, Math.min(5, lines.size()))) {
                graphics.method_51430(field_22793, line, LIST_X + 6, y, 0xFF404040, false);
                // Wrapped lines are spaced 10 pixels apart.
                y += 10;
            }
        }
        // Positions here are panel-relative, unlike the background pass, which adds the panel
        // origin itself.
        for (int row = 0; row < ROWS && scroll + row < rows.size(); row++) {
            drawRow(graphics, rows.get(scroll + row), LIST_Y + row * ROW_H);
        }
        scrollbar(graphics, rows.size());

        // Page label and transient result.
        int messageX = PAD;
        if (data.pages() > 1) {
            class_2561 page = class_2561.method_43469("tradery.ledger.page", data.page() + 1, data.pages());
            graphics.method_51439(field_22793, page, 42, BOTTOM_Y + 3, 0xFF404040, false);
            // With a page label, the message starts six pixels after it; otherwise it starts at
            // PAD.
            messageX = 42 + field_22793.method_27525(page) + 6;
        }
        // The message shows only while it is non-empty and less than 6000 ms old, and it gets the
        // width left up to the list's right edge.
        if (!resultMessage.getString().isEmpty() && System.currentTimeMillis() - resultAt < 6000) {
            graphics.method_51439(field_22793, Panels.fit(field_22793, resultMessage, LIST_X + LIST_W - messageX),
                    messageX, BOTTOM_Y + 3, resultSuccess ? OK : ERROR, false);
        }
    }

    private void drawRow(class_332 graphics, ShopLedgerMenu.Row row, int top) {
        // The icon is the first offer's goods, or a placeholder item when there are no offers.
        // Count decorations are drawn only for real goods.
        class_1799 icon = row.offers().isEmpty() ? UNKNOWN_ICON : row.offers().get(0).goods();
        int iconY = top + (ROW_H - 16) / 2;
        graphics.method_51427(icon, LIST_X + 3, iconY);
        if (!row.offers().isEmpty()) {
            graphics.method_51431(field_22793, icon, LIST_X + 3, iconY);
        }

        graphics.method_51439(field_22793, Panels.fit(field_22793, where(row), TEXT_W), TEXT_X, top + 3, 0xFF404040,
                false);
        graphics.method_51439(field_22793, Panels.fit(field_22793, status(row), TEXT_W), TEXT_X, top + 13,
                row.alerts() != 0 ? ERROR : MUTED, false);
        // The pending-pickup cell: a slot with the revenue item and its short count.
        if (!row.revenue().method_7960()) {
            Panels.slot(graphics, REVENUE_X, top + (ROW_H - 16) / 2);
            graphics.method_51427(row.revenue(), REVENUE_X, top + (ROW_H - 16) / 2);
            // The revenue count goes through shortCount so large totals fit the 16-pixel cell.
            graphics.method_51432(field_22793, row.revenue(), REVENUE_X,
                    top + (ROW_H - 16) / 2, shortCount(row.revenueCount()));
        }
        // This uses the same condition refresh uses for the toggle button, so the icon sits at
        // that button's spot.
        if (row.kind() != ShopLedgerMenu.KIND_UNKNOWN && row.villagersUsed()) {
            int iconRowY = top + (ROW_H - 16) / 2;
            graphics.method_51427(VILLAGER_ICON, TOGGLE_X, iconRowY);
            if (!row.villagersFlag()) {
                graphics.method_25294(TOGGLE_X, top + (ROW_H - 16) / 2,
                        TOGGLE_X + 16, top + (ROW_H - 16) / 2 + 16, ICON_OFF_SHADE);
            }
        }
    }

    /** Position plus distance in the same dimension, or plus the dimension's name elsewhere. */
    private class_2561 where(ShopLedgerMenu.Row row) {
        class_2338 pos = row.pos().method_19446();
        String at = pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
        class_746 player = field_22787.field_1724;
        // Distance is shown only when the player's dimension key equals the row's dimension;
        // otherwise the dimension's name is shown.
        if (player != null && player.method_37908().method_27983() == row.pos().method_19442()) {
            // This is the straight-line distance to the block centre, rounded. A squared distance
            // of 25 gives 5 meters.
            long meters = Math.round(Math.sqrt(player.method_5649(
                    pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5)));
            return class_2561.method_43469("tradery.ledger.where_near", at, meters);
        }
        return class_2561.method_43469("tradery.ledger.where_far", at, ShopBeams.dimensionName(row.pos()));
    }

    /**
     * The shop's status line, from the synced facts only.
     * Alerts are joined into one line when any apply.
     */
    private class_2561 status(ShopLedgerMenu.Row row) {
        // Unknown kinds return before any offer is read.
        if (row.kind() == ShopLedgerMenu.KIND_UNKNOWN) {
            return class_2561.method_43471("tradery.ledger.unknown");
        }
        List<class_2561> alerts = alerts(row);
        if (!alerts.isEmpty()) {
            // Alerts are joined with a middle dot, and the first gets an empty separator, so two
            // alerts read as "A · B".
            class_5250 parts = class_2561.method_43473();
            for (int i = 0; i < alerts.size(); i++) {
                parts.method_10852(i == 0 ? class_2561.method_43473() : class_2561.method_43470(" · "))
                        .method_10852(alerts.get(i));
            }
            return parts;
        }
        // Kind 2 is a market counter, kind 3 a trade crate.
        if (row.kind() == ShopLedgerMenu.KIND_COUNTER) {
            return class_2561.method_43469("tradery.ledger.counter_offers", row.offers().size());
        }
        if (row.kind() == ShopLedgerMenu.KIND_CRATE) {
            // A crate shows what it has received once anything is pending; otherwise it shows how
            // many items it wants.
            return row.revenueCount() > 0
                    ? class_2561.method_43469("tradery.ledger.crate_received", row.revenueCount())
                    : class_2561.method_43469("tradery.ledger.crate_wants", row.offers().size());
        }
        // The remaining kinds read their first offer, so such a row needs at least one offer.
        ShopLedgerMenu.OfferView offer = row.offers().get(0);
        class_2561 price = price(offer);
        return row.buyback()
                ? class_2561.method_43469("tradery.ledger.buys", price, stock(offer.stock()))
                : class_2561.method_43469("tradery.ledger.sells", price, stock(offer.stock()));
    }

    /**
     * Every alert that applies: not set up (1), out of stock (2), no room (4).
     */
    private static List<class_2561> alerts(ShopLedgerMenu.Row row) {
        List<class_2561> alerts = new ArrayList<>();
        // Alerts are added in a fixed order: not set up, then empty, then no room.
        if (row.has(ShopSnapshot.NOT_CONFIGURED)) {
            alerts.add(class_2561.method_43471("tradery.hint.not_set_up"));
        }
        if (row.has(ShopSnapshot.EMPTY)) {
            // Offers at zero stock or below count as sold out. A counter with 1 of 3 sold out
            // reads as offers_out with 1 and 3, while 3 of 3, or any other kind, reads as plain
            // empty.
            int soldOut = 0;
            for (ShopLedgerMenu.OfferView offer : row.offers()) {
                if (offer.stock() <= 0) {
                    soldOut++;
                }
            }
            // A counter with SOME stock is not "sold out" — say which part is.
            alerts.add(row.kind() == ShopLedgerMenu.KIND_COUNTER && soldOut < row.offers().size()
                    ? class_2561.method_43469("tradery.ledger.offers_out", soldOut, row.offers().size())
                    : class_2561.method_43471("tradery.vending.empty"));
        }
        if (row.has(ShopSnapshot.NO_ROOM)) {
            // Crates say full, buyback shops say their stock is full, and the rest say no room.
            alerts.add(class_2561.method_43471(row.kind() == ShopLedgerMenu.KIND_CRATE ? "tradery.ledger.crate_full"
                    : row.buyback() ? "tradery.ledger.stock_full" : "tradery.ledger.no_room"));
        }
        return alerts;
    }

    /** The offer's price: an item count and name, free, or an amount of money. */
    private class_2561 price(ShopLedgerMenu.OfferView offer) {
        // An item price takes precedence over the numeric price and reads as count × name, for
        // example 3 × the item's name.
        if (!offer.priceItem().method_7960()) {
            return class_2561.method_43470(offer.priceItem().method_7947() + " × ")
                    .method_10852(offer.priceItem().method_7964());
        }
        // Only a numeric price of 0 with no price item counts as free.
        if (offer.price() == 0) {
            return class_2561.method_43471("tradery.vending.free");
        }
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        // The amount is formatted through the client currency view when one is set, and otherwise
        // shown as a plain number.
        return currency != null ? currency.money(offer.price()) : class_2561.method_43470(String.valueOf(offer.price()));
    }

    private static class_2561 stock(int stock) {
        // 9999 and above is shown as endless stock.
        return class_2561.method_43470(stock >= 9999 ? "∞" : String.valueOf(stock));
    }

    private static String shortCount(int count) {
        // Counts from 10,000 up are shown in whole thousands, truncated: 12,345 gives 12k, while
        // 9,999 stays 9999.
        return count >= 10_000 ? (count / 1000) + "k" : String.valueOf(count);
    }

    private void scrollbar(class_332 graphics, int rows) {
        int track = ROWS * ROW_H;
        int visible = ROWS;
        int max = Math.max(0, rows - visible);
        // The thumb scales with the visible share and is at least 10 pixels. The track is 168
        // pixels, and 7 of 20 rows gives 168 * 7 / 20 = 58.
        int thumbHeight = max == 0 ? track : Math.max(10, track * visible / rows);
        // The thumb moves linearly with scroll. With 20 rows, max is 13, and scroll 13 puts the
        // top at 20 + (168 - 58) = 130. With no overflow it fills the track in the idle colour.
        int thumbTop = max == 0 ? LIST_Y : LIST_Y + (track - thumbHeight) * scroll / max;
        graphics.method_25294(SCROLL_X, thumbTop, SCROLL_X + 6, thumbTop + thumbHeight,
                max == 0 ? THUMB_IDLE : THUMB);
        if (max > 0) {
            // A darker right and bottom edge is drawn only when the list can scroll.
            graphics.method_25294(SCROLL_X + 5, thumbTop, SCROLL_X + 6, thumbTop + thumbHeight, 0xFF555555);
            graphics.method_25294(SCROLL_X, thumbTop + thumbHeight - 1, SCROLL_X + 6, thumbTop + thumbHeight, 0xFF555555);
        }
    }

    @Override
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {
        super.method_2380(graphics, mouseX, mouseY);
        int index = rowAt(mouseX, mouseY);
        if (index < 0) {
            return;
        }
        // rowAt returned an in-range index, so this get cannot overrun.
        ShopLedgerMenu.Row row = field_2797.data().rows().get(index);
        double x = mouseX - field_2776;
        // Subtracting scroll turns the data index back into a visible row slot.
        int rowTop = LIST_Y + (index - scroll) * ROW_H;
        // Over the goods icon, the goods item's own tooltip is shown.
        if (!row.offers().isEmpty() && method_2378(LIST_X + 3, rowTop + (ROW_H - 16) / 2, 16, 16, mouseX, mouseY)) {
            graphics.method_51446(field_22793, row.offers().get(0).goods(), mouseX, mouseY);
        } else if (x < REVENUE_X - 2 || !row.revenue().method_7960() && x < TOGGLE_X) {
            // The button cells to the right carry their own tooltips.
            graphics.method_51434(field_22793, details(row), mouseX, mouseY);
        }
    }

    /** Everything the row cannot fit: offers, revenue, alerts and staleness. */
    private List<class_2561> details(ShopLedgerMenu.Row row) {
        List<class_2561> lines = new ArrayList<>();
        // The first line names the block by kind; any kind other than counter or crate uses the
        // vending block name.
        lines.add(class_2561.method_43471(row.kind() == ShopLedgerMenu.KIND_COUNTER ? "block.tradery.market_counter"
                : row.kind() == ShopLedgerMenu.KIND_CRATE ? "block.tradery.trade_crate" : "block.tradery.vending_block"));
        for (ShopLedgerMenu.OfferView offer : row.offers()) {
            // For crates, only the wanted item's name is listed, without price or stock.
            if (row.kind() == ShopLedgerMenu.KIND_CRATE) {
                lines.add(class_2561.method_43469("tradery.ledger.crate_want", offer.goods().method_7964())
                        .method_27692(class_124.field_1080));
                continue;
            }
            class_5250 goods = class_2561.method_43470(offer.goods().method_7947() + " × ")
                    .method_10852(offer.goods().method_7964());
            // Buyback rows show free room, and other rows show stock in hand. The line is gray
            // while stock is above 0 and red otherwise.
            class_5250 offerLine = class_2561.method_43469(row.buyback() ? "tradery.ledger.offer_buys"
                            : "tradery.ledger.offer_sells", goods, price(offer),
                    row.buyback() ? class_2561.method_43469("tradery.screen.room", stock(offer.stock()))
                            : class_2561.method_43469("tradery.screen.in_stock", stock(offer.stock())));
            lines.add(offerLine.method_27692(offer.stock() > 0 ? class_124.field_1080 : class_124.field_1061));
        }
        if (!row.revenue().method_7960()) {
            lines.add(class_2561.method_43469("tradery.ledger.revenue", row.revenueCount(),
                    row.revenue().method_7964()).method_27692(class_124.field_1065));
        }
        for (class_2561 alert : alerts(row)) {
            // Each alert is copied before it is styled red for the tooltip.
            lines.add(alert.method_27661().method_27692(class_124.field_1061));
        }
        // Unknown kinds get an explanation line, and known rows that are not live get a last-known
        // note.
        if (row.kind() == ShopLedgerMenu.KIND_UNKNOWN) {
            lines.add(class_2561.method_43471("tradery.ledger.unknown_tip").method_27692(class_124.field_1080));
        } else if (!row.live()) {
            lines.add(class_2561.method_43471("tradery.ledger.last_known").method_27692(class_124.field_1063));
        }
        return lines;
    }

    /** Which used row sits under the pointer, by arithmetic; -1 if none. */
    private int rowAt(double mouseX, double mouseY) {
        double x = mouseX - field_2776 - LIST_X;
        double y = mouseY - field_2800 - LIST_Y;
        // Points outside the list's 276 by 168 area miss every row.
        if (x < 0 || x >= LIST_W || y < 0 || y >= ROWS * ROW_H) {
            return -1;
        }
        // With y at 50 and scroll at 2, 50 / 24 = 2 gives index 4. That index is returned only if
        // the data has more than 4 rows.
        int index = scroll + (int) (y / ROW_H);
        return index < field_2797.data().rows().size() ? index : -1;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollY) {
        // A scroll handled by the base screen or a child takes precedence over list scrolling.
        if (super.method_25401(mouseX, mouseY, scrollY)) {
            return true;
        }
        // The wheel amount is subtracted, so a positive amount moves toward the top: scroll 3 with
        // an amount of 1 gives 2. The difference is cast to int and clamped as in refresh.
        scroll = class_3532.method_15340((int) (scroll - scrollY), 0,
                Math.max(0, field_2797.data().rows().size() - ROWS));
        refresh();
        // The scroll is always consumed once it reaches the list.
        return true;
    }
}
