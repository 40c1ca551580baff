/*
 * Client screen for the village board menu: it draws four tabs from the menu's synced Data and
 * turns clicks, scrolls and typing into either menu button ids (deliver, fund, rent, specialize)
 * or network payloads (donate, rename). A sync reaches the open menu through onSync, and refresh
 * then rebuilds the derived state only when the Data reference has changed: clamped selections and
 * scroll offsets, profession lines, and the rent and specialization button labels. updateButtons
 * runs on init, on every tick and on each tab switch, and decides from the tab, the selection and
 * the client balance which widgets show and which are live. Each frame draws the background, then
 * labels in panel-relative coordinates, then tooltips that hit-test the hover positions the label
 * pass recorded. Server results come back through showResult and stay on the bottom line for six
 * seconds.
 */
package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.ore.CoinTier;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyItems;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.village.VillageCouncil;
import dev.miderel.tradery.village.VillageFunding;
import dev.miderel.tradery.village.VillageSpecialization;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillagerCompat;
import dev.miderel.tradery.village.Villages;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_465;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_746;
import net.minecraft.class_7919;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The village board. Four tabs: the open delivery orders, the village (prosperity progress,
 * population, treasury and income, the saving campaign, the player's reputation, and the projects
 * the village can fund), the market (which items run cheap or dear, the market day, the
 * trading-place licence behind one button, and the caravan news), and the patron tab (the patron,
 * the top contributors, the specialization picker, and the village rename).
 */
public class VillageBoardScreen extends class_465<VillageBoardMenu>
        implements VendingResultView {

    // Tab indices.
    private static final int TAB_ORDERS = 0;
    private static final int TAB_VILLAGE = 1;
    private static final int TAB_MARKET = 2;
    private static final int TAB_PATRON = 3;

    /**
     * The order of these keys must match the tab index constants above, because tabAt returns a
     * position in this array and the same index is compared with tab and with the TAB_ constants.
     */
    private static final String[] TAB_KEYS = {
            "tradery.board.tab.orders", "tradery.board.tab.village",
            "tradery.board.tab.market", "tradery.board.tab.patron"};
    private static final int TAB_COUNT = TAB_KEYS.length;
    /**
     * The qualified name lets this initializer read INNER_W, which is declared further down; as a
     * compile-time constant it already holds 284 here. Worked: (284 - 2 * 3) / 4 = 278 / 4 = 69 in
     * integer division, so the four tabs plus three 2-pixel gaps span 4 * 69 + 6 = 282 of the 284.
     */
    private static final int TAB_W = (VillageBoardScreen.INNER_W - 2 * (TAB_COUNT - 1)) / TAB_COUNT;

    // Layout.
    private static final int PAD = 8;
    /**
     * The 300 panel width set in the constructor, less PAD on each side: 300 - 2 * 8 = 284.
     */
    private static final int INNER_W = 284;
    private static final int TAB_Y = 18;
    private static final int TAB_H = 14;
    /**
     * The first content row, below the tab strip, which ends at TAB_Y + TAB_H = 32.
     */
    private static final int TOP = 37;
    private static final int LINE = 10;
    private static final int LIST_X = 8;
    private static final int LIST_W = 174;
    private static final int ROW_H = 22;
    /**
     * The order list shows six rows of 22, so it spans TOP to TOP + 132 = 169; orderAt and the
     * scroll clamps use the same ROWS * ROW_H height.
     */
    private static final int ROWS = 6;
    /**
     * The scrollbar sits just right of the list: LIST_X + LIST_W + 2 = 8 + 174 + 2 = 184.
     */
    private static final int LIST_SCROLL_X = 184;
    private static final int SIDE_X = 198;
    private static final int SIDE_W = 92;
    private static final int LEFT_W = 142;
    private static final int RIGHT_X = 156;
    private static final int RIGHT_W = 136;
    /**
     * The project list runs from 49 to 49 + 4 * 20 = 129, and the selected entry's description
     * starts 3 pixels lower, at 132.
     */
    private static final int PROJECT_Y = 49;
    private static final int PROJECT_ROW_H = 20;
    private static final int PROJECT_ROWS = 4;
    private static final int PROJECT_W = 127;
    /**
     * RIGHT_X + PROJECT_W + 2 = 156 + 127 + 2 = 285, the project scrollbar's column just right of
     * the list.
     */
    private static final int PROJECT_SCROLL_X = 285;
    private static final int PROFESSION_LINES = 3;
    /**
     * Row 0 of the project list is the donation entry, and row n for n of 1 or more shows
     * projects.get(n - 1); fund, projectAt and the tooltips all apply this shift by one.
     */
    private static final int DONATION_ROW = 0;
    private static final int DONATE_Y = 147;
    private static final int DONATE_H = 14;
    private static final int CHART_H = 14;
    /**
     * Each day gets a 20-pixel slot holding two 9-pixel bars with a 1-pixel gap, 19 pixels in all,
     * so neighbouring days stay apart; seven slots give a 139-pixel baseline.
     */
    private static final int CHART_SLOT = 20;
    private static final int CHART_BAR = 9;
    private static final int CHART_DAYS = 7;
    private static final int RENAME_Y = 49;
    private static final int RENAME_BUTTON_W = 46;
    private static final int SPEC_Y = 121;
    private static final int SPEC_STEP = 22;
    private static final int TOP_LINES = 5;
    /**
     * Each price-shift grid holds 7 * 2 = 14 icons, and shiftSlot returns null for any index past
     * that.
     */
    private static final int ICONS_PER_ROW = 7;
    private static final int ICON_ROWS = 2;
    private static final int BUTTON_Y = 164;
    /**
     * The feedback line's y; the top-contributor list stops at y 182 so its last row, 10 pixels
     * tall, ends before this.
     */
    private static final int MESSAGE_Y = 194;

    // Colors.
    private static final int GOLD = -2054144;
    private static final int OK = -14651360;
    private static final int ERROR = -6283232;
    private static final int MUTED = -9408400;
    private static final int HEADING = -10863086;
    private static final int RESTORATION = -6661632;
    private static final int ROW = -6645094;
    private static final int ROW_HOVER = -5592406;
    private static final int ROW_SELECTED = -4013374;
    private static final int ROW_RESTORATION = -5203334;
    private static final int TAB_IDLE = -7631989;
    private static final int BAR_BACK = -11184811;
    private static final int BAR_FILL = -10770391;
    private static final int THUMB = -3750202;
    private static final int FLOW_IN = -10770391;
    private static final int FLOW_OUT = -5226432;

    /**
     * The selections and scroll offsets persist across syncs, and refresh clamps them to the new
     * list sizes.
     */
    private int tab = TAB_ORDERS;
    private int selectedOrder;
    private int orderScroll;
    private int selectedProject;
    private int projectScroll;

    // The data the derived state was last built from; compared by reference, so the derived
    // pass only reruns when a new sync arrives.
    private VillageBoardMenu.Data shownData;
    /**
     * Built once per sync in refresh and read both by the village tab's profession lines and by
     * its hover tooltip.
     */
    private List<class_2561> professionNames = List.of();

    // Y positions of hover zones recorded while drawing, hit-tested for the tooltips.
    private int professionsY, chartY, reputationY;

    // ---- Buttons and inputs -------------------------------------------------------------------

    private final class_1799 donationIcon = new class_1799(TraderyItems.coin(CoinTier.GOLD));
    /**
     * Both fund() and updateButtons only act when this is above zero, so -1 also covers empty
     * text.
     */
    private long donateAmount = -1; // -1: the typed amount is not a valid positive money amount
    private String donateText = "";
    /**
     * updateButtons runs every tick; caching the last order reference and count means the deliver
     * tooltip is rebuilt only when either one changes.
     */
    private Object deliverTipFor; // the row the deliver tip was last built for (reference + count)
    private long deliverTipCount = -1;
    private class_4185 deliverButton, fundButton, rentButton;
    private class_342 donateBox, renameBox;
    private class_4185 renameButton;
    private String renameText = "";
    /**
     * Indexed by each specialization's ordinal, the same index its button sends with the
     * SPECIALIZE action.
     */
    private final class_4185[] specButtons = new class_4185[VillageSpecialization.values().length];

    // Transient feedback from the last server result.
    private class_2561 resultMessage = class_2561.method_43473();
    private boolean resultSuccess;
    private long resultAt;

    // The player's stock of the selected order's item, recounted every tick.
    private long selectedOwned;

    /**
     * The fixed panel size, 300 by 208, is what the INNER_W and MESSAGE_Y layout constants are
     * laid out against.
     */
    public VillageBoardScreen(VillageBoardMenu menu, class_1661 inventory, class_2561 title) {
        super(menu, inventory, title);
        field_2792 = 300;
        field_2779 = 208;
    }

    /** Applies a fresh sync to a matching open board. */
    public static void onSync(TraderyPayloads.VillageBoardSyncPayload payload) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null || !(player.field_7512 instanceof VillageBoardMenu menu)) return;
        if (menu.field_7763 != payload.containerId()) return;
        menu.update(payload.data());
    }

    /**
     * Each call builds all widgets anew; the two text boxes are reseeded from donateText and
     * renameText, so typed input survives a re-init.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        // The deliver button lines up with the side panel: x = 8 + 174 + 16 - 1 = 197, which is
        // SIDE_X - 1, and its width is SIDE_W + 2 = 94 so it covers the panel's inset.
        deliverButton = method_37063(class_4185
                .method_46430(class_2561.method_43471("tradery.board.deliver"),
                        button -> click(VillageBoardMenu.DELIVER, selectedOrder))
                .method_46434(field_2776 + 8 + LIST_W + 16 - 1, field_2800 + 148, SIDE_W + 2, 20)
                .method_46431());
        fundButton = method_37063(class_4185
                .method_46430(class_2561.method_43471("tradery.board.fund_button"), button -> fund())
                .method_46434(field_2776 + RIGHT_X, field_2800 + BUTTON_Y, RIGHT_W, 20)
                .method_46431());
        donateBox = new class_342(field_22793, field_2776 + RIGHT_X, field_2800 + DONATE_Y, RIGHT_W, DONATE_H,
                class_2561.method_43471("tradery.board.donate_amount"));
        donateBox.method_1880(20);
        donateBox.method_47404(class_2561.method_43471("tradery.board.donate_amount"));
        donateBox.method_1852(donateText);
        donateBox.method_1863(this::onDonateTyped);
        method_37063(donateBox);
        onDonateTyped(donateText); // re-derive the value, the fund button reads the parsed amount
        // The rent button sits in the market tab's right column at TOP + 66 = 103, below the
        // licence text drawn at y 83.
        rentButton = method_37063(class_4185
                .method_46430(class_2561.method_43471("tradery.board.rent_button"),
                        button -> click(VillageBoardMenu.RENT, 0))
                .method_46434(field_2776 + RIGHT_X, field_2800 + TOP + 66, RIGHT_W, 20)
                .method_46431());
        // The box leaves room for the rename button beside it: 136 - 46 - 2 = 88 pixels wide.
        renameBox = new class_342(field_22793, field_2776 + RIGHT_X, field_2800 + RENAME_Y + 3,
                RIGHT_W - RENAME_BUTTON_W - 2, DONATE_H,
                class_2561.method_43471("tradery.board.rename_hint"));
        renameBox.method_1880(VillageCouncil.MAX_NAME);
        renameBox.method_1852(renameText);
        renameBox.method_1863(text -> renameText = text);
        method_37063(renameBox);
        renameButton = method_37063(class_4185
                .method_46430(class_2561.method_43471("tradery.board.rename"), button -> rename())
                .method_46434(field_2776 + RIGHT_X + RIGHT_W - RENAME_BUTTON_W, field_2800 + RENAME_Y + 1,
                        RENAME_BUTTON_W, 18)
                .method_46431());
        renameButton.method_47400(class_7919.method_47407(
                class_2561.method_43469("tradery.board.rename_tip", VillageCouncil.MAX_NAME)));
        // Each lambda captures its own index, so every button sends the ordinal of the
        // specialization it was built for.
        for (VillageSpecialization specialization : VillageSpecialization.values()) {
            int index = specialization.ordinal();
            specButtons[index] = method_37063(
                    class_4185.method_46430(specialization.displayName(),
                                    button -> click(VillageBoardMenu.SPECIALIZE, index))
                            .method_46434(field_2776 + RIGHT_X, field_2800 + SPEC_Y + index * SPEC_STEP,
                                    RIGHT_W, 20)
                            .method_46431());
        }
        // refresh returns early while the Data reference is unchanged, but the rebuilt rent and
        // specialization buttons still carry their default labels; clearing this forces one full
        // pass.
        shownData = null; // force the derived pass against the fresh widgets
        refresh();
        // Sets widget visibility right away, before the first tick, so buttons from other tabs
        // never show for a frame.
        updateButtons();
    }

    /**
     * Packs the action and row index into one button id with VillageBoardMenu.buttonId and passes
     * it with this menu's container id.
     */
    private void click(int action, int index) {
        field_22787.field_1761.method_2900(field_2797.field_7763,
                VillageBoardMenu.buttonId(action, index));
    }

    /** Routes the fund button: sends the typed donation, or funds the selected project. */
    private void fund() {
        if (selectedProject == DONATION_ROW) {
            if (donateAmount > 0) {
                Platform.get().sendToServer(new TraderyPayloads.VillageDonatePayload(
                        field_2797.field_7763, donateAmount));
            }
        } else {
            click(VillageBoardMenu.FUND, selectedProject - 1);
        }
    }

    /**
     * Sends renameText exactly as typed, without trimming; Enter in the rename box reaches this
     * path as well as the button.
     */
    private void rename() {
        Platform.get().sendToServer(new TraderyPayloads.VillageRenamePayload(
                field_2797.field_7763, renameText));
    }

    /** Keeps the typed donation amount parsed on every keystroke. */
    private void onDonateTyped(String text) {
        donateText = text;
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        OptionalLong amount = Money.parse(text.trim(), currency != null ? currency.decimals() : 2);
        donateAmount = amount.isPresent() && amount.getAsLong() > 0 ? amount.getAsLong() : -1;
    }

    /** Rows in the project list: one per project plus the donation row. */
    private static int projectRows(VillageBoardMenu.Data data) {
        return data.projects().size() + 1; // + the donation row
    }

    /** Receives server results on the main thread. */
    @Override
    public void showResult(boolean success, class_2561 message) {
        resultSuccess = success;
        resultMessage = message;
        resultAt = System.currentTimeMillis();
    }

    private VillageBoardMenu.Data data() {
        return field_2797.data();
    }

    /** Reacts to new synced data: scroll bounds, profession names, rent and specialization buttons. */
    private void refresh() {
        VillageBoardMenu.Data data = data();
        if (data == shownData) return;
        shownData = data;

        selectedOrder = class_3532.method_15340(selectedOrder, 0, Math.max(0, data.orders().size() - 1));
        orderScroll = class_3532.method_15340(orderScroll, 0, Math.max(0, data.orders().size() - ROWS));
        selectedProject = class_3532.method_15340(selectedProject, 0, projectRows(data) - 1);
        // The highest scroll offset keeps the last four rows in view: eight projects give 9 rows,
        // so the offset stays within 0 to 5.
        projectScroll = class_3532.method_15340(projectScroll, 0, Math.max(0, projectRows(data) - PROJECT_ROWS));

        // Each profession line is formatted from its registry name and its villager count; the
        // village tab shows up to three, and the tooltip shows all of them.
        List<class_2561> names = new ArrayList<>();
        for (VillageBoardMenu.Profession profession : data.info().professions()) {
            names.add(class_2561.method_43469("tradery.board.profession",
                    professionName(profession.id()), profession.count()));
        }
        professionNames = names;

        VillageBoardMenu.Market market = data.market();
        // With a daily rent the label shows the whole committed total from rentTotal and the day
        // count; otherwise the plain label stays, and updateButtons leaves the button inactive.
        rentButton.method_25355(market.rentPerDay() > 0
                ? class_2561.method_43469("tradery.board.rent_for", money(rentTotal(market)),
                        market.rentDays())
                : class_2561.method_43471("tradery.board.rent_button"));
        rentButton.method_47400(class_7919.method_47407(
                class_2561.method_43471("tradery.board.rent_tip")));

        VillageBoardMenu.Council council = data.council();
        // The hint in the rename box shows the current village name in the grey formatting, so an
        // empty box still says what will be replaced.
        renameBox.method_47404(class_2561.method_43473()
                .method_10852(data.info().name()).method_27692(class_124.field_1063));
        VillageSpecialization picked = council.picked().orElse(null);
        for (VillageSpecialization specialization : VillageSpecialization.values()) {
            class_4185 button = specButtons[specialization.ordinal()];
            // The chosen specialization gets a check-mark prefix and a colored label; the tooltip
            // adds the description for the council's current bonus percent.
            button.method_25355(specialization == picked
                    ? class_2561.method_43470("✔ ").method_10852(specialization.displayName())
                            .method_27692(class_124.field_1077)
                    : specialization.displayName());
            button.method_47400(class_7919.method_47407(class_2561.method_43473()
                    .method_10852(specialization.displayName()).method_27693("\n")
                    .method_10852(specialization.description(council.bonusPercent()).method_27661()
                            .method_27692(class_124.field_1080))));
        }
    }

    /** A specialization-needing project is only fundable while that specialization is active. */
    private static boolean specializationFits(VillageBoardMenu.Data data, VillageBoardMenu.ProjectView project) {
        return project.needs().isEmpty()
                || (data.council().specializationActive()
                        && project.specialization().equals(data.council().specialization()));
    }

    /** The whole committed rent, saturating at Long.MAX_VALUE. */
    private static long rentTotal(VillageBoardMenu.Market market) {
        try {
            return Math.multiplyExact(market.rentPerDay(), (long) market.rentDays());
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /** A profession's display name — the villager profession's own name, or its path as a fallback. */
    private static class_2561 professionName(String id) {
        class_2960 location = class_2960.method_12829(id);
        if (location != null) {
            var holder = class_7923.field_41195.method_40264(
                    class_5321.method_29179(class_7924.field_41234, location));
            if (holder.isPresent()) return VillagerCompat.name(holder.get());
        }
        return class_2561.method_43470(id.contains(":") ? id.substring(id.indexOf(':') + 1) : id);
    }

    // ---- Rendering ------------------------------------------------------------------------------

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        method_2380(graphics, mouseX, mouseY);
    }

    @Override
    protected void method_2389(class_332 graphics, float partialTick, int mouseX, int mouseY) {
        // Run here so that a sync which arrived since the last frame clamps the selections before
        // anything reads them this frame.
        refresh();
        Panels.panel(graphics, field_2776, field_2800, field_2792, field_2779);
        // The tab row: the active tab is lifted into view, the others sit inset.
        for (int i = 0; i < TAB_COUNT; i++) {
            int tx = field_2776 + PAD + i * (TAB_W + 2);
            // The active tab is drawn as three nested fills; the inner fill leaves a 1-pixel
            // border on every side.
            if (i == tab) {
                graphics.method_25294(tx, field_2800 + TAB_Y, tx + TAB_W, field_2800 + TAB_Y + TAB_H, -1);
                graphics.method_25294(tx + 1, field_2800 + TAB_Y + 1, tx + TAB_W, field_2800 + TAB_Y + TAB_H,
                        -11184811);
                graphics.method_25294(tx + 1, field_2800 + TAB_Y + 1, tx + TAB_W - 1,
                        field_2800 + TAB_Y + TAB_H - 1, -3750202);
            } else {
                Panels.inset(graphics, tx, field_2800 + TAB_Y, TAB_W, TAB_H);
            }
        }
        // The switch draws only the insets of the current tab's lists; the patron tab has no
        // background pieces.
        switch (tab) {
            case TAB_ORDERS -> {
                Panels.inset(graphics, field_2776 + LIST_X - 1, field_2800 + TOP - 1, LIST_W + 2,
                        ROWS * ROW_H + 1);
                Panels.inset(graphics, field_2776 + LIST_SCROLL_X - 1, field_2800 + TOP - 1, 8,
                        ROWS * ROW_H + 1);
                Panels.inset(graphics, field_2776 + SIDE_X - 2, field_2800 + TOP - 1, SIDE_W + 4,
                        ROWS * ROW_H + 1);
            }
            case TAB_VILLAGE -> {
                Panels.inset(graphics, field_2776 + RIGHT_X - 1, field_2800 + PROJECT_Y - 1,
                        PROJECT_W + 2, PROJECT_ROWS * PROJECT_ROW_H + 1);
                Panels.inset(graphics, field_2776 + PROJECT_SCROLL_X - 1, field_2800 + PROJECT_Y - 1, 8,
                        PROJECT_ROWS * PROJECT_ROW_H + 1);
            }
            case TAB_PATRON -> { }
            default -> {
                // The market tab: a slot behind each shown price-shift icon.
                List<VillageBoardMenu.ShiftView> shifts = data().market().shifts();
                int cheap = 0, dear = 0;
                for (VillageBoardMenu.ShiftView shift : shifts) {
                    // Factors below 1.0 count as cheap and all others, 1.0 included, as dear, each
                    // with its own running index. Factors 0.8, 1.2, 0.9 give cheap 0, dear 0,
                    // cheap 1. market() and the tooltip repeat this same count, so slots, icons
                    // and hover zones line up.
                    int index = shift.factor() < 1.0 ? cheap++ : dear++;
                    int[] at = shiftSlot(shift.factor() < 1.0, index);
                    if (at != null) {
                        Panels.slot(graphics, field_2776 + at[0], field_2800 + at[1]);
                    }
                }
            }
        }
    }

    /** Keeps the per-tab button state in step with whatever the server changed meanwhile. */
    @Override
    protected void method_37432() {
        super.method_37432();
        updateButtons();
    }

    /**
     * Every widget's shown and live state is derived here from the current tab, the selections and
     * the latest data; it keeps no memory of its own apart from the deliver tooltip cache.
     */
    private void updateButtons() {
        VillageBoardMenu.Data data = data();
        deliverButton.field_22764 = tab == TAB_ORDERS;
        fundButton.field_22764 = tab == TAB_VILLAGE;
        rentButton.field_22764 = tab == TAB_MARKET;
        VillageBoardMenu.Council council = data.council();
        boolean patronTab = tab == TAB_PATRON;
        // The rename box and button appear only on the patron tab, and only for the viewer who is
        // the patron.
        renameBox.field_22764 = patronTab && council.viewerIsPatron();
        renameButton.field_22764 = renameBox.field_22764;
        // A box hidden while it still has focus gives up that focus, so it stops holding the
        // keyboard once its tab changes.
        if (!renameBox.field_22764 && renameBox.method_25370()) renameBox.method_25365(false);
        // The specialization buttons show on the patron tab; a click is only live for the patron,
        // at a high enough village level, on another specialization, with no change pending.
        boolean levelOk = data.info().level() >= council.specializationMinLevel();
        VillageSpecialization picked = council.picked().orElse(null);
        for (VillageSpecialization specialization : VillageSpecialization.values()) {
            class_4185 button = specButtons[specialization.ordinal()];
            button.field_22764 = patronTab;
            // A pending change is any changeInDays other than 0; the same value appears on the
            // patron tab as the days until the change.
            button.field_22763 = council.viewerIsPatron() && levelOk
                    && specialization != picked && council.changeInDays() == 0;
        }

        // selectedOrder can equal the list size when the list is empty, hence the bounds check
        // before get.
        VillageBoardMenu.OrderView order = selectedOrder < data.orders().size()
                ? data.orders().get(selectedOrder) : null;
        selectedOwned = order == null ? 0 : owned(order.item().method_7909());
        // Only what the order still needs and the player holds can be delivered: remaining 12 with
        // 5 owned gives 5, and 0 leaves the button inactive.
        long deliverable = order == null ? 0 : Math.min(order.remaining(), selectedOwned);
        deliverButton.field_22763 = deliverable > 0;
        // Compares the order by reference and the count by value; a new sync brings new order
        // objects, so the tip is rebuilt after each sync.
        if (order != deliverTipFor || deliverable != deliverTipCount) {
            deliverTipFor = order;
            deliverTipCount = deliverable;
            // The tip quotes the reward for the deliverable amount, for example 5 items at 20 each
            // shows 100; with no selected order the tooltip is cleared.
            deliverButton.method_47400(order == null ? null : class_7919.method_47407(deliverable > 0
                    ? class_2561.method_43469("tradery.board.deliver_tip", deliverable,
                            order.item().method_7964(), money(deliverable * order.rewardPerItem()))
                    : class_2561.method_43469("tradery.board.deliver_none",
                            order.item().method_7964())));
        }

        // The fund button has three modes: donate, fund an unlocked project, or show the gate.
        boolean donation = tab == TAB_VILLAGE && selectedProject == DONATION_ROW;
        donateBox.field_22764 = donation;
        if (!donation && donateBox.method_25370()) donateBox.method_25365(false);
        VillageBoardMenu.ProjectView project = selectedProject > 0 && selectedProject - 1 < data.projects().size()
                ? data.projects().get(selectedProject - 1) : null;
        // The checks run in a fixed order: built, then level, then specialization, then cost. A
        // funded project keeps showing as built even if the village level has since fallen below
        // its level.
        if (donation) {
            // The balance is the client's view, as synced; the button stays inactive when it is
            // below the typed amount.
            fundButton.field_22763 = donateAmount > 0 && ClientEconomy.balance() >= donateAmount;
            fundButton.method_25355(donateAmount > 0
                    ? Panels.fit(field_22793, class_2561.method_43469("tradery.board.donate_for",
                            money(donateAmount)), RIGHT_W - 8)
                    : class_2561.method_43471("tradery.board.donate_button"));
        } else if (project == null) {
            fundButton.field_22763 = false;
            fundButton.method_25355(class_2561.method_43471("tradery.board.fund_button"));
        } else if (project.funded()) {
            fundButton.field_22763 = false;
            fundButton.method_25355(class_2561.method_43471("tradery.board.project_built"));
        } else if (data.info().level() < project.level()) {
            fundButton.field_22763 = false;
            fundButton.method_25355(Panels.fit(field_22793, class_2561.method_43469("tradery.board.project_needs",
                    Villages.levelName(project.level())), RIGHT_W - 8));
        } else if (!specializationFits(data, project)) {
            fundButton.field_22763 = false;
            fundButton.method_25355(Panels.fit(field_22793, class_2561.method_43469("tradery.board.project_needs",
                    project.needs().orElseThrow().displayName()), RIGHT_W - 8));
        } else {
            // The label keeps the price visible even when the balance falls short and the button
            // is inactive.
            fundButton.field_22763 = ClientEconomy.balance() >= project.cost();
            fundButton.method_25355(Panels.fit(field_22793, class_2561.method_43469("tradery.board.fund_for",
                    money(project.cost())), RIGHT_W - 8));
        }
        // Whether a licence is already running plays no part; any positive daily rent makes the
        // button live.
        rentButton.field_22763 = data.market().rentPerDay() > 0;
    }

    /**
     * Labels here use panel-relative coordinates, with no field_2776 or field_2800 offsets, which
     * is also why the hit tests subtract those offsets first.
     */
    @Override
    protected void method_2388(class_332 graphics, int mouseX, int mouseY) {
        VillageBoardMenu.Data data = data();
        VillageBoardMenu.Info info = data.info();

        // Title: the village's name, the prosperity level right-aligned in the frame.
        class_2561 level = Villages.levelName(info.level());
        int levelWidth = field_22793.method_27525(level);
        graphics.method_51439(field_22793,
                Panels.fit(field_22793, info.name(), INNER_W - levelWidth - PAD),
                PAD, 6, -12566464, false);
        graphics.method_51439(field_22793, level, field_2792 - PAD - levelWidth, 6, HEADING, false);

        for (int i = 0; i < TAB_COUNT; i++) {
            class_2561 label = Panels.fit(field_22793, class_2561.method_43471(TAB_KEYS[i]), TAB_W - 6);
            // Each label is centered in its tab: lx = PAD + i * 71 + (69 - width) / 2, for example
            // 8 + 71 + 14 = 93 for a 41-pixel label on tab 1.
            int lx = PAD + i * (TAB_W + 2) + (TAB_W - field_22793.method_27525(label)) / 2;
            graphics.method_51439(field_22793, label, lx, TAB_Y + 3,
                    i == tab ? -12566464 : -12961222, false);
        }

        switch (tab) {
            case TAB_ORDERS -> orders(graphics, data, mouseX, mouseY);
            case TAB_VILLAGE -> village(graphics, data, mouseX, mouseY);
            case TAB_PATRON -> patron(graphics, data);
            default -> market(graphics, data);
        }

        // Feedback line, shown for six seconds.
        if (!resultMessage.getString().isEmpty()
                && System.currentTimeMillis() - resultAt < 6000) {
            graphics.method_51439(field_22793, Panels.fit(field_22793, resultMessage, field_2792 - PAD * 2),
                    PAD, MESSAGE_Y, resultSuccess ? OK : ERROR, false);
        }
    }

    // ---- Tab: orders ----------------------------------------------------------------------------

    private void orders(class_332 graphics, VillageBoardMenu.Data data, int mouseX, int mouseY) {
        List<VillageBoardMenu.OrderView> orders = data.orders();
        // With no orders a wrapped notice fills the list area, capped at the six rows it can hold;
        // the list loop below then draws nothing.
        if (orders.isEmpty()) {
            List<class_5481> lines = field_22793.method_1728(
                    class_2561.method_43471("tradery.board.no_orders"), LIST_W - 8);
            int y = TOP + 4;
            for (class_5481 line : lines.subList(0, Math.min(ROWS, lines.size()))) {
                graphics.method_51430(field_22793, line, LIST_X + 4, y, -12566464, false);
                y += LINE;
            }
        }
        int hovered = orderAt(mouseX, mouseY);
        // Only rows that exist are drawn, so with three orders the lower three rows stay blank.
        for (int i = 0; i < ROWS && orderScroll + i < orders.size(); i++) {
            int index = orderScroll + i;
            VillageBoardMenu.OrderView order = orders.get(index);
            int ry = TOP + i * ROW_H;
            // Selection wins over hover, and hover over the restoration tint, so the selected
            // restoration order shows as selected.
            int fill = index == selectedOrder ? ROW_SELECTED
                    : index == hovered ? ROW_HOVER
                            : order.restoration() ? ROW_RESTORATION : ROW;
            graphics.method_25294(LIST_X, ry, LIST_X + LIST_W, ry + ROW_H - 1, fill);
            graphics.method_51427(order.item(), LIST_X + 3, ry + 3);
            graphics.method_51439(field_22793, Panels.fit(field_22793, order.item().method_7964(),
                    LIST_W - 26), LIST_X + 23, ry + 2, -12566464, false);
            class_2561 line = class_2561.method_43469("tradery.board.order_row",
                    order.delivered(), order.count(), money(order.rewardPerItem()));
            graphics.method_51439(field_22793, Panels.fit(field_22793, line, LIST_W - 26), LIST_X + 23, ry + 12,
                    order.restoration() ? RESTORATION : MUTED, false);
        }
        // The bar gets the full list height and the same row counts as the list, so its thumb
        // shows which part of the list is in view.
        scrollbar(graphics, LIST_SCROLL_X, TOP, ROWS * ROW_H, orders.size(),
                ROWS, orderScroll);

        // The viewer's balance under the list.
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        // The balance line is skipped until the client knows the server's currency.
        if (currency != null) {
            graphics.method_51439(field_22793, Panels.fit(field_22793, class_2561.method_43469(
                    "tradery.screen.balance", currency.money(ClientEconomy.balance())),
                    LIST_W), PAD, 174, -12566464, false);
        }

        // Nothing is selected when the list is empty, and the side panel stays blank.
        if (selectedOrder >= orders.size()) return;
        VillageBoardMenu.OrderView order = orders.get(selectedOrder);
        int sx = SIDE_X;
        int sy = TOP + 2;
        graphics.method_51427(order.item(), sx, sy);
        // Up to two wrapped lines beside the icon; a one-line name is moved down 4 pixels so it
        // sits level with the 16-pixel icon.
        List<class_5481> name = field_22793.method_1728(order.item().method_7964(), SIDE_W - 20);
        for (int i = 0; i < Math.min(2, name.size()); i++) {
            graphics.method_51430(field_22793, name.get(i), sx + 19,
                    sy + (name.size() == 1 ? 4 : i * 9), -12566464, false);
        }
        sy += 22;
        if (order.restoration()) {
            graphics.method_51439(field_22793, Panels.fit(field_22793,
                    class_2561.method_43471("tradery.board.restoration"), SIDE_W), sx, sy, RESTORATION, false);
            sy += LINE;
        }
        sy = wrapped(graphics, class_2561.method_43469("tradery.board.progress",
                order.delivered(), order.count()), sx, sy, SIDE_W, -12566464, 2);
        sy = wrapped(graphics, class_2561.method_43469("tradery.board.each",
                money(order.rewardPerItem())), sx, sy, SIDE_W, -12566464, 2);
        sy = wrapped(graphics, class_2561.method_43469("tradery.board.you_have", selectedOwned),
                sx, sy, SIDE_W, -12566464, 1);
        // Anything at or below 1 day left, including a value that is 0 or negative, shows the
        // last-day text in the error color.
        long daysLeft = order.expiresDay() - data.today();
        class_2561 expiry = daysLeft <= 1
                ? class_2561.method_43471("tradery.board.last_day")
                : class_2561.method_43469("tradery.board.days_left", daysLeft);
        wrapped(graphics, expiry, sx, sy, SIDE_W, daysLeft <= 1 ? ERROR : MUTED, 1);
    }

    // ---- Tab: the village (prosperity, saving, reputation, projects) ----------------------------

    /** Wraps text at a hard line budget, the overflow folded into the last shown line. */
    private int wrapped(class_332 graphics, class_2561 text, int x, int y, int width,
            int color, int maxLines) {
        List<class_5481> lines = field_22793.method_1728(text, width);
        if (lines.size() <= maxLines) {
            for (class_5481 line : lines) {
                graphics.method_51430(field_22793, line, x, y, color, false);
                y += LINE;
            }
            return y;
        }
        List<class_5348> parts =
                field_22793.method_27527().method_27495(text, width, class_2583.field_24360);
        for (int i = 0; i < maxLines - 1; i++) {
            graphics.method_51430(field_22793, lines.get(i), x, y, color, false);
            y += LINE;
        }
        StringBuilder rest = new StringBuilder();
        for (int i = maxLines - 1; i < parts.size(); i++) {
            rest.append(i > maxLines - 1 ? " " : "").append(parts.get(i).getString().strip());
        }
        graphics.method_51439(field_22793, Panels.fit(field_22793, class_2561.method_43470(rest + " …"), width),
                x, y, color, false);
        return y + LINE;
    }

    /**
     * Left column top to bottom: level, progress, population, professions, money, chart, saving,
     * reputation; the right column holds the project list and the selected entry's details. The y
     * positions recorded here are what the tooltip pass hit-tests.
     */
    private void village(class_332 graphics, VillageBoardMenu.Data data, int mouseX, int mouseY) {
        VillageBoardMenu.Info info = data.info();
        int x = PAD;
        int y = TOP + 1;
        graphics.method_51439(field_22793, Panels.fit(field_22793, Villages.levelName(info.level()).method_27661()
                .method_27692(class_124.field_1067), LEFT_W), x, y, HEADING, false);
        y += 11;
        // Progress bar toward the next level; a full bar above the top step.
        graphics.method_25294(x, y, x + LEFT_W, y + 5, BAR_BACK);
        // A non-positive next threshold marks the top step and gets a full bar. Otherwise the
        // clamped ratio fills part of the 140-pixel inner width: a ratio of 0.25 fills round(140 *
        // 0.25) = 35 pixels.
        if (info.nextThreshold() > 0) {
            double progress = class_3532.method_15350(info.prosperity() / info.nextThreshold(), 0, 1);
            graphics.method_25294(x + 1, y + 1, x + 1 + (int) Math.round((LEFT_W - 2) * progress), y + 4,
                    BAR_FILL);
        } else {
            graphics.method_25294(x + 1, y + 1, x + LEFT_W - 1, y + 4, BAR_FILL);
        }
        y += 8;
        // Both figures are floored to whole numbers for display.
        class_2561 prosperity = info.nextThreshold() > 0
                ? class_2561.method_43469("tradery.bell.prosperity_next",
                        (long) Math.floor(info.prosperity()), (long) Math.floor(info.nextThreshold()))
                : class_2561.method_43469("tradery.bell.prosperity", (long) Math.floor(info.prosperity()));
        graphics.method_51439(field_22793, Panels.fit(field_22793, prosperity, LEFT_W), x, y, MUTED, false);
        y += LINE + 4;

        y = wrapped(graphics, class_2561.method_43469("tradery.board.population",
                info.population(), info.employed()), x, y, LEFT_W, -12566464, 2);
        professionsY = y;
        // Up to three indented profession lines; with more, the last line counts the rest and
        // the tooltip lists them all.
        int shown = Math.min(PROFESSION_LINES, professionNames.size());
        for (int i = 0; i < shown; i++) {
            class_2561 line = i == shown - 1 && professionNames.size() > PROFESSION_LINES
                    ? class_2561.method_43469("tradery.board.more_professions",
                            professionNames.size() - PROFESSION_LINES + 1)
                    : professionNames.get(i);
            graphics.method_51439(field_22793, Panels.fit(field_22793, line, LEFT_W - 6), x + 6, y, MUTED, false);
            y += LINE;
        }
        y += 4;

        y = wrapped(graphics, class_2561.method_43469("tradery.board.treasury",
                money(info.treasury())), x, y, LEFT_W, -12566464, 1);
        y = wrapped(graphics, class_2561.method_43469("tradery.board.income",
                money(info.dailyIncome())), x, y, LEFT_W, MUTED, 1);
        y += 2;
        // The 7-day books: in/out bars, the tooltip for details.
        chartY = y;
        // The chart starts here, and the tooltip pass uses the same y with CHART_DAYS * CHART_SLOT
        // - 1 by CHART_H + 1 as its hover area.
        chart(graphics, info.history(), data.today(), x, y);
        y += CHART_H + 4;

        // The saving lines appear only while a campaign is pending; have and need use the
        // currency's number format, not money.
        if (info.saving().pending()) {
            y = wrapped(graphics, class_2561.method_43469("tradery.board.saving_for",
                    info.saving().name()), x, y, LEFT_W, GOLD, 1);
            y = wrapped(graphics, class_2561.method_43470(number(info.saving().have()) + " / "
                    + number(info.saving().need())), x + 6, y, LEFT_W - 6, MUTED, 1);
        }

        reputationY = y;
        int reputation = info.reputation();
        // A positive value gets an explicit plus sign; a negative one carries its own minus from
        // String.valueOf, and zero shows as "0" in the neutral color.
        class_5250 value = class_2561.method_43470(reputation > 0 ? "+" + reputation
                : String.valueOf(reputation)).method_27692(reputation > 0
                ? class_124.field_1077
                : reputation < 0 ? class_124.field_1079
                        : class_124.field_1063);
        wrapped(graphics, class_2561.method_43469("tradery.board.reputation", value),
                x, y, LEFT_W, -12566464, 1);

        // ---- Top-right: the project funding list, then the selected entry's details.
        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.projects"), RIGHT_W),
                RIGHT_X, TOP + 1, HEADING, false);
        List<VillageBoardMenu.ProjectView> projects = data.projects();
        int rows = projectRows(data);
        int hovered = projectAt(mouseX, mouseY);
        // The loop stops at the end of the list, so with two projects only rows 0 to 2 are drawn.
        for (int i = 0; i < PROJECT_ROWS && projectScroll + i < rows; i++) {
            int index = projectScroll + i;
            int py = PROJECT_Y + i * PROJECT_ROW_H;
            graphics.method_25294(RIGHT_X, py, RIGHT_X + PROJECT_W, py + PROJECT_ROW_H - 1,
                    index == selectedProject ? ROW_SELECTED
                            : index == hovered ? ROW_HOVER : ROW);
            if (index == DONATION_ROW) {
                graphics.method_51427(donationIcon, RIGHT_X + 2, py + 2);
                graphics.method_51439(field_22793, Panels.fit(field_22793,
                        class_2561.method_43471("tradery.board.donation"), PROJECT_W - 22),
                        RIGHT_X + 21, py + 1, -12566464, false);
                graphics.method_51439(field_22793, Panels.fit(field_22793,
                        class_2561.method_43471("tradery.board.donation_hint"), PROJECT_W - 22),
                        RIGHT_X + 21, py + 10, GOLD, true); // shadowed: reads over the item art
            } else {
                VillageBoardMenu.ProjectView project = projects.get(index - 1);
                graphics.method_51427(project.icon(), RIGHT_X + 2, py + 2);
                graphics.method_51439(field_22793, Panels.fit(field_22793, VillageFunding.name(project.id()),
                        PROJECT_W - 22), RIGHT_X + 21, py + 1, -12566464, false);
                class_2561 status;
                int statusColor;
                // The same status order as in updateButtons, so the row text and the fund button
                // agree on why a project cannot be funded.
                if (project.funded()) {
                    status = class_2561.method_43471("tradery.board.project_built");
                    statusColor = OK;
                } else if (info.level() < project.level()) {
                    status = class_2561.method_43469("tradery.board.project_needs",
                            Villages.levelName(project.level()));
                    statusColor = ERROR;
                } else if (!specializationFits(data, project)) {
                    status = class_2561.method_43469("tradery.board.project_needs",
                            project.needs().orElseThrow().displayName());
                    statusColor = ERROR;
                } else {
                    status = money(project.cost());
                    statusColor = GOLD;
                }
                graphics.method_51439(field_22793, Panels.fit(field_22793, status, PROJECT_W - 22),
                        RIGHT_X + 21, py + 10, statusColor, statusColor == GOLD);
            }
        }
        scrollbar(graphics, PROJECT_SCROLL_X, PROJECT_Y, PROJECT_ROWS * PROJECT_ROW_H,
                rows, PROJECT_ROWS, projectScroll);

        // The selected entry's details, above the fund box area.
        int dy = PROJECT_Y + PROJECT_ROWS * PROJECT_ROW_H + 3;
        if (selectedProject == DONATION_ROW) {
            wrapped(graphics, class_2561.method_43471("tradery.board.donation.desc"),
                    RIGHT_X, dy, RIGHT_W, MUTED, 1);
        } else if (selectedProject - 1 < projects.size()) {
            class_2960 id = projects.get(selectedProject - 1).id();
            // The description key is built from the project's id, and the empty fallback draws
            // nothing when no such key exists.
            class_2561 description = class_2561.method_48321(
                    "tradery.project." + id.method_12836() + "." + id.method_12832() + ".desc", "");
            wrapped(graphics, description, RIGHT_X, dy, RIGHT_W, MUTED, 3);
        }
    }

    // ---- Village tab: the treasury's 7-day chart ------------------------------------------------

    /** The flow entry for one day, or null when the history has none for it. */
    @Nullable
    private static VillageState.DayFlow flowOf(List<VillageState.DayFlow> history, long day) {
        for (int i = 0; i < history.size(); i++) {
            VillageState.DayFlow flow = history.get(i);
            if (flow.day() == day) return flow;
        }
        return null;
    }

    /** The week's bars: one slot per day, oldest first — income left, spending right. */
    private void chart(class_332 graphics, List<VillageState.DayFlow> history, long today, int x, int y) {
        long max = 0;
        for (int i = 0; i < CHART_DAYS; i++) {
            VillageState.DayFlow flow = flowOf(history, today - (CHART_DAYS - 1 - i));
            if (flow != null) max = Math.max(max, Math.max(flow.in(), flow.out()));
        }
        int baseline = y + CHART_H;
        graphics.method_25294(x, baseline, x + CHART_DAYS * CHART_SLOT - 1, baseline + 1, -11184811);
        for (int i = 0; i < CHART_DAYS; i++) {
            VillageState.DayFlow flow = flowOf(history, today - (CHART_DAYS - 1 - i));
            if (flow == null || max == 0) continue;
            int sx = x + i * CHART_SLOT;
            int in = barHeight(flow.in(), max);
            int out = barHeight(flow.out(), max);
            if (in > 0) {
                graphics.method_25294(sx, baseline - in, sx + CHART_BAR, baseline, FLOW_IN);
            }
            if (out > 0) {
                graphics.method_25294(sx + CHART_BAR + 1, baseline - out,
                        sx + CHART_BAR * 2 + 1, baseline, FLOW_OUT);
            }
        }
    }

    /**
     * Scales to the chart height, and any positive value gets at least one pixel. Worked: 30
     * against a peak of 120 gives round(14 * 0.25) = round(3.5) = 4 pixels.
     */
    private static int barHeight(long value, long max) {
        return value <= 0 || max <= 0 ? 0 : Math.max(1,
                (int) Math.round(CHART_H * ((double) value / max)));
    }

    /** The chart's hover tooltip: the same seven days, worded, with the week's totals. */
    private List<class_2561> chartTooltip(List<VillageState.DayFlow> history, long today) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43471("tradery.board.history"));
        long totalIn = 0, totalOut = 0;
        int shown = 0;
        for (int i = 0; i < CHART_DAYS; i++) {
            int ago = CHART_DAYS - 1 - i;
            VillageState.DayFlow flow = flowOf(history, today - ago);
            if (flow == null) continue;
            totalIn += flow.in();
            totalOut += flow.out();
            shown++;
            class_2561 day = ago == 0 ? class_2561.method_43471("tradery.board.day.today")
                    : ago == 1 ? class_2561.method_43471("tradery.board.day.yesterday")
                            : class_2561.method_43469("tradery.board.day.ago", ago);
            lines.add(class_2561.method_43469("tradery.board.history_day", day,
                    flowText(flow.in(), true), flowText(flow.out(), false))
                    .method_27692(class_124.field_1080));
        }
        if (shown == 0) {
            lines.add(class_2561.method_43471("tradery.board.history_none")
                    .method_27692(class_124.field_1080));
        } else {
            lines.add(class_2561.method_43469("tradery.board.history_week",
                    flowText(totalIn, true), flowText(totalOut, false)));
        }
        return lines;
    }

    /** A signed, colored money figure for the chart's lines. */
    private class_2561 flowText(long amount, boolean in) {
        return class_2561.method_43470(in ? "+" : "-").method_10852(money(amount)).method_27692(
                in ? class_124.field_1060 : class_124.field_1061);
    }

    // ---- Tab: the patron (patronage, specialization, rename) ------------------------------------

    private void patron(class_332 graphics, VillageBoardMenu.Data data) {
        VillageBoardMenu.Council council = data.council();
        int x = PAD;
        int y = TOP + 1;
        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.patron"), LEFT_W), x, y, HEADING, false);
        y += LINE + 1;
        // An empty patron string means nobody holds the patronage.
        if (council.patron().isEmpty()) {
            y = wrapped(graphics, class_2561.method_43471("tradery.board.no_patron"), x, y, LEFT_W, MUTED, 1);
        } else {
            y = wrapped(graphics, class_2561.method_43470(council.patron()), x, y, LEFT_W, GOLD, 1);
            y = wrapped(graphics, class_2561.method_43469("tradery.board.patron_gave",
                    money(council.patronContribution())), x, y, LEFT_W, MUTED, 1);
        }
        y = wrapped(graphics, council.viewerIsPatron()
                        ? class_2561.method_43471("tradery.board.you_are_patron")
                        : class_2561.method_43469("tradery.board.you_gave",
                                money(council.viewerContribution())),
                x, y + 2, LEFT_W, -12566464, 2);
        y = wrapped(graphics, class_2561.method_43469("tradery.board.patron_rule",
                money(council.minContribution())), x, y + 2, LEFT_W, MUTED, 3);

        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.contributors"), LEFT_W), x, y + 4, HEADING, false);
        y += 5 + LINE;
        if (council.top().isEmpty()) {
            wrapped(graphics, class_2561.method_43471("tradery.board.no_contributors"), x, y, LEFT_W, MUTED, 2);
        }
        int place = 1;
        for (VillageBoardMenu.Contributor contributor : council.top()) {
            // Rows begin at y 182 or above and are 10 pixels tall, so the list ends before the
            // feedback line at 194; longer lists are cut off.
            if (y > 182) break;
            class_2561 amount = money(contributor.amount());
            int amountWidth = field_22793.method_27525(amount);
            class_2561 name = Panels.fit(field_22793, class_2561.method_43470(place + ". " + contributor.name()),
                    LEFT_W - amountWidth - 4);
            // Only a first-place entry whose name matches the patron is shown in gold, so the same
            // name lower in the list does not get the patron color.
            boolean isPatron = contributor.name().equals(council.patron()) && place == 1;
            graphics.method_51439(field_22793, name, x, y, isPatron ? GOLD : -12566464, false);
            graphics.method_51439(field_22793, amount, x + LEFT_W - amountWidth, y, MUTED, false);
            y += LINE;
            place++;
        }

        // Run the village: what patronage buys, the specialization picker, and the rename.
        x = RIGHT_X;
        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.village_name"), RIGHT_W),
                x, TOP + 1, HEADING, false);
        // The patron sees no perks text; that space is taken by the rename box, which is shown
        // only to the patron.
        if (!council.viewerIsPatron()) {
            wrapped(graphics, class_2561.method_43469("tradery.board.patron_perks",
                    council.taxSharePercent()), x, TOP + 12, RIGHT_W, MUTED, 4);
        }
        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.specialization"), RIGHT_W),
                x, 91, HEADING, false);
        VillageSpecialization picked = council.picked().orElse(null);
        class_2561 state;
        int stateColor = -12566464;
        // The level gate is checked first, so below the minimum level the picked state is not
        // shown even if one is stored.
        if (data.info().level() < council.specializationMinLevel()) {
            state = class_2561.method_43469("tradery.board.spec_needs",
                    Villages.levelName(council.specializationMinLevel()));
            stateColor = MUTED;
        } else if (picked == null) {
            state = council.viewerIsPatron()
                    ? class_2561.method_43471("tradery.board.spec_pick")
                    : class_2561.method_43471("tradery.board.spec_none");
            stateColor = MUTED;
        } else if (council.changeInDays() > 0) {
            state = class_2561.method_43469("tradery.board.spec_change_in", picked.displayName(),
                    council.changeInDays());
        } else {
            state = class_2561.method_43469("tradery.board.spec_current", picked.displayName());
        }
        wrapped(graphics, state, x, 102, RIGHT_W, stateColor, 2);
    }

    // ---- Tab: the market (price shifts, market day, licence, caravans) --------------------------

    /** Slot origin of the n-th item in the cheap (upper) or dear (lower) grid, or null once the
     *  grid is full; items past the grid are not drawn. */
    private static int[] shiftSlot(boolean cheap, int index) {
        if (index >= ICONS_PER_ROW * ICON_ROWS) return null;
        int top = (cheap ? 48 : 96) + (index / ICONS_PER_ROW) * 18;
        return new int[] {9 + (index % ICONS_PER_ROW) * 18, top};
    }

    private void market(class_332 graphics, VillageBoardMenu.Data data) {
        VillageBoardMenu.Market market = data.market();

        // The icons of the items running cheap (upper grid) or dear (lower grid) here; the
        // percentage rides the tooltip.
        List<VillageBoardMenu.ShiftView> shifts = market.shifts();
        int cheap = 0, dear = 0;
        for (VillageBoardMenu.ShiftView shift : shifts) {
            int index = shift.factor() < 1.0 ? cheap++ : dear++;
            int[] at = shiftSlot(shift.factor() < 1.0, index);
            if (at != null) {
                graphics.method_51427(shift.icon(), at[0], at[1]);
            }
        }
        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.cheap_here"), LEFT_W), PAD, TOP + 1, HEADING, false);
        // The running counts from the loop above decide whether each grid shows its "none" notice.
        if (cheap == 0) {
            wrapped(graphics, class_2561.method_43471("tradery.board.none_cheap"), PAD, TOP + 13, LEFT_W, MUTED, 2);
        }
        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.dear_here"), LEFT_W), PAD, 86, HEADING, false);
        if (dear == 0) {
            wrapped(graphics, class_2561.method_43471("tradery.board.none_dear"), PAD, 98, LEFT_W, MUTED, 2);
        }
        wrapped(graphics, class_2561.method_43471("tradery.board.prices_note"), PAD,
                137, LEFT_W, MUTED, 5);

        // Right column: the market day, the trading-place licence, and the caravan news.
        int x = RIGHT_X;
        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.market_day"), RIGHT_W), x, TOP + 1,
                HEADING, false);
        long next = market.nextMarketDay();
        // An open market day wins; a negative next day means none are scheduled; a next day 1 day
        // away or less, including today or the past, reads as tomorrow; anything else shows the
        // day count.
        class_2561 day = market.marketDay()
                ? class_2561.method_43471("tradery.board.market_day_today")
                : next < 0 ? class_2561.method_43471("tradery.board.no_market_days")
                        : next - data.today() <= 1
                                ? class_2561.method_43471("tradery.board.market_day_tomorrow")
                                : class_2561.method_43469("tradery.board.market_day_in", next - data.today());
        wrapped(graphics, day, x, 49, RIGHT_W,
                market.marketDay() ? OK : -12566464, 2);

        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.trading_place"), RIGHT_W), x, 72,
                HEADING, false);
        class_2561 licence;
        // A licence counts as running only while its end day is after today; on the end day itself
        // the price or the no-places text shows instead.
        if (market.licenceUntil() > data.today()) {
            licence = class_2561.method_43469("tradery.board.licence_left",
                    market.licenceUntil() - data.today());
        } else if (market.rentPerDay() > 0) {
            licence = class_2561.method_43469("tradery.board.licence_price",
                    money(market.rentPerDay()));
        } else {
            licence = class_2561.method_43471("tradery.board.no_trading_places");
        }
        wrapped(graphics, licence, x, 83, RIGHT_W, -12566464, 2);

        graphics.method_51439(field_22793, Panels.fit(field_22793,
                class_2561.method_43471("tradery.board.caravans"), RIGHT_W), x, 129,
                HEADING, false);
        // Each news item can take up to three lines; items stop once y passes 174, so the last one
        // starts by then and later ones are not drawn.
        int y = 140;
        if (market.caravans().isEmpty()) {
            wrapped(graphics, class_2561.method_43471("tradery.board.no_caravans"), x, y, RIGHT_W, MUTED, 2);
        } else {
            for (class_2561 news : market.caravans()) {
                if (y > 174) break;
                y = wrapped(graphics, news, x, y, RIGHT_W, -12566464, 3);
            }
        }
    }

    // ---- Helpers ------------------------------------------------------------------------------

    /** A vertical scrollbar thumb; idle-colored and full height when everything fits. */
    private void scrollbar(class_332 graphics, int x, int y, int height, int count, int visible, int offset) {
        int max = Math.max(0, count - visible);
        int thumb = max == 0 ? height : Math.max(10, height * visible / count);
        int thumbY = max == 0 ? y : y + (height - thumb) * offset / max;
        graphics.method_25294(x, thumbY, x + 6, thumbY + thumb, max == 0 ? TAB_IDLE : THUMB);
        if (max > 0) {
            graphics.method_25294(x + 5, thumbY, x + 6, thumbY + thumb, BAR_BACK);
            graphics.method_25294(x, thumbY + thumb - 1, x + 6, thumbY + thumb, BAR_BACK);
        }
    }

    /** An amount in the server's number format, or the plain number without a currency. */
    private static String number(long amount) {
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        return currency != null ? currency.formatNumber(amount) : String.valueOf(amount);
    }

    /** An amount in the server's currency, or the plain number without one. */
    private class_5250 money(long amount) {
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        return currency != null ? currency.money(amount) : class_2561.method_43470(String.valueOf(amount));
    }

    /**
     * Counts the player's matching stacks of the item through StackMath.countMatching, skipping
     * any stack for which method_7985 is true.
     */
    private long owned(class_1792 item) {
        return StackMath.countMatching(field_22787.field_1724.method_31548().field_7547,
                stack -> stack.method_31574(item) && !stack.method_7985());
    }

    // ---- Tooltips -------------------------------------------------------------------------------

    @Override
    protected void method_2380(class_332 graphics, int mouseX, int mouseY) {
        super.method_2380(graphics, mouseX, mouseY); // slot item tooltips
        VillageBoardMenu.Data data = data();
        switch (tab) {
            case TAB_ORDERS -> {
                int row = orderAt(mouseX, mouseY);
                // row - orderScroll turns the list index back into the visible row, and the
                // rectangle covers the 16-pixel item icon drawn 3 pixels into that row.
                if (row >= 0 && method_2378(LIST_X + 3, TOP + (row - orderScroll) * ROW_H + 3,
                        16, 16, mouseX, mouseY)) {
                    graphics.method_51446(field_22793, data.orders().get(row).item(), mouseX, mouseY);
                } else if (selectedOrder < data.orders().size()
                        && method_2378(SIDE_X, TOP + 2, 16, 16, mouseX, mouseY)) {
                    graphics.method_51446(field_22793, data.orders().get(selectedOrder).item(), mouseX, mouseY);
                }
            }
            case TAB_VILLAGE -> {
                int row = projectAt(mouseX, mouseY);
                // projectAt returns -1 off the list and on other tabs, so the -1 case falls
                // through to the left-column zones.
                if (row == DONATION_ROW) {
                    Panels.tooltip(graphics, field_22793, List.of(
                            class_2561.method_43471("tradery.board.donation"),
                            class_2561.method_43471("tradery.board.donation.desc")
                                    .method_27692(class_124.field_1080)), mouseX, mouseY);
                } else if (row > 0) {
                    class_2960 id = data.projects().get(row - 1).id();
                    List<class_2561> lines = new ArrayList<>();
                    lines.add(VillageFunding.name(id));
                    lines.add(class_2561.method_48321("tradery.project."
                                    + id.method_12836() + "." + id.method_12832() + ".desc", "")
                            .method_27692(class_124.field_1080));
                    Panels.tooltip(graphics, field_22793, lines, mouseX, mouseY);
                } else if (professionNames.size() > PROFESSION_LINES
                        && method_2378(PAD, professionsY, LEFT_W, PROFESSION_LINES * LINE,
                                mouseX, mouseY)) {
                    Panels.tooltip(graphics, field_22793, professionNames, mouseX, mouseY);
                } else if (method_2378(PAD, chartY, CHART_DAYS * CHART_SLOT - 1,
                                CHART_H + 1, mouseX, mouseY)) {
                    Panels.tooltip(graphics, field_22793, chartTooltip(data.info().history(),
                            data.today()), mouseX, mouseY);
                } else if (method_2378(PAD, reputationY, LEFT_W, LINE, mouseX, mouseY)) {
                    Panels.tooltip(graphics, field_22793, List.of(
                            class_2561.method_43471("tradery.board.reputation_tip")), mouseX, mouseY);
                }
            }
            case TAB_PATRON -> { }
            default -> {
                // Only the drawn slots: items past the grid have no position to point at.
                int cheap = 0, dear = 0;
                for (VillageBoardMenu.ShiftView shift : data.market().shifts()) {
                    int index = shift.factor() < 1.0 ? cheap++ : dear++;
                    int[] at = shiftSlot(shift.factor() < 1.0, index);
                    if (at != null && method_2378(at[0], at[1], 16, 16, mouseX, mouseY)) {
                        // Worked: a factor of 0.85 gives round(-15.0) = -15, shown as "-15%"; 1.2
                        // gives "+20%". Zero or negative percentages use the second color.
                        int percent = (int) Math.round((shift.factor() - 1.0) * 100);
                        Panels.tooltip(graphics, field_22793, List.of(
                                shift.icon().method_7964(),
                                class_2561.method_43469("tradery.board.price_shift",
                                        (percent > 0 ? "+" : "") + percent + "%")
                                        .method_27692(percent > 0
                                                ? class_124.field_1065
                                                : class_124.field_1060)),
                                mouseX, mouseY);
                    }
                }
            }
        }
    }

    /**
     * Returns the list index under the mouse, or -1 off the list, on another tab, or below the
     * last order. For example, 50 pixels down with scroll 1 gives 1 + 50 / 22 = 3.
     */
    private int orderAt(double mouseX, double mouseY) {
        double x = mouseX - field_2776 - LIST_X;
        double y = mouseY - field_2800 - TOP;
        if (tab != TAB_ORDERS || x < 0 || x >= LIST_W || y < 0 || y >= ROWS * ROW_H) return -1;
        int index = orderScroll + (int) (y / ROW_H);
        return index < data().orders().size() ? index : -1;
    }

    /**
     * Same mapping for the project list, in 20-pixel rows, with the donation entry counted as
     * index 0.
     */
    private int projectAt(double mouseX, double mouseY) {
        double x = mouseX - field_2776 - RIGHT_X;
        double y = mouseY - field_2800 - PROJECT_Y;
        if (tab != TAB_VILLAGE || x < 0 || x >= PROJECT_W || y < 0
                || y >= PROJECT_ROWS * PROJECT_ROW_H) return -1;
        int index = projectScroll + (int) (y / PROJECT_ROW_H);
        return index < projectRows(data()) ? index : -1;
    }

    /**
     * Worked: x = 70 gives index 0, and 70 - 0 is not below 69, so it lies in the gap; x = 71
     * gives index 1, at offset 0.
     */
    private int tabAt(double mouseX, double mouseY) {
        double x = mouseX - field_2776 - PAD;
        double y = mouseY - field_2800 - TAB_Y;
        if (x < 0 || y < 0 || y >= TAB_H || x >= TAB_COUNT * (TAB_W + 2)) return -1;
        int index = (int) (x / (TAB_W + 2));
        return x - index * (TAB_W + 2) < TAB_W ? index : -1; // off in the 2px gaps: no tab
    }

    /**
     * Only the left button is handled here, checking tabs, then orders, then projects. A new
     * selection changes the deliver and fund buttons on the next tick, when updateButtons runs
     * again; a tab switch calls it at once.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int clickedTab = tabAt(mouseX, mouseY);
            if (clickedTab >= 0) {
                tab = clickedTab;
                updateButtons();
                return true;
            }
            int order = orderAt(mouseX, mouseY);
            if (order >= 0) {
                selectedOrder = order;
                return true;
            }
            int project = projectAt(mouseX, mouseY);
            if (project >= 0) {
                selectedProject = project;
                return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double x, double y, double scrollY) {
        // super gets the first chance at the scroll; a positive scrollY lowers the offset, so the
        // list moves up.
        if (super.method_25401(x, y, scrollY)) return true;
        if (tab == TAB_ORDERS) {
            // The cast truncates toward zero, so a fractional delta such as 0.5 leaves the offset
            // where it was; the result is then clamped to the current list size.
            orderScroll = class_3532.method_15340((int) (orderScroll - scrollY), 0,
                    Math.max(0, data().orders().size() - ROWS));
            return true;
        }
        if (tab == TAB_VILLAGE) {
            projectScroll = class_3532.method_15340((int) (projectScroll - scrollY), 0,
                    Math.max(0, projectRows(data()) - PROJECT_ROWS));
            return true;
        }
        // The scroll is reported as handled even on tabs without a list.
        return true;
    }

    // While a box has focus it takes every key but Escape, so typing never reaches the screen's
    // own key handling; Enter in the rename box sends the name.
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        class_342 typing = typing();
        if (typing == null || keyCode == GLFW.GLFW_KEY_ESCAPE) {
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        // Both Enter keys send the name and still leave the box focused.
        if (typing == renameBox && (keyCode == GLFW.GLFW_KEY_ENTER
                || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            rename();
            return true;
        }
        typing.method_25404(keyCode, scanCode, modifiers); // consumed, whatever the box does with it
        return true;
    }

    /**
     * Typed characters follow the same routing as keys: to a shown, focused box when there is one,
     * and otherwise to super.
     */
    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        class_342 typing = typing();
        return typing != null ? typing.method_25400(codePoint, modifiers) : super.method_25400(codePoint, modifiers);
    }

    /**
     * A box counts only when it is both shown by method_1885 and focused; the donate box is
     * checked first, though at most one of them is shown for any one tab.
     */
    @Nullable
    private class_342 typing() {
        if (donateBox.method_1885() && donateBox.method_25370()) return donateBox;
        if (renameBox.method_1885() && renameBox.method_25370()) return renameBox;
        return null;
    }
}
