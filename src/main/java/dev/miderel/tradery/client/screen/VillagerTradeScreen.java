/*
 * Draws a merchant trade screen whose offer list and detail panel are both built from the menu's
 * synced data, and turns clicks, double-clicks and the trade buttons into button-id messages
 * naming the selected offer. terms() keeps a TradeTerms list in step with the offers and clamps
 * the selection and scroll offset whenever the data object changes, so every draw, tooltip and
 * click reads the same indices. The list rows, the detail panel and itemUnder each lay out the
 * price text and the cost icons from the same widths, so tooltip hit tests line up with what is
 * drawn. refreshOwned recounts the inventory for the selected cost on each method_37432 call and
 * on each row click.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.village.ItemCost;
import dev.miderel.tradery.village.TradeTerms;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_3850;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/// The villager deal view: a list of the offers, with the selected one's
/// price, the balance and the trade actions on the right.
///
/// The vanilla `villager2` texture supplies the merchant arrow, the scroller
/// and the villager level bar; panels and inset tables come from [Panels].
/// Geometry follows the vanilla layout (offer rows at x = 6, offset 18, step
/// 20; the detail panel from x = 174; draggable scroller in the 158..164 gutter).
public class VillagerTradeScreen extends class_465<VillagerTradeMenu>
        implements VendingResultView {
    /**
     * Sampled for the merchant arrow, the level bar and the scroller. TEXTURE_W and TEXTURE_H give
     * the sheet size that turns each u/v pair into texture space.
     */
    private static final class_2960 VILLAGER_TEXTURE =
            new class_2960("textures/gui/container/villager2.png");
    private static final int TEXTURE_W = 512;
    private static final int TEXTURE_H = 256;

    /**
     * The list is ROWS x ROW_H = 140 pixels tall. Row i sits at LIST_Y + i * ROW_H, with its last
     * pixel left as a gap between rows.
     */
    private static final int LIST_X = 6;
    private static final int LIST_Y = 18;
    private static final int ROW_W = 150;
    private static final int ROW_H = 20;
    private static final int ROWS = 7;
    /// Two clicks on one row within this many milliseconds trade once.
    private static final long DOUBLE_CLICK_MS = 250L;

    /**
     * Both are offsets from a row's left edge, not from the screen.
     */
    private static final int ARROW_X = 92;
    private static final int RESULT_X = 108;
    private static final int SCROLL_X = 158;
    private static final int SCROLLER_H = 27;

    /**
     * The detail panel and the two trade buttons share this left edge. The buttons fill PANEL_W as
     * 62 + 4 + 62.
     */
    private static final int PANEL_X = 170;
    private static final int PANEL_W = 128;

    // Origin of the villager level bar; the trade buttons sit at BUTTON_Y.
    private static final int BAR_X = 196;
    private static final int BAR_Y = 7;
    private static final int BUTTON_Y = 128;

    /**
     * ARGB colours for text and row fills. SHORT marks a price or payout that the player's balance
     * or the villager's wallet cannot cover.
     */
    private static final int GOLD = 0xFFE0A800;
    private static final int SHORT = 0xFFE04040;
    private static final int OK = 0xFF207020;
    private static final int ERROR = 0xFFA02020;
    private static final int MUTED = 0xFF707070;

    private static final int ROW = 0xFF9A9A9A;
    private static final int ROW_HOVER = 0xFFAAAAAA;
    private static final int ROW_SELECTED = 0xFFC2C2C2;
    /// Translucent grey laid over a sold-out row.
    private static final int ROW_DIM = 0x99C6C6C6;
    /// The tint the merchant arrow takes on a tradeable row.
    private static final int ARROW_TINT = 0xFF606060;

    /**
     * Index into the offers, not into the visible rows. It can equal the offer count when the list
     * is empty, so every reader checks selected < size first.
     */
    private int selected;
    private int scrollOff;
    private boolean dragging;
    /**
     * -1 means no earlier click, so the first click on any row never counts as a double-click.
     */
    private int lastClickRow = -1;
    private long lastClickTime;

    /// TradeTerms cache, rebuilt whenever the synced menu data changes.
    private VillagerTradeMenu.Data shownData;
    /**
     * Always the same length as the offers of shownData, so one index serves both lists.
     */
    private List<TradeTerms> terms = List.of();
    /**
     * Cached by refreshOwned so the detail panel does not scan the inventory on every frame.
     */
    private long ownedOfSelected;

    private class_4185 tradeButton;
    private class_4185 tradeAllButton;
    /**
     * Shown under the buttons for 6 seconds after resultAt, then hidden until the next showResult.
     */
    private class_2561 resultMessage = class_2561.method_43473();
    private boolean resultSuccess;
    private long resultAt;

    public VillagerTradeScreen(VillagerTradeMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        field_2792 = 306;
        field_2779 = 176;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Trade sends trade(false) and Trade All sends trade(true). The second button sits 66
        // pixels further right at the same BUTTON_Y.
        tradeButton = method_37063(class_4185.method_46430(
                        class_2561.method_43471("tradery.villager_trade.trade"), b -> trade(false))
                .method_46434(field_2776 + PANEL_X, field_2800 + BUTTON_Y, 62, 20).method_46431());
        tradeAllButton = method_37063(class_4185.method_46430(
                        class_2561.method_43471("tradery.villager_trade.trade_all"), b -> trade(true))
                .method_46434(field_2776 + PANEL_X + 66, field_2800 + BUTTON_Y, 62, 20)
                .method_46436(class_7919.method_47407(class_2561.method_43471("tradery.villager_trade.trade_all_tip")))
                .method_46431());
    }

    /**
     * Sends nothing while the selection points past the last offer, such as on an empty list.
     * Otherwise it sends VillagerTradeMenu.buttonId, which carries the row and the all-or-one
     * flag.
     */
    private void trade(boolean all) {
        if (selected < offers().size()) {
            field_22787.field_1761.method_2900(
                    field_2797.field_7763, VillagerTradeMenu.buttonId(selected, all));
        }
    }

    @Override
    public void showResult(boolean success, class_2561 message) {
        this.resultSuccess = success;
        this.resultMessage = message;
        this.resultAt = System.currentTimeMillis();
    }

    private class_1916 offers() {
        return field_2797.data().offers();
    }

    /**
     * Rebuilds only when the data object is a different instance, compared by reference. A change
     * made inside the same Data object would not be picked up.
     */
    private List<TradeTerms> terms() {
        VillagerTradeMenu.Data data = field_2797.data();
        if (data != shownData) {
            List<TradeTerms> list = new ArrayList<>(data.offers().size());
            for (int i = 0; i < data.offers().size(); i++) {
                list.add(TradeTerms.of(data.offers().get(i), data.emeraldValue(i)));
            }
            terms = list;
            shownData = data;
            // Clamps a selection that the new data no longer covers. For example, selected 9 with
            // 4 new offers becomes 3, and with 0 offers it becomes 0, which the size checks then
            // treat as no selection.
            selected = Math.min(selected, Math.max(0, list.size() - 1));
            scrollOff = Math.min(scrollOff, maxScroll());
        }
        return terms;
    }

    /**
     * With 7 or fewer offers this is 0, and both scroll paths keep scrollOff at 0.
     */
    private int maxScroll() {
        return Math.max(0, offers().size() - ROWS);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Tooltips last, above everything else.
        method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        Panels.panel(graphics, field_2776, field_2800, field_2792, field_2779);
        Panels.inset(graphics, field_2776 + LIST_X - 1, field_2800 + LIST_Y - 1,
                ROW_W + 2, ROWS * ROW_H + 1);
        Panels.inset(graphics, field_2776 + SCROLL_X - 1, field_2800 + LIST_Y - 1, 8, ROWS * ROW_H + 1);
        Panels.inset(graphics, field_2776 + PANEL_X, field_2800 + LIST_Y - 1, PANEL_W, 62);

        // Calling terms() here refreshes the cache and the clamped selection before the button
        // state and the labels are computed.
        List<TradeTerms> all = terms();
        // Both buttons are disabled on an empty list and on an offer whose method_8255() is true,
        // the case the rows draw dimmed.
        boolean usable = selected < all.size() && !offers().get(selected).method_8255();
        tradeButton.field_22763 = usable;
        tradeAllButton.field_22763 = usable;
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        VillagerTradeMenu.Data data = field_2797.data();
        class_2561 heading = field_22785;
        // Level names exist for 1..5, so the suffix is added only in that range. The bar below
        // stops at level 4.
        if (data.showProgress() && data.level() >= 1 && data.level() <= 5) {
            heading = field_22785.method_27661().method_27693(" - ")
                    .method_10852(class_2561.method_43471("merchant.level." + data.level()));
        }
        graphics.method_51439(field_22793, Panels.fit(field_22793, heading, 182), 8, 6, 0xFF404040, false);

        List<TradeTerms> all = terms();
        class_1916 offers = data.offers();

        // Progress row: the level bar always; the trade's XP only while the
        // selection is a real offer.
        experienceBar(graphics, data, selected < offers.size()
                ? offers.get(selected).method_19279() : 0);

        // rowAt gives an absolute offer index or -1, so it compares directly with index in the
        // loop.
        int hovered = rowAt(mouseX, mouseY);
        // Stops early when fewer than ROWS offers remain after scrollOff. A selected row takes
        // precedence over a hovered one.
        for (int i = 0; i < ROWS && scrollOff + i < all.size(); i++) {
            int index = scrollOff + i;
            int y = LIST_Y + i * ROW_H;
            graphics.method_25294(LIST_X, y, LIST_X + ROW_W, y + ROW_H - 1,
                    index == selected ? ROW_SELECTED : index == hovered ? ROW_HOVER : ROW);
            row(graphics, offers.get(index), all.get(index), data, LIST_X, y);
        }
        // Draws the handle from offers.size(), so it shares its range with maxScroll and scrollTo.
        scroller(graphics, offers.size());

        if (selected < all.size()) {
            details(graphics, offers.get(selected), all.get(selected), data);
        }
        // The message wraps to PANEL_W and at most two lines are drawn, starting 24 pixels below
        // the buttons' top edge.
        if (!resultMessage.getString().isEmpty()
                && System.currentTimeMillis() - resultAt < 6000L) {
            List<class_5481> lines = field_22793.method_1728(resultMessage, PANEL_W);
            int ly = BUTTON_Y + 24;
            for (class_5481 line : lines.subList(0, Math.min(2, lines.size()))) {
                graphics.method_51430(field_22793, line, PANEL_X, ly,
                        resultSuccess ? OK : ERROR, false);
                ly += 10;
            }
        }
    }

    /**
     * Draws from left to right: the price text, the cost icons 18 apart, the arrow, then the
     * result item or the payout amount. The dimming rectangle comes last so it covers all of them.
     */
    private void row(class_332 graphics, class_1914 offer, TradeTerms terms,
                     VillagerTradeMenu.Data data, int x, int y) {
        int px = x + 4;
        if (terms.price() > 0) {
            class_2561 price = money(terms.price());
            graphics.method_51439(field_22793, price, px, y + 6,
                    affordable(terms) ? GOLD : SHORT, true);
            px += field_22793.method_27525(price) + 3;
        }
        for (class_1799 cost : new class_1799[]{terms.costA(), terms.costB()}) {
            if (!cost.method_7960()) {
                graphics.method_51445(cost, px, y + 2);
                graphics.method_51431(field_22793, cost, px, y + 2);
                px += 18;
            }
        }

        // The merchant arrow: dimmed on a tradeable row, the crossed-out
        // variant on a sold-out one.
        if (!offer.method_8255()) {
            // Each channel equals 0x60/255, the grey of ARROW_TINT.
            graphics.method_51422(0.3764706F, 0.3764706F, 0.3764706F, 1.0F);
        }
        // The texture's u coordinate picks the arrow variant: 25 for sold out, 15 otherwise, both
        // at v = 171 with a 10 x 9 size.
        graphics.method_25291(VILLAGER_TEXTURE, x + ARROW_X, y + 5, 0, offer.method_8255() ? 25.0F : 15.0F, 171.0F,
                10, 9, TEXTURE_W, TEXTURE_H);
        // Resets the tint to white so the result item and later rows are drawn untinted.
        graphics.method_51422(1.0F, 1.0F, 1.0F, 1.0F);

        if (!terms.result().method_7960()) {
            graphics.method_51445(terms.result(), x + RESULT_X, y + 2);
            graphics.method_51431(field_22793, terms.result(), x + RESULT_X, y + 2);
        } else {
            // Money in: gold while the villager's wallet covers the net.
            graphics.method_51439(field_22793, money(terms.payout()), x + RESULT_X, y + 6,
                    walletCovers(terms, data) ? GOLD : SHORT, true);
        }
        // The overlay is translucent (alpha 0x99), so the row's contents stay visible under it.
        if (offer.method_8255()) {
            graphics.method_25294(x, y, x + ROW_W, y + ROW_H - 1, ROW_DIM);
        }
    }

    /**
     * Lays out the same cost sequence as a row, without the 4-pixel inset or the 2-pixel icon
     * drop. When the price differs from the base price, the base price comes first, struck
     * through.
     */
    private void details(class_332 graphics, class_1914 offer, TradeTerms terms,
                         VillagerTradeMenu.Data data) {
        int x = PANEL_X + 4;
        graphics.method_51439(field_22793, class_2561.method_43471("tradery.villager_trade.you_pay"),
                x, 20, 0xFF404040, false);
        int px = x;
        int rowY = 30;
        if (terms.price() > 0) {
            // When a base price is shown, px moves past it, and itemUnder skips the same width in
            // the panel.
            if (terms.basePrice() != terms.price()) {
                class_2561 usual = money(terms.basePrice()).method_27692(class_124.field_1055);
                graphics.method_51439(field_22793, usual, px, rowY + 4, MUTED, false);
                px += field_22793.method_27525(usual) + 3;
            }
            class_2561 price = money(terms.price());
            graphics.method_51439(field_22793, price, px, rowY + 4,
                    affordable(terms) ? GOLD : SHORT, true);
            px += field_22793.method_27525(price) + 3;
        }
        for (class_1799 cost : new class_1799[]{terms.costA(), terms.costB()}) {
            if (!cost.method_7960()) {
                graphics.method_51427(cost, px, rowY);
                graphics.method_51431(field_22793, cost, px, rowY);
                px += 18;
            }
        }
        graphics.method_51439(field_22793, class_2561.method_43471("tradery.villager_trade.you_get"),
                x, 49, 0xFF404040, false);
        int getY = 59;
        if (!terms.result().method_7960()) {
            graphics.method_51427(terms.result(), x, getY);
            graphics.method_51431(field_22793, terms.result(), x, getY);
            graphics.method_51439(field_22793, Panels.fit(field_22793, terms.result().method_7964(), PANEL_W - 26),
                    x + 20, getY + 4, 0xFF404040, false);
        } else {
            graphics.method_51439(field_22793, money(terms.payout()), x, getY + 4,
                    walletCovers(terms, data) ? GOLD : SHORT, true);
        }

        int y = 84;
        // The inventory count refers to the first non-empty cost, costA before costB, which
        // matches the stack that refreshOwned counted.
        class_1799 cost = !terms.costA().method_7960() ? terms.costA() : terms.costB();
        if (!cost.method_7960()) {
            ItemCost it = !terms.costA().method_7960()
                    ? ItemCost.primary(offer) : ItemCost.secondary(offer).orElseThrow();
            class_2561 have = class_2561.method_43469("tradery.villager_trade.you_have",
                    ownedOfSelected, cost.method_7964());
            graphics.method_51439(field_22793, Panels.fit(field_22793, have, PANEL_W), PANEL_X, y, 0xFF404040, false);
            y += 10;
        }
        // The balance and wallet lines appear only when a currency view exists. The usage line
        // then moves up by 20 pixels.
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        if (currency != null) {
            graphics.method_51439(field_22793,
                    Panels.fit(field_22793, class_2561.method_43469("tradery.screen.balance",
                            currency.money(ClientEconomy.balance())), PANEL_W), PANEL_X, y, 0xFF404040, false);
            y += 10;
            // A caravan labels the same wallet amount as a purse. The text turns ERROR when the
            // net payout exceeds it.
            class_2561 wallet = data.caravan()
                    ? class_2561.method_43469("tradery.caravan.purse", currency.money(data.wallet()))
                    : class_2561.method_43469("tradery.villager_trade.wallet",
                            currency.money(data.wallet()));
            graphics.method_51439(field_22793, Panels.fit(field_22793, wallet, PANEL_W), PANEL_X, y,
                    walletCovers(terms, data) ? 0xFF404040 : ERROR, false);
            y += 10;
        }
        // Remaining uses are method_8248() minus method_8249(). For example, 12 and 5 give 7.
        class_2561 uses = offer.method_8255()
                ? class_2561.method_43471(data.caravan() ? "tradery.caravan.sold_out" : "tradery.villager_trade.used_up")
                : class_2561.method_43469("tradery.villager_trade.uses_left",
                offer.method_8248() - offer.method_8249());
        graphics.method_51439(field_22793, Panels.fit(field_22793, uses, PANEL_W), PANEL_X, y,
                offer.method_8255() ? ERROR : MUTED, false);
    }

    /// The villager level bar: the empty bar, the progress toward the next
    /// level, and how much the selected trade would add. Drawn only while the
    /// menu shows progress and the level is between 1 and 4.
    private void experienceBar(class_332 graphics, VillagerTradeMenu.Data data, int tradeXp) {
        // Level 5 and above, or a level outside 1..4, draws nothing.
        int level = data.level();
        if (!data.showProgress() || level < 1 || level >= 5) {
            return;
        }
        graphics.method_25291(VILLAGER_TEXTURE, BAR_X, BAR_Y, 0, 0, 186, 102, 5, TEXTURE_W, TEXTURE_H);
        int min = class_3850.method_19194(level);
        if (data.xp() >= min && class_3850.method_19196(level)) {
            // Maps the XP span of this level onto 102 pixels. For example, a span of 60 with 30 XP
            // gained gives a scale of 1.7 and a bar 51 wide.
            float scale = 102.0F / (class_3850.method_19195(level) - min);
            int width = Math.min(class_3532.method_15375(scale * (data.xp() - min)), 102);
            graphics.method_25291(VILLAGER_TEXTURE, BAR_X, BAR_Y, 0, 0, 191, width, 5, TEXTURE_W, TEXTURE_H);
            if (tradeXp > 0) {
                // The preview of the trade's XP starts where the current fill ends and is capped
                // at 102 - width, so it never draws past the bar. In the example above, 10 trade
                // XP adds 17 pixels.
                int future = Math.min(class_3532.method_15375(tradeXp * scale), 102 - width);
                graphics.method_25291(VILLAGER_TEXTURE, BAR_X + width, BAR_Y + 1, 0, 2, 182, future, 3,
                        TEXTURE_W, TEXTURE_H);
            }
        }
    }

    /**
     * When everything fits in the list, the handle drawn from u = 6 stays at the top.
     */
    private void scroller(class_332 graphics, int count) {
        int max = Math.max(0, count - ROWS);
        if (max == 0) {
            graphics.method_25291(VILLAGER_TEXTURE, SCROLL_X, LIST_Y, 0, 6, 199, 6, SCROLLER_H, TEXTURE_W, TEXTURE_H);
        } else {
            // The handle can move 140 - 27 - 1 = 112 pixels. With scrollOff 3 of a maximum of 6,
            // it sits 56 pixels down. The value is multiplied before dividing so the integer
            // division does not round it to 0.
            int travel = ROWS * ROW_H - SCROLLER_H - 1;
            graphics.method_25291(VILLAGER_TEXTURE, SCROLL_X, LIST_Y + travel * scrollOff / max,
                    0, 0, 199, 6, SCROLLER_H, TEXTURE_W, TEXTURE_H);
        }
    }

    /// Tooltips: the stack under the cursor in a list row or the detail
    /// panel; otherwise a row shows its sold-out note or its emerald price.
    @Override
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {
        super.method_2380(graphics, mouseX, mouseY);

        List<TradeTerms> all = terms();
        class_1916 offers = offers();

        // A hovered list row takes precedence, and the return below keeps the detail-panel
        // tooltips from also appearing.
        int row = rowAt(mouseX, mouseY);
        if (row >= 0) {
            // row is an absolute index, so scrollOff is subtracted to find the row's on-screen y.
            int y = LIST_Y + (row - scrollOff) * ROW_H;
            TradeTerms rowTerms = all.get(row);
            class_1799 under = itemUnder(rowTerms, LIST_X, y, true, mouseX, mouseY);
            if (!under.method_7960()) {
                graphics.method_51446(field_22793, under, mouseX, mouseY);
            } else if (offers.get(row).method_8255()) {
                graphics.method_51438(field_22793,
                        class_2561.method_43471("merchant.deprecated"), mouseX, mouseY);
            } else if (!field_2797.data().caravan() && (rowTerms.price() > 0 || rowTerms.payout() > 0)) {
                graphics.method_51438(field_22793, insteadOf(offers.get(row)), mouseX, mouseY);
            }
            return;
        }
        if (selected < all.size()) {
            TradeTerms chosen = all.get(selected);
            // Checks the cost icons first, then the result icon at the panel position where
            // details() draws it.
            class_1799 under = itemUnder(chosen, PANEL_X + 4, 30, false, mouseX, mouseY);
            if (under.method_7960() && !chosen.result().method_7960()
                    && method_2378(PANEL_X + 4, 59, 16, 16, mouseX, mouseY)) {
                under = chosen.result();
            }
            if (!under.method_7960()) {
                graphics.method_51446(field_22793, under, mouseX, mouseY);
            }
        }
    }

    /// The stack the cursor rests on in one trade's layout. List rows are
    /// inset by 4 with their icons 2 lower; the detail panel also skips the
    /// struck-through base price.
    private class_1799 itemUnder(TradeTerms terms, int x, int y, boolean listRow,
                                 int mouseX, int mouseY) {
        // The list row inset (4) and the icon drop (2) must stay equal to those in row(), and the
        // panel start must stay equal to the x in details(). Otherwise the tooltips point at the
        // wrong stack.
        int px = x + (listRow ? 4 : 0);
        int itemY = listRow ? y + 2 : y;
        if (terms.price() > 0) {
            // Measures the base price without its strike styling, just as the price widths are
            // measured.
            if (!listRow && terms.basePrice() != terms.price()) {
                px += field_22793.method_27525(money(terms.basePrice())) + 3;
            }
            px += field_22793.method_27525(money(terms.price())) + 3;
        }
        for (class_1799 cost : new class_1799[]{terms.costA(), terms.costB()}) {
            if (!cost.method_7960()) {
                if (method_2378(px, itemY, 16, 16, mouseX, mouseY)) return cost;
                px += 18;
            }
        }
        // Only list rows check the result here. The caller checks the detail panel's result
        // itself.
        if (listRow && !terms.result().method_7960()
                && method_2378(x + RESULT_X, itemY, 16, 16, mouseX, mouseY)) {
            return terms.result();
        }
        return class_1799.field_8037;
    }

    /// The emerald price the offer carries, for the "instead of" tooltip:
    /// every emerald stack of the offer, by raw stack size.
    private static class_2561 insteadOf(class_1914 offer) {
        // Sums the raw counts of the stacks that TradeTerms.isEmerald accepts among the offer's
        // three stacks. For example, 3 and 2 give 5.
        int emeralds = 0;
        for (class_1799 stack : new class_1799[]{offer.method_19272(), offer.method_8247(), offer.method_8250()}) {
            if (TradeTerms.isEmerald(stack)) emeralds += stack.method_7947();
        }
        return class_2561.method_43469("tradery.villager_trade.instead_of",
                emeralds, class_1802.field_8687.method_7864(new class_1799(class_1802.field_8687)));
    }

    /**
     * Without a currency view, the amount is shown as a bare number.
     */
    private class_5250 money(long amount) {
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        return currency != null ? currency.money(amount) : class_2561.method_43470(String.valueOf(amount));
    }

    /**
     * Compares against the net cost, so a payout offsets the price. A price of 50 with a payout of
     * 20 needs a balance of 30.
     */
    private static boolean affordable(TradeTerms terms) {
        return ClientEconomy.balance() >= terms.price() - terms.payout();
    }

    /**
     * The villager's wallet must cover only what it pays out net. A payout of 80 against a price
     * of 30 needs at least 50 in the wallet.
     */
    private static boolean walletCovers(TradeTerms terms, VillagerTradeMenu.Data data) {
        return terms.payout() - terms.price() <= data.wallet();
    }

    // --- selection, scrolling & owned-material counting ---

    @Override
    protected void method_37432() {
        super.method_37432();
        // Recounting here keeps the "you have" line current as the inventory changes while the
        // screen is open.
        refreshOwned();
    }

    private void refreshOwned() {
        List<TradeTerms> all = terms();
        if (selected >= all.size()) {
            ownedOfSelected = 0;
            return;
        }
        TradeTerms chosen = all.get(selected);
        class_1914 offer = offers().get(selected);
        // Uses the same choice of cost as details(). orElseThrow relies on the offer having a
        // secondary cost whenever costA is empty and costB is not.
        class_1799 cost = !chosen.costA().method_7960() ? chosen.costA() : chosen.costB();
        ownedOfSelected = cost.method_7960() ? 0 : owned(!chosen.costA().method_7960()
                ? ItemCost.primary(offer) : ItemCost.secondary(offer).orElseThrow());
    }

    /**
     * Counts only the stacks that ItemCost.test accepts, so a stack that does not match the cost
     * does not count.
     */
    private long owned(ItemCost cost) {
        return StackMath.countMatching(field_22787.field_1724.method_31548().field_7547, cost::test);
    }

    private int rowAt(double mouseX, double mouseY) {
        double x = mouseX - field_2776 - LIST_X;
        double y = mouseY - field_2800 - LIST_Y;
        // Outside the 150 x 140 list area, the result is -1.
        if (x < 0 || x >= ROW_W || y < 0 || y >= ROWS * ROW_H) {
            return -1;
        }
        // For example, a local y of 45 is row 2, and with scrollOff 3 that gives offer 5. A blank
        // row past the last offer also gives -1.
        int index = scrollOff + (int) (y / ROW_H);
        return index < offers().size() ? index : -1;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int row = rowAt(mouseX, mouseY);
        // Only button 0 on a row changes the selection. Other clicks fall through to the scroller
        // check and the parent.
        if (row >= 0 && button == 0) {
            // Double-click: two clicks on one row within DOUBLE_CLICK_MS
            // trade once with the selection.
            long now = class_156.method_658();
            // lastClickTime is updated on every click, so a quick third click on the same row
            // counts as another double-click and trades again.
            boolean doubleClick = row == lastClickRow && now - lastClickTime < DOUBLE_CLICK_MS;
            lastClickRow = row;
            lastClickTime = now;
            // The selection and the owned count are updated before trade() runs, so a double-click
            // trades the row just clicked.
            selected = row;
            refreshOwned();
            if (doubleClick) {
                trade(false);
            }
            return true;
        }
        // The 6-pixel gutter column starts a drag only when the list can scroll, and the first
        // click already moves the list.
        if (maxScroll() > 0
                && mouseX >= field_2776 + SCROLL_X && mouseX < field_2776 + SCROLL_X + 6
                && mouseY >= field_2800 + LIST_Y && mouseY < field_2800 + LIST_Y + ROWS * ROW_H) {
            dragging = true;
            scrollTo(mouseY);
            return true;
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (dragging) {
            scrollTo(mouseY);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Cleared on any button release, so a drag cannot outlast the press.
        dragging = false;
        return super.method_25406(mouseX, mouseY, button);
    }

    private void scrollTo(double mouseY) {
        // Centres the handle on the cursor over the 113 pixels of travel. A local y of 70 gives
        // (70 - 13.5) / 113 = 0.5.
        float position = (float) (mouseY - field_2800 - LIST_Y - SCROLLER_H * 0.5) / (ROWS * ROW_H - SCROLLER_H);
        // Continuing the example, 0.5 with a maxScroll of 6 rounds to 3. A cursor above or below
        // the gutter clamps to 0 or to maxScroll.
        scrollOff = class_3532.method_15340(Math.round(position * maxScroll()), 0, maxScroll());
    }

    @Override
    public boolean method_25401(double x, double y, double scrollY) {
        // Scrolling moves the list only when the parent did not handle it. Positive scrollY moves
        // up, and the int cast truncates fractions, so a scrollOff of 3 with 0.5 gives 2.
        if (super.method_25401(x, y, scrollY)) {
            return true;
        }
        scrollOff = class_3532.method_15340((int) (scrollOff - scrollY), 0, maxScroll());
        return true;
    }
}
