/*
 * Edits a vending machine for its owner. The chest-wide left panel holds the stock grid, takings
 * row and player inventory, and the 146-pixel right panel holds the sample slots, step buttons,
 * price box, four toggles and Save. Step buttons and toggles send button ids through method_2900
 * with the menu's field_7763. refreshWidgets reads the menu's priceMode, buyback, animation and
 * villagers values at init and on every method_37432 call, relabels the toggles, and swaps the
 * price box for the price-item buttons. Save sends a VendingSavePayload with a price parsed from
 * the box, or shows a local error when the text does not parse. Results from showResult are drawn
 * for eight seconds.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.menu.VendingOwnerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.util.MoneyText;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.VendingBlockEntity;

import java.util.List;
import java.util.Locale;
import java.util.OptionalLong;

import net.minecraft.class_1661;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/**
 * The vending machine's owner editor: stock and takings in Minecraft slots on the left; on the right
 * the goods and price-item samples with their -/+ buttons, the price box, the toggles and Save.
 * Everything but the price is a draft the menu keeps; Save sends the price with it.
 */
public class VendingOwnerScreen extends class_465<VendingOwnerMenu>
        implements VendingResultView, GhostTargets.TraderyGhostScreen {
    private static final int CHEST_WIDTH = 176;
    private static final int PANEL_WIDTH = 146;
    /**
     * MINUS_X and PLUS_X are 16 apart, so the two 14-pixel step buttons leave a two-pixel gap.
     */
    private static final int MINUS_X = 205;
    private static final int PLUS_X = 221;
    /**
     * The price box starts at MINUS_X and is 64 wide, so it covers the price row's step buttons;
     * refreshWidgets shows only one of the two at a time.
     */
    private static final int BOX_W = 64;
    private static final int OK = 0xFF207020;
    private static final int ERROR = 0xFFA02020;

    /**
     * Only the price row's -/+ pair is kept, because only that pair is hidden and shown with the
     * price mode; the goods pair always stays.
     */
    private final class_4185[] priceItemButtons = new class_4185[2];
    private class_342 priceBox;
    private class_4185 modeButton;
    private class_4185 buybackButton;
    private class_4185 animationButton;
    private class_4185 villagersButton;

    private class_2561 resultMessage = class_2561.method_43473();
    private boolean resultSuccess;
    private long resultAt;

    public VendingOwnerScreen(VendingOwnerMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        // 176 + 146 = 322 pixels: chest panel plus side panel.
        this.field_2792 = CHEST_WIDTH + PANEL_WIDTH;
        this.field_2779 = VendingOwnerMenu.INVENTORY_TOP + 83;
        // The inventory label goes 11 pixels above the inventory grid.
        this.field_25270 = VendingOwnerMenu.INVENTORY_TOP - 11;
    }

    /** The animation's name, as the display screen shows it too. */
    public static class_2561 animationName(DisplayAnimation animation) {
        // Locale.ROOT keeps the key stable under locales with their own case rules; a constant
        // named FOO gives "tradery.animation.foo".
        return class_2561.method_43471("tradery.animation." + animation.name().toLowerCase(Locale.ROOT));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The goods steps are buttons 0-3 and the price item's 4-7: -1, +1, -8, +8 (sneak for 8).
        stepButtons(0, VendingOwnerMenu.GOODS_Y);
        // The price row's ids start at VendingOwnerMenu.STEPS, right after the goods row's ids.
        class_4185[] price = stepButtons(VendingOwnerMenu.STEPS, VendingOwnerMenu.PRICE_ITEM_Y);
        priceItemButtons[0] = price[0];
        priceItemButtons[1] = price[1];

        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        // With no currency view, two decimals are assumed; save falls back to the same two.
        int decimals = currency != null ? currency.decimals() : 2;
        priceBox = new class_342(field_22793, field_2776 + MINUS_X, field_2800 + VendingOwnerMenu.PRICE_ITEM_Y,
                BOX_W, 16, class_2561.method_43471("tradery.screen.price"));
        priceBox.method_1880(20);
        long saved = field_2797.data().settings().price();
        // A saved 0 leaves the box text empty. Other prices go through Money.toMajor, and then
        // stripTrailingZeros writes 12.50 as 12.5; toPlainString keeps a stripped whole value such
        // as 100 from coming out as 1E+2.
        priceBox.method_1852(saved == 0 ? "" : Money.toMajor(saved, decimals).stripTrailingZeros().toPlainString());
        priceBox.method_47404(class_2561.method_43470("0"));
        method_37063(priceBox);

        // The toggle column starts eight pixels into the side panel, 64 pixels down, with rows 20
        // apart and Save at y + 60.
        int x = field_2776 + CHEST_WIDTH + 8;
        int y = field_2800 + 64;
        // Mode and buyback share one row: 64 + 2 + 64 = 130, the same width as the full-width
        // buttons below.
        modeButton = method_37063(button(VendingOwnerMenu.TOGGLE_PRICE_MODE, x, y, 64));
        buybackButton = method_37063(button(VendingOwnerMenu.TOGGLE_BUYBACK, x + 66, y, 64));
        animationButton = method_37063(button(VendingOwnerMenu.CYCLE_ANIMATION, x, y + 20, 130));
        villagersButton = method_37063(button(VendingOwnerMenu.TOGGLE_VILLAGERS, x, y + 40, 130));
        method_37063(class_4185.method_46430(class_2561.method_43471("tradery.screen.save"), b -> save())
                .method_46434(x, y + 60, 130, 18).method_46431());
        // The toggles are built with empty labels, so they need this call to get their text before
        // the first tick.
        refreshWidgets();
    }

    private class_4185[] stepButtons(int first, int rowY) {
        class_4185[] pair = new class_4185[2];
        for (int plus = 0; plus < 2; plus++) {
            // A fixed copy for the lambda, since plus changes.
            int step = plus;
            // The minus button sends first and the plus button sends first + 1; when method_25442
            // is true, 2 more is added, so the goods plus sends 1 or 3.
            pair[plus] = method_37063(class_4185.method_46430(class_2561.method_43470(plus == 0 ? "-" : "+"),
                            b -> click(first + step + (class_437.method_25442() ? 2 : 0)))
                    .method_46434(field_2776 + (plus == 0 ? MINUS_X : PLUS_X), field_2800 + rowY + 1, 14, 14)
                    .method_46431());
        }
        return pair;
    }

    private class_4185 button(int id, int x, int y, int width) {
        // The label starts empty; refreshWidgets fills it.
        return class_4185.method_46430(class_2561.method_43473(), b -> click(id)).method_46434(x, y, width, 18).method_46431();
    }

    private void click(int buttonId) {
        field_22787.field_1761.method_2900(field_2797.field_7763, buttonId);
    }

    /** Money prices come from the box; a box that does not parse sends nothing. Item prices need none. */
    private void save() {
        // Stays 0 in ITEM mode and also when the box is blank, so a cleared box in CURRENCY mode
        // sends a price of 0.
        long price = 0;
        String text = priceBox.method_1882().trim();
        if (field_2797.priceMode() == PriceMode.CURRENCY && !text.isEmpty()) {
            ClientEconomy.CurrencyView currency = ClientEconomy.currency();
            OptionalLong parsed = Money.parse(text, currency != null ? currency.decimals() : 2);
            // On a parse failure the error is shown here and nothing is sent.
            if (parsed.isEmpty()) {
                showResult(false, class_2561.method_43469("tradery.error.bad_amount", text));
                return;
            }
            price = parsed.getAsLong();
        }
        Platform.get().sendToServer(new TraderyPayloads.VendingSavePayload(field_2797.field_7763, price));
    }

    @Override
    public void showResult(boolean success, class_2561 message) {
        this.resultSuccess = success;
        this.resultMessage = message;
        this.resultAt = System.currentTimeMillis();
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        // The toggles change through the menu's synced data, so the labels follow every tick.
        refreshWidgets();
    }

    private void refreshWidgets() {
        boolean items = field_2797.priceMode() == PriceMode.ITEM;
        priceItemButtons[0].field_22764 = items;
        priceItemButtons[1].field_22764 = items;
        // Both of the box's flags follow the mode together, so in ITEM mode the box is neither
        // shown nor has field_22763 set.
        priceBox.field_22764 = !items;
        priceBox.field_22763 = !items;
        modeButton.method_25355(class_2561.method_43471(items ? "tradery.screen.price_items" : "tradery.screen.price_money"));
        buybackButton.method_25355(class_2561.method_43471(field_2797.buyback() ? "tradery.screen.buyback" : "tradery.screen.selling"));
        animationButton.method_25355(class_2561.method_43469("tradery.screen.animation", animationName(field_2797.animation())));
        // Four keys come from the two flags; for example, villagers on with buyback on gives
        // "tradery.screen.villagers_sell_on".
        villagersButton.method_25355(class_2561.method_43471(field_2797.villagers()
                ? (field_2797.buyback() ? "tradery.screen.villagers_sell_on" : "tradery.screen.villagers_on")
                : (field_2797.buyback() ? "tradery.screen.villagers_sell_off" : "tradery.screen.villagers_off")));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        int x = field_2776;
        int y = field_2800;
        Panels.panel(graphics, x, y, CHEST_WIDTH, field_2779);
        // Thirty-six frames: an index below STOCK_SIZE goes to grid row i / 9 from GRID_TOP, and
        // any other index goes on the REVENUE_TOP row. Each frame's column is i % 9, so the
        // takings row starts at column STOCK_SIZE % 9.
        for (int i = 0; i < 36; i++) {
            Panels.slot(graphics, x + VendingOwnerMenu.GRID_LEFT + i % 9 * 18,
                    y + (i < VendingBlockEntity.STOCK_SIZE ? VendingOwnerMenu.GRID_TOP + i / 9 * 18 : VendingOwnerMenu.REVENUE_TOP));
        }
        Panels.inventory(graphics, x + VendingOwnerMenu.GRID_LEFT, y + VendingOwnerMenu.INVENTORY_TOP);
        Panels.panel(graphics, x + CHEST_WIDTH, y, PANEL_WIDTH, field_2779);
        Panels.ghostSlot(graphics, x + VendingOwnerMenu.SAMPLE_X, y + VendingOwnerMenu.GOODS_Y);
        // The price-item sample is framed only in ITEM mode, matching the step buttons that
        // refreshWidgets shows.
        if (field_2797.priceMode() == PriceMode.ITEM) {
            Panels.ghostSlot(graphics, x + VendingOwnerMenu.SAMPLE_X, y + VendingOwnerMenu.PRICE_ITEM_Y);
        }
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        // The title is fitted to 176 - 16 = 160 pixels, so it stays inside the chest panel.
        graphics.method_51439(field_22793, Panels.fit(field_22793, field_22785, CHEST_WIDTH - 16), field_25267, field_25268,
                0xFF404040, false);
        graphics.method_51439(field_22793, field_29347, field_25269, field_25270, 0xFF404040, false);
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        if (field_2797.priceMode() == PriceMode.CURRENCY && currency != null) {
            // The coin goes two pixels right of the box, at 205 + 64 + 2 = 271, and four pixels
            // down so it lines up with the box text.
            graphics.method_51439(field_22793, MoneyText.coin(currency.symbol()), MINUS_X + BOX_W + 2,
                    VendingOwnerMenu.PRICE_ITEM_Y + 4, 0xFF404040, false);
        }
        // The toggles start at 64, and Save ends at 64 + 60 + 18 = 142, so the fee line at 144
        // sits just under Save.
        int bottom = 64 + 80;
        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43469("tradery.screen.fee", field_2797.data().feePercent()), 130),
                CHEST_WIDTH + 8, bottom, 0xFF707070, false);
        if (!resultMessage.getString().isEmpty() && System.currentTimeMillis() - resultAt < 8000) {
            List<class_5481> lines = field_22793.method_1728(resultMessage, 132);
            // Up to two wrapped lines of 132 pixels, at bottom + 12 and bottom + 22.
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                graphics.method_51430(field_22793, lines.get(i), CHEST_WIDTH + 7, bottom + 12 + i * 10,
                        resultSuccess ? OK : ERROR, false);
            }
        }
    }

    /** Typing goes to the price box while it has focus; Escape still closes. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (priceBox.method_1885() && priceBox.method_25370() && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            // Returning true keeps super from seeing the key while the box takes input.
            priceBox.method_25404(keyCode, scanCode, modifiers);
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public int left() {
        // This is the same origin that method_2389 adds to the sample slots' offsets, so
        // ghost-slot hit areas match where the slots are drawn.
        return field_2776;
    }

    @Override
    public int top() {
        return field_2800;
    }
}
