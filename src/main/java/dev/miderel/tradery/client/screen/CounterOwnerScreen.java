/*
 * Lets the counter owner set prices for up to CounterSettings.MAX_OFFERS sample slots. The init
 * step builds a minus button, a plus button and a price text box for each offer row, then a
 * villager toggle and a save button. The minus, plus and villager buttons only send button ids
 * through click. Save parses every price box with the current currency's decimals and sends one
 * CounterSavePayload holding a price per row. Each tick refreshWidgets hides the controls of rows
 * whose sample slot is empty, and a message passed to showResult is drawn by the label pass for
 * eight seconds.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.menu.GhostSlot;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.util.MoneyText;
import dev.miderel.tradery.vending.CounterSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_5481;
import net.minecraft.class_7919;

import org.lwjgl.glfw.GLFW;

/**
 * Owner editor. The goods slots and the inventory are the Minecraft slots;
 * the six price boxes beside them set a price per sample slot.
 */
public class CounterOwnerScreen extends class_465<CounterOwnerMenu>
        implements VendingResultView, GhostTargets.TraderyGhostScreen {

    private static final int CHEST_WIDTH = 176;
    private static final int PANEL_WIDTH = 146;
    /**
     * Left edge for text and buttons inside the pricing panel: 8 pixels past the panel border at
     * 176, so 184 from the gui corner.
     */
    private static final int PANEL_INNER = CHEST_WIDTH + 8;
    /**
     * Row columns from the gui corner: minus at 205 and plus at 221, each 14 wide. The price box
     * runs from 239 to 303, and the currency symbol is drawn at 305.
     */
    private static final int MINUS_X = 205;
    private static final int PLUS_X = 221;
    private static final int PRICE_X = 239;
    private static final int PRICE_W = 64;
    /** The button row under the offers panel, relative to the top of the gui. */
    private static final int BOTTOM_Y = 153;
    /**
     * Width of the villager toggle; buttons on the bottom row are ICON_BUTTON + 2 = 18 pixels
     * high.
     */
    private static final int ICON_BUTTON = 16;

    /**
     * ARGB colours; OK and ERROR colour the result message according to the success flag.
     */
    private static final int GRAY = 0xFF707070;
    private static final int OK = 0xFF207020;
    private static final int ERROR = 0xFFA02020;

    /**
     * Partly transparent gray laid over the villager icon while villagers are off.
     */
    private static final int ICON_OFF_SHADE = 0xB0505050;
    private static final class_1799 VILLAGER_ICON = new class_1799(class_1802.field_8086);

    /**
     * Indexed by offer row. The slots stay null until the init step fills them, so refreshWidgets,
     * focusedPriceBox and save must not run before it.
     */
    private final class_342[] priceBoxes = new class_342[CounterSettings.MAX_OFFERS];
    private final class_4185[] minusButtons = new class_4185[CounterSettings.MAX_OFFERS];
    private final class_4185[] plusButtons = new class_4185[CounterSettings.MAX_OFFERS];
    private class_4185 villagersButton;

    /**
     * The empty text means there is no result to show; resultAt holds wall-clock milliseconds and
     * is checked against the 8000 ms window.
     */
    private class_2561 resultMessage = class_2561.method_43473();
    private boolean resultSuccess;
    private long resultAt;

    public CounterOwnerScreen(CounterOwnerMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        // The pricing panel extends to the right of the chest UI.
        this.field_2792 = CHEST_WIDTH + PANEL_WIDTH;
        // 209 is also the height of the pricing panel drawn in the background and the lower bound
        // of the outside-click test.
        this.field_2779 = 209;
        // Inventory label at y 74, so it clears the 102 pixel area to its left.
        this.field_25270 = CHEST_WIDTH - 102;
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        // Falls back to two decimals when the client has no currency view. Save uses the same
        // fallback, so a price shown here parses back to the same value.
        int decimals = currency != null ? currency.decimals() : 2;

        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            // Copied into a local so each row's button lambdas keep that row's index rather than
            // the loop variable.
            int index = i;
            // Absolute y of the row: the gui top plus the menu's per-row offset, so the buttons
            // and box line up with sample slot i.
            int rowY = this.field_2800 + CounterOwnerMenu.sampleY(i);

            // Holding shift while clicking sends MINUS_8 instead of MINUS; either action is
            // combined with the row index by CounterOwnerMenu.buttonId.
            this.minusButtons[i] = this.method_37063(class_4185.method_46430(
                            class_2561.method_43470("-"),
                            button -> click(CounterOwnerMenu.buttonId(index,
                                    class_437.method_25442() ? CounterOwnerMenu.MINUS_8 : CounterOwnerMenu.MINUS)))
                    .method_46434(this.field_2776 + MINUS_X, rowY + 1, 14, 14)
                    .method_46431());
            this.plusButtons[i] = this.method_37063(class_4185.method_46430(
                            class_2561.method_43470("+"),
                            button -> click(CounterOwnerMenu.buttonId(index,
                                    class_437.method_25442() ? CounterOwnerMenu.PLUS_8 : CounterOwnerMenu.PLUS)))
                    .method_46434(this.field_2776 + PLUS_X, rowY + 1, 14, 14)
                    .method_46431());

            class_342 box = new class_342(this.field_22793, this.field_2776 + PRICE_X, rowY, PRICE_W, 16,
                    class_2561.method_43471("tradery.screen.price"));
            box.method_1880(20);
            long price = this.field_2797.data().settings().offer(i).price();
            // A zero price leaves the box empty, so only the "0" placeholder shows. Other prices
            // pass through stripTrailingZeros and toPlainString, so a value like 12.50 appears as
            // 12.5 and never in exponent form.
            box.method_1852(price == 0 ? "" : Money.toMajor(price, decimals)
                    .stripTrailingZeros().toPlainString());
            box.method_47404(class_2561.method_43470("0"));
            this.priceBoxes[i] = this.method_37063(box);
        }

        // Has no text, because the label pass draws the villager item over it and refreshWidgets
        // sets its tooltip.
        this.villagersButton = this.method_37063(class_4185.method_46430(class_2561.method_43473(),
                        button -> click(CounterOwnerMenu.TOGGLE_VILLAGERS))
                .method_46434(this.field_2776 + PANEL_INNER, this.field_2800 + BOTTOM_Y,
                        ICON_BUTTON, ICON_BUTTON + 2)
                .method_46431());

        // Starts 2 pixels right of the toggle at 184 + 16 + 2 = 202 and is 112 wide, so it ends at
        // 314, inside the 322-pixel total width.
        this.method_37063(class_4185.method_46430(
                        class_2561.method_43471("tradery.screen.save"), button -> save())
                .method_46434(this.field_2776 + PANEL_INNER + ICON_BUTTON + 2,
                        this.field_2800 + BOTTOM_Y,
                        112, ICON_BUTTON + 2)
                .method_46431());

        // Runs once here so empty rows start hidden instead of appearing until the first tick.
        refreshWidgets();
    }

    /**
     * Shared by the minus, plus and villager buttons; save sends its own payload instead.
     */
    private void click(int buttonId) {
        this.field_22787.field_1761.method_2900(this.field_2797.field_7763, buttonId);
    }

    /**
     * Builds exactly MAX_OFFERS prices in row order. A row with an empty sample slot or a blank
     * box becomes 0, and the others go through Money.parse. The first text that fails to parse
     * shows an error and aborts the whole save, so nothing is sent for partly valid input.
     */
    private void save() {
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        int decimals = currency != null ? currency.decimals() : 2;

        List<Long> prices = new ArrayList<>(CounterSettings.MAX_OFFERS);
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            String text = this.priceBoxes[i].method_1882().trim();
            if (this.field_2797.sample(i).method_7960() || text.isEmpty()) {
                prices.add(0L);
                continue;
            }
            OptionalLong parsed = Money.parse(text, decimals);
            if (parsed.isEmpty()) {
                showResult(false, class_2561.method_43469("tradery.error.bad_amount", text));
                return;
            }
            prices.add(parsed.getAsLong());
        }
        Platform.get().sendToServer(new TraderyPayloads.CounterSavePayload(this.field_2797.field_7763, prices));
    }

    /**
     * Only records the message, the flag and the time. The label pass draws it while it is under
     * 8000 ms old, and a later call replaces an earlier message.
     */
    @Override
    public void showResult(boolean success, class_2561 message) {
        this.resultSuccess = success;
        this.resultMessage = message;
        this.resultAt = System.currentTimeMillis();
    }

    @Override
    protected void method_37432() {
        super.method_37432();
        // Repeated every tick so the row controls follow sample slots that change while the screen
        // is open.
        refreshWidgets();
    }

    /**
     * A row's visibility follows whether its sample is empty. The price box gets the value in two
     * flags, each button only in one. The villager tooltip is rebuilt each time, with the on or
     * off text followed on a new line by the general villager tip.
     */
    private void refreshWidgets() {
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            boolean set = !this.field_2797.sample(i).method_7960();
            this.priceBoxes[i].field_22764 = set;
            this.priceBoxes[i].field_22763 = set;
            this.minusButtons[i].field_22764 = set;
            this.plusButtons[i].field_22764 = set;
        }
        this.villagersButton.method_47400(class_7919.method_47407(
                class_2561.method_43471(this.field_2797.villagers()
                                ? "tradery.screen.villagers_on"
                                : "tradery.screen.villagers_off")
                        .method_27693("\n")
                        .method_10852(class_2561.method_43471("tradery.counter.villagers_tip")
                                .method_27692(class_124.field_1080))));
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Called after super so the tooltips are drawn above the widgets.
        this.method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.field_2776;
        int y = this.field_2800;

        // Chest part: three rows of nine slots and the player inventory.
        Panels.panel(graphics, x, y, CHEST_WIDTH, CounterOwnerMenu.CHEST_HEIGHT);
        // A 3 by 9 grid with 18-pixel spacing from the menu's grid origin, then the player
        // inventory below it.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                Panels.slot(graphics, x + CounterOwnerMenu.GRID_LEFT + col * 18, y + CounterOwnerMenu.GRID_TOP + row * 18);
            }
        }
        Panels.inventory(graphics, x + CounterOwnerMenu.GRID_LEFT, y + CounterOwnerMenu.INVENTORY_TOP);

        // Pricing panel.
        Panels.panel(graphics, x + CHEST_WIDTH, y, PANEL_WIDTH, this.field_2779);
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            Panels.ghostSlot(graphics, x + CounterOwnerMenu.SAMPLE_X, y + CounterOwnerMenu.sampleY(i));
        }
    }

    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        // Coordinates in this pass are relative to the gui corner, while widgets placed in init
        // use absolute positions. This is why the villager button position is converted back
        // further down.
        graphics.method_51439(this.field_22793,
                Panels.fit(this.field_22793, this.field_22785, CHEST_WIDTH - 16), this.field_25267, this.field_25268,
                0xFF404040, false);
        graphics.method_51439(this.field_22793, this.field_29347,
                this.field_25269, this.field_25270, 0xFF404040, false);

        graphics.method_51439(this.field_22793,
                Panels.fit(this.field_22793, class_2561.method_43471("tradery.counter.offers"), 130),
                PANEL_INNER, 6, 0xFF404040, false);

        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        // Empty rows get gray placeholder text where the hidden buttons and box would be. Filled
        // rows get the currency symbol after the price box, but only when a currency view is
        // known.
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            int y = CounterOwnerMenu.sampleY(i);
            if (this.field_2797.sample(i).method_7960()) {
                graphics.method_51439(this.field_22793,
                        Panels.fit(this.field_22793, class_2561.method_43471("tradery.counter.empty_offer"),
                                106),
                        MINUS_X + 2, y + 4, GRAY, false);
            } else if (currency != null) {
                graphics.method_51439(this.field_22793, MoneyText.coin(currency.symbol()),
                        PRICE_X + PRICE_W + 2, y + 4, 0xFF404040, false);
            }
        }

        // Villager toggle icon, dimmed when disabled.
        int iconX = this.villagersButton.method_46426() - this.field_2776;
        // The extra pixel centres the 16-pixel icon vertically in the 18-pixel button.
        int iconY = this.villagersButton.method_46427() - this.field_2800 + 1;
        graphics.method_51427(VILLAGER_ICON, iconX, iconY);
        if (!this.field_2797.villagers()) {
            graphics.method_25294(iconX, iconY, iconX + ICON_BUTTON, iconY + ICON_BUTTON, ICON_OFF_SHADE);
        }

        // Sits at 153 + 16 + 6 = 175, just under the bottom button row.
        graphics.method_51439(this.field_22793,
                Panels.fit(this.field_22793,
                        class_2561.method_43469("tradery.screen.fee", this.field_2797.data().feePercent()),
                        130),
                PANEL_INNER, BOTTOM_Y + ICON_BUTTON + 6, GRAY, false);

        // Wrapped to 132 pixels and limited to two lines at y 186 and 196; further lines are
        // dropped.
        if (!this.resultMessage.getString().isEmpty() && System.currentTimeMillis() - this.resultAt < 8000) {
            List<class_5481> lines = this.field_22793.method_1728(this.resultMessage, 132);
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                graphics.method_51430(this.field_22793, lines.get(i),
                        CHEST_WIDTH + 7, BOTTOM_Y + 33 + i * 10,
                        this.resultSuccess ? OK : ERROR, false);
            }
        }
    }

    @Override
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {
        super.method_2380(graphics, mouseX, mouseY);
        // Over a GhostSlot, the goods tip appears only when method_7681 is false. The method
        // returns either way, so no price tip is drawn on top of it.
        if (this.field_2787 instanceof GhostSlot) {
            if (!this.field_2787.method_7681()) {
                graphics.method_51438(this.field_22793,
                        class_2561.method_43471("tradery.counter.goods_tip"), mouseX, mouseY);
            }
            return;
        }
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            // Each visible price box that passes method_49606 and fails method_25370 shows a price
            // tip built from its row's sample stack.
            if (this.priceBoxes[i].field_22764 && this.priceBoxes[i].method_49606()
                    && !this.priceBoxes[i].method_25370()) {
                graphics.method_51438(this.field_22793,
                        class_2561.method_43469("tradery.counter.price_tip",
                                this.field_2797.sample(i).method_7947(), this.field_2797.sample(i).method_7964()),
                        mouseX, mouseY);
            }
        }
    }

    /** The price box with keyboard focus, for input routing. */
    private class_342 focusedPriceBox() {
        for (class_342 box : this.priceBoxes) {
            // Returns the first matching box in row order; null sends keys and characters down the
            // screen's normal path.
            if (box.method_1885() && box.method_25370()) {
                return box;
            }
        }
        return null;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_342 focused = focusedPriceBox();
        // The screen otherwise handles keys (like the inventory key closing it)
        // before they reach the focused field.
        if (focused != null && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            // The field's own answer is ignored, and every key except Escape counts as handled, so
            // screen shortcuts cannot fire while typing. Escape still falls through to super.
            if (!focused.method_25404(keyCode, scanCode, modifiers)) {
                // Swallow everything typed into the field.
            }
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        class_342 focused = focusedPriceBox();
        if (focused != null) {
            // Unlike keys, characters report the field's own result, and Escape needs no special
            // case here.
            return focused.method_25400(codePoint, modifiers);
        }
        return super.method_25400(codePoint, modifiers);
    }

    @Override
    protected boolean method_2381(double mouseX, double mouseY, int guiLeft, int guiTop, int button) {
        // A click counts as outside when it falls beyond the whole 322 by 209 rectangle, or in the
        // lower-left area below CHEST_HEIGHT and left of x 176, which neither panel covers. For
        // example, with guiLeft 0, a click at x 100 below CHEST_HEIGHT is outside.
        return mouseX < guiLeft || mouseY < guiTop
                || mouseX >= guiLeft + this.field_2792 || mouseY >= guiTop + this.field_2779
                || (mouseX < guiLeft + CHEST_WIDTH && mouseY >= guiTop + CounterOwnerMenu.CHEST_HEIGHT);
    }

    @Override
    public int left() {
        // GhostTargets adds each ghost slot's offset to this left edge and to top to get drop
        // positions on the window.
        return this.field_2776;
    }

    @Override
    public int top() {
        return this.field_2800;
    }
}
