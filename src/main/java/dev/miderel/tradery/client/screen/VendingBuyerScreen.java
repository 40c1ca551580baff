/*
 * Shows one vending offer to a customer and gives it three buttons that send ids 0, 1 and 2
 * through method_2900 together with the menu's field_7763. At init each button's field_22764 takes
 * whether the machine is configured. refreshButtons sets field_22763 on all three at init and
 * again on every method_37432 call, from the menu's available and affordable counts. showResult
 * stores a message, its outcome and its time, and method_2388 draws that message under the balance
 * line for six seconds. The goods item drawn at (12, ROW_Y + 4) in method_2388 lines up with the
 * slot frame that method_2389 draws at field_2776 + 12, so method_2388 works in coordinates
 * relative to the panel's corner.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.client.VendingHint;
import dev.miderel.tradery.menu.VendingBuyerMenu;
import dev.miderel.tradery.vending.VendingSettings;

import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

/**
 * The vending machine's buyer screen: its one offer, with the counter's three buttons (one trade,
 * eight, as many as possible) that buy, or sell into a buyback machine.
 */
public class VendingBuyerScreen extends class_465<VendingBuyerMenu> implements VendingResultView {
    private static final int PAD = 8;
    private static final int ROW_Y = 18;
    private static final int ROW_H = 26;
    private static final int TEXT_X = 32;
    /**
     * Buttons sit at 148, 174 and 200 with widths 24, 24 and 28, so they end at 172, 198 and 228:
     * two pixels between them and PAD's eight pixels before the 236-wide edge.
     */
    private static final int[] BUTTON_X = {148, 174, 200};
    private static final int[] BUTTON_W = {24, 24, 28};
    /**
     * 148 - 32 - 4 = 112 pixels, so offer and stock text stop four pixels short of the first
     * button.
     */
    private static final int TEXT_W = BUTTON_X[0] - TEXT_X - 4;
    private static final int OK = 0xFF207020;
    private static final int ERROR = 0xFFA02020;
    private static final int MUTED = 0xFF5A5A5A;

    /**
     * Indexed by amount, in the same order as BUTTON_X, BUTTON_W, the labels and the tooltip
     * suffixes.
     */
    private final class_4185[] buttons = new class_4185[3];
    /**
     * Kept until showResult replaces it; method_2388 draws it only when its string is non-empty
     * and less than six seconds old.
     */
    private class_2561 resultMessage = class_2561.method_43473();
    private boolean resultSuccess;
    private long resultAt;

    public VendingBuyerScreen(VendingBuyerMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        this.field_2792 = 236;
        // 18 + 26 + 30 = 74: the offer row ends at 44, and the 30 pixels below hold the balance at
        // +2 and the result line at +14.
        this.field_2779 = ROW_Y + ROW_H + 30;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // Read once here, so the buttons' field_22764 is not revisited later; refreshButtons
        // touches only field_22763.
        boolean configured = field_2797.data().settings().isConfigured();
        // Picks the tooltip key family, for example "tradery.screen.sell_eight" for the second
        // button of a buyback machine.
        String verb = field_2797.data().settings().isBuyback() ? "sell" : "buy";
        class_2561[] labels = {class_2561.method_43470("×1"), class_2561.method_43470("×8"),
                class_2561.method_43471("tradery.screen.max_short")};
        String[] tips = {"_one", "_eight", "_max"};
        for (int amount = 0; amount < 3; amount++) {
            // A copy of the loop variable, which the lambda cannot capture because it changes.
            int id = amount;
            // Each label is fitted to its button width minus 4, so the max label is cut with an
            // ellipsis when it passes 24 pixels.
            buttons[amount] = method_37063(class_4185.method_46430(Panels.fit(field_22793, labels[amount], BUTTON_W[amount] - 4),
                            b -> field_22787.field_1761.method_2900(field_2797.field_7763, id))
                    .method_46434(field_2776 + BUTTON_X[amount], field_2800 + ROW_Y + 5, BUTTON_W[amount], 16)
                    .method_46436(class_7919.method_47407(class_2561.method_43471("tradery.screen." + verb + tips[amount])))
                    .method_46431());
            buttons[amount].field_22764 = configured;
        }
        // Sets the flags at once so they are right before the first tick.
        refreshButtons();
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        refreshButtons();
    }

    /** One trade in stock (or room, for buyback) and one the player can pay for or deliver. */
    private void refreshButtons() {
        // Both counts must be positive; a zero in either turns off all three buttons, including
        // the max one.
        boolean can = field_2797.available() > 0 && field_2797.affordable() > 0;
        for (class_4185 button : buttons) {
            button.field_22763 = can;
        }
    }

    @Override
    public void showResult(boolean success, class_2561 message) {
        this.resultSuccess = success;
        this.resultMessage = message;
        this.resultAt = System.currentTimeMillis();
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Background first, then super's drawing, then method_2380 last so it lands on top.
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        Panels.panel(graphics, field_2776, field_2800, field_2792, field_2779);
        Panels.inset(graphics, field_2776 + PAD, field_2800 + ROW_Y, field_2792 - PAD * 2, ROW_H - 2);
        Panels.slot(graphics, field_2776 + 12, field_2800 + ROW_Y + 4);
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        int rowW = field_2792 - PAD * 2;
        // The title gets the whole row width, 236 - 16 = 220 pixels.
        graphics.method_51439(field_22793, Panels.fit(field_22793, field_22785, rowW), field_25267, field_25268, 0xFF404040, false);
        VendingSettings settings = field_2797.data().settings();
        if (!settings.isConfigured()) {
            graphics.method_51439(field_22793, Panels.fit(field_22793, class_2561.method_43471("tradery.vending.not_configured"), rowW),
                    PAD + 4, ROW_Y + 8, ERROR, false);
        } else {
            graphics.method_51427(settings.goods(), 12, ROW_Y + 4);
            graphics.method_51431(field_22793, settings.goods(), 12, ROW_Y + 4);
            graphics.method_51439(field_22793, Panels.fit(field_22793, VendingHint.offer(settings), TEXT_W), TEXT_X, ROW_Y + 3,
                    0xFF404040, false);
            int available = field_2797.available();
            // Any count of 9999 or more shows as ∞; for example 12000 gives ∞, while 0 gives "0"
            // in the ERROR colour on the next line.
            class_2561 stock = class_2561.method_43469(settings.isBuyback() ? "tradery.screen.room" : "tradery.screen.in_stock",
                    available >= 9999 ? "∞" : String.valueOf(available));
            graphics.method_51439(field_22793, Panels.fit(field_22793, stock, TEXT_W), TEXT_X, ROW_Y + 13,
                    available > 0 ? MUTED : ERROR, false);
        }
        int bottom = ROW_Y + ROW_H;
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        // With no currency view there is no balance line, but the result line keeps its fixed
        // place at bottom + 14.
        if (currency != null) {
            graphics.method_51439(field_22793, Panels.fit(field_22793,
                    class_2561.method_43469("tradery.screen.balance", currency.money(ClientEconomy.balance())), rowW),
                    PAD, bottom + 2, 0xFF404040, false);
        }
        if (!resultMessage.getString().isEmpty() && System.currentTimeMillis() - resultAt < 6000L) {
            // The message is wrapped to the row width, but only its first line is drawn.
            List<class_5481> lines = field_22793.method_1728(resultMessage, rowW);
            if (!lines.isEmpty()) {
                graphics.method_51430(field_22793, lines.get(0), PAD, bottom + 14, resultSuccess ? OK : ERROR, false);
            }
        }
    }
}
