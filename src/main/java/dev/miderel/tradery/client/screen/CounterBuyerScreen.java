/*
 * Builds the buyer's view of a counter. The constructor maps each configured offer slot to a row.
 * method_25426 creates three buy buttons per row, and each click sends a button id built from the
 * offer slot and the amount index. refreshButtons enables or disables a row's buttons from the
 * menu's available and affordable counts. method_2389 draws the panel and row boxes in absolute
 * screen coordinates, and method_2388 writes names, prices, stock, balance and the latest result
 * relative to the panel's corner. A message passed to showResult stays visible for six seconds.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.menu.CounterBuyerMenu;
import dev.miderel.tradery.vending.CounterOffer;
import dev.miderel.tradery.vending.CounterSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/**
 * The counter's buyer screen, one row per offer the owner set up.
 *
 * <p>Each offer is bought in any of three ways: one at a time, eight at a time, or as many as
 * the customer can afford. What is in stock is shown next to each row.
 */
public class CounterBuyerScreen extends class_465<CounterBuyerMenu>
        implements VendingResultView {

    private static final int PAD = 8;
    private static final int WIDTH = 236;
    private static final int TOP = 18;
    private static final int ROW_H = 26;
    /**
     * 236 - 16 = 220 pixels, so rows keep an 8-pixel margin on both sides.
     */
    private static final int ROW_W = WIDTH - PAD * 2;

    /** The icon and the buttons sit at fixed spots; the name between them takes whatever is left. */
    private static final int ICON_X = 12;
    private static final int TEXT_X = 32;
    /** Columns of the buy-one, buy-eight and buy-max buttons. */
    private static final int[] BUTTON_X = {148, 174, 200};
    /**
     * The last button ends at 200 + 28 = 228, which is exactly WIDTH - PAD.
     */
    private static final int[] BUTTON_W = {24, 24, 28};
    /** What the text column gets before it has to give way to the buttons. */
    private static final int TEXT_W = BUTTON_X[0] - TEXT_X - 4;

    /**
     * ARGB colours with full alpha.
     */
    private static final int GOLD = 0xFFE0A800;
    private static final int OK = 0xFF207020;
    private static final int ERROR = 0xFFA02020;
    private static final int MUTED = 0xFF5A5A5A;

    /** Which offer each shown row is, top to bottom — only the configured ones get a row. */
    private final int[] rowOffer;
    /**
     * Number of valid entries at the front of rowOffer. The array itself is MAX_OFFERS long.
     */
    private final int rows;

    /**
     * Indexed as [row][amount], with amount in the same order as BUTTON_X.
     */
    private final class_4185[][] buttons;

    /**
     * Stays empty until showResult is called, and method_2388 draws nothing for an empty message.
     */
    private class_2561 resultMessage = class_2561.method_43473();
    private boolean resultSuccess;
    private long resultAt;

    public CounterBuyerScreen(CounterBuyerMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        this.field_2792 = WIDTH;
        // Height must be set before the screen is laid out, so it is taken from the menu rather
        // than from the row count computed below.
        this.field_2779 = height(menu);

        CounterSettings settings = menu.data().settings();
        int[] offers = new int[CounterSettings.MAX_OFFERS];
        int count = 0;
        // Packs the configured slots upward. With only slots 0 and 3 configured, rowOffer starts
        // {0, 3} and rows is 2.
        for (int slot = 0; slot < CounterSettings.MAX_OFFERS; slot++) {
            if (settings.offer(slot).isConfigured()) {
                offers[count++] = slot;
            }
        }
        this.rowOffer = offers;
        this.rows = count;
        this.buttons = new class_4185[count][CounterBuyerMenu.AMOUNTS];
    }

    private static int height(CounterBuyerMenu menu) {
        // At least one row is reserved, so an empty counter still has room for the not-set-up
        // hint. Two offers give 18 + 52 + 30 = 100 pixels.
        int rows = Math.max(1, menu.data().settings().configuredCount());
        return TOP + rows * ROW_H + 30;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        String[] keys = {"tradery.screen.buy_one", "tradery.screen.buy_eight", "tradery.screen.buy_max"};
        class_2561[] labels = {class_2561.method_43470("×1"), class_2561.method_43470("×8"), class_2561.method_43471("tradery.screen.max_short")};

        for (int row = 0; row < rows; row++) {
            int offer = rowOffer[row];
            for (int amount = 0; amount < CounterBuyerMenu.AMOUNTS; amount++) {
                // The id carries both the offer slot and the amount index, so one number tells the
                // menu what to buy.
                int id = CounterBuyerMenu.buttonId(offer, amount);
                class_4185 button = class_4185.method_46430(Panels.fit(field_22793, labels[amount], BUTTON_W[amount] - 4), b ->
                                field_22787.field_1761.method_2900(field_2797.field_7763, id))
                        .method_46434(field_2776 + BUTTON_X[amount], field_2800 + TOP + row * ROW_H + 5,
                                BUTTON_W[amount], 16)
                        .method_46436(class_7919.method_47407(class_2561.method_43471(keys[amount])))
                        .method_46431();
                // Buttons are rebuilt on every init and stored so refreshButtons can reach them.
                buttons[row][amount] = method_37063(button);
            }
        }
        // Runs once now, so the buttons show the right state on the first frame and not only after
        // the next tick.
        refreshButtons();
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        refreshButtons();
    }

    private void refreshButtons() {
        for (int row = 0; row < rows; row++) {
            int offer = rowOffer[row];
            // All three buttons of a row share one state: they need both stock and at least one
            // affordable trade.
            boolean can = field_2797.available(offer) > 0 && field_2797.affordable(offer) > 0;
            for (class_4185 button : buttons[row]) {
                button.field_22763 = can;
            }
        }
    }

    @Override
    public void showResult(boolean success, class_2561 message) {
        this.resultSuccess = success;
        this.resultMessage = message;
        // The time stamp starts the six-second window checked in method_2388.
        this.resultAt = System.currentTimeMillis();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn last so they sit above the buttons drawn by super.
        method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        Panels.panel(graphics, field_2776, field_2800, field_2792, field_2779);
        for (int row = 0; row < rows; row++) {
            int y = field_2800 + TOP + row * ROW_H;
            // Each box is 2 pixels shorter than ROW_H, which leaves a gap between rows.
            Panels.inset(graphics, field_2776 + PAD, y, ROW_W, ROW_H - 2);
            Panels.slot(graphics, field_2776 + ICON_X, y + 4);
        }
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        // The coordinates here are relative to the panel, unlike method_2389, which adds
        // field_2776 and field_2800.
        graphics.method_51439(field_22793, Panels.fit(field_22793, field_22785, field_2792 - PAD * 2), field_25267, field_25268, 0xFF404040, false);

        CounterSettings settings = field_2797.data().settings();
        if (rows == 0) {
            graphics.method_51439(field_22793, Panels.fit(field_22793, class_2561.method_43471("tradery.hint.not_set_up"), ROW_W),
                    PAD, TOP + 8, ERROR, false);
        }

        for (int row = 0; row < rows; row++) {
            int offer = rowOffer[row];
            CounterOffer counterOffer = settings.offer(offer);
            int y = TOP + row * ROW_H;

            graphics.method_51427(counterOffer.goods(), ICON_X, y + 4);
            graphics.method_51431(field_22793, counterOffer.goods(), ICON_X, y + 4);

            graphics.method_51439(field_22793, Panels.fit(field_22793, counterOffer.goods().method_7964(), TEXT_W),
                    TEXT_X, y + 3, 0xFF404040, false);

            int available = field_2797.available(offer);
            class_2561 price = price(counterOffer);
            // The price width is capped so the stock label starts right after it. A 40-pixel price
            // puts the stock at x 78 with 112 - 46 = 66 pixels to use, and Math.max keeps that
            // width from going negative.
            int priceWidth = Math.min(field_22793.method_27525(price), TEXT_W);
            graphics.method_51439(field_22793, Panels.fit(field_22793, price, TEXT_W), TEXT_X, y + 13, GOLD, true);

            class_2561 stock = available > 0
                    ? class_2561.method_43469("tradery.counter.left", count(available))
                    : class_2561.method_43471("tradery.hint.sold_out");
            int stockX = TEXT_X + priceWidth + 6;
            graphics.method_51439(field_22793, Panels.fit(field_22793, stock, Math.max(0, TEXT_W - priceWidth - 6)),
                    stockX, y + 13, available > 0 ? MUTED : ERROR, false);
        }

        // Uses the same one-row minimum as height, so the balance and result lines fit inside the
        // 30 pixels reserved below the rows.
        int bottom = TOP + Math.max(1, rows) * ROW_H;
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        if (currency != null) {
            graphics.method_51439(field_22793, Panels.fit(field_22793,
                            class_2561.method_43469("tradery.screen.balance", currency.money(ClientEconomy.balance())), ROW_W),
                    PAD, bottom + 2, 0xFF404040, false);
        }

        // Only the first wrapped line of the message is drawn, and only for 6000 ms after
        // showResult.
        if (!resultMessage.getString().isEmpty()
                && System.currentTimeMillis() - resultAt < 6000L) {
            List<class_5481> lines = field_22793.method_1728(resultMessage, ROW_W);
            if (!lines.isEmpty()) {
                graphics.method_51430(field_22793, lines.get(0), PAD, bottom + 14,
                        resultSuccess ? OK : ERROR, false);
            }
        }
    }

    /** Free offers say so; otherwise the price in the client's currency, or the plain number when none is known. */
    private static class_2561 price(CounterOffer offer) {
        // A price of exactly zero is labelled free whatever the currency.
        if (offer.price() == 0) {
            return class_2561.method_43471("tradery.vending.free");
        }
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        return currency != null
                ? currency.money(offer.price())
                : class_2561.method_43470(String.valueOf(offer.price()));
    }

    private static class_2561 count(int value) {
        // Counts of 9999 or more show as an infinity sign rather than a number.
        return value >= 9999 ? class_2561.method_43470("∞") : class_2561.method_43470(String.valueOf(value));
    }

    @Override
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {
        super.method_2380(graphics, mouseX, mouseY);

        for (int row = 0; row < rows; row++) {
            int offer = rowOffer[row];
            CounterOffer counterOffer = field_2797.data().settings().offer(offer);
            int y = TOP + row * ROW_H;

            // The icon area shows the stack's own tooltip. The name and price area, which excludes
            // the buttons, shows a trade summary instead.
            if (method_2378(ICON_X, y + 4, 16, 16, mouseX, mouseY)) {
                graphics.method_51446(field_22793, counterOffer.goods(), mouseX, mouseY);
            } else if (method_2378(TEXT_X, y + 2, TEXT_W, ROW_H - 4, mouseX, mouseY)) {
                List<class_2561> lines = new ArrayList<>();
                // Reads as "<perTrade> × <item name>", for example "8 × " followed by the item's
                // name.
                class_5250 goods = class_2561.method_43470(counterOffer.perTrade() + " × ")
                        .method_10852(counterOffer.goods().method_7964());
                lines.add(goods);
                lines.add(class_2561.method_43469("tradery.screen.per_trade", counterOffer.perTrade())
                        .method_27692(class_124.field_1080));
                lines.add(class_2561.method_43469("tradery.screen.in_stock", count(field_2797.available(offer)))
                        .method_27692(class_124.field_1080));
                lines.add(class_2561.method_43469("tradery.screen.you_afford", count(field_2797.affordable(offer)))
                        .method_27692(class_124.field_1080));
                graphics.method_51434(field_22793, lines, mouseX, mouseY);
            }
        }
    }
}
