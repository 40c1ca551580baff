package dev.miderel.tradery.client;

import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.village.VillageSpecialization;
import dev.miderel.tradery.village.Villages;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_8002;

import org.jetbrains.annotations.Nullable;

/**
 * The look-at hint for the village bell. The bell's numbers live on the server, so the hint asks:
 * it sends a {@link TraderyPayloads.BellInfoRequestPayload} as the player looks at a bell, and
 * {@code onInfo} receives the {@link TraderyPayloads.BellInfoPayload} answer that this class draws
 * in the same panel as the other hints.
 */
public final class BellHint {
    private static final int TITLE = 0xFFFFD75E;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int GOLD = 0xFFFFC23A;
    /** A dimmer line for the flavour bits: the patron, the day-of-market. */
    private static final int LABEL = 0xFFA8A8A8;

    private static final int ROW = 11;
    /** Re-ask the server this often even while looking at the same bell. */
    private static final int REFRESH_TICKS = 40;
    /**
     * Five rows at most: the title, level with prosperity, specialization, patron and market day,
     * one each and in that order.
     */
    private static final int MAX_ROWS = 5;

    /** The bell we last asked about, and when: the gate on how often the hint re-asks the server. */
    @Nullable private static class_2338 askedPos;
    private static long askedAt;
    /** The bell the current answer is about. */
    @Nullable private static class_2338 shownPos;

    /** The panel: a title row plus one line per fact. Rebuilt only when the server answers. */
    private static final class_2561[] rows = new class_2561[MAX_ROWS];
    private static final int[] colors = new int[MAX_ROWS];
    private static final int[] widths = new int[MAX_ROWS];
    private static int rowCount;
    private static int width;

    private BellHint() {
    }

    /** Gated on the shared look-hint switch. */
    private static boolean enabled() {
        return LookHints.enabled();
    }

    /**
     * The block the crosshair rests on if it is a bell, as a position; null when there is no level
     * or no block hit, or the block is no bell.
     */
    @Nullable
    private static class_2338 lookedAtBell(class_310 mc) {
        if (mc.field_1687 == null
                || !(mc.field_1765 instanceof class_3965 hit)
                || hit.method_17783() != class_239.class_240.field_1332
                || !mc.field_1687.method_8320(hit.method_17777()).method_27852(class_2246.field_16332)) {
            return null;
        }
        return hit.method_17777();
    }

    /**
     * Runs each client tick. It sends nothing while the server cannot take the request, so the
     * hint stays empty on servers without this mod.
     */
    public static void tick(class_310 mc) {
        if (!enabled() || mc.field_1724 == null || mc.field_1687 == null) {
            return;
        }
        class_2338 bell = lookedAtBell(mc);
        if (bell == null || !Platform.get().canSendToServer(TraderyPayloads.BellInfoRequestPayload.TYPE)) {
            return;
        }
        long now = mc.field_1687.method_8510();
        // Ask when we look at a different bell, or re-ask periodically on the same one; a clock
        // that went backwards also triggers a new request.
        if (bell.equals(askedPos) && now - askedAt < REFRESH_TICKS && now >= askedAt) {
            return;
        }
        // Kept as an immutable copy, because the hit's position may be a mutable one that changes
        // after this tick.
        askedPos = bell.method_10062();
        askedAt = now;
        Platform.get().sendToServer(new TraderyPayloads.BellInfoRequestPayload(askedPos));
    }

    /**
     * A newer answer always replaces the older one, whichever bell it is about. An unknown bell
     * leaves no rows, so render draws nothing for it.
     */
    public static void onInfo(TraderyPayloads.BellInfoPayload info) {
        shownPos = info.pos();
        rowCount = 0;
        if (!info.known()) {
            return;
        }
        class_327 font = class_310.method_1551().field_1772;
        add(font, info.name(), TITLE);
        // A negative next threshold means there is no next level, so only the current prosperity
        // is shown.
        class_2561 prosperity = info.nextThreshold() >= 0
                ? class_2561.method_43469("tradery.bell.prosperity_next", info.prosperity(), info.nextThreshold())
                : class_2561.method_43469("tradery.bell.prosperity", info.prosperity());
        add(font, class_2561.method_43469("tradery.bell.level", Villages.levelName(info.level()), prosperity), TEXT);
        VillageSpecialization.byId(info.specialization()).ifPresent(specialization ->
                add(font, class_2561.method_43469("tradery.bell.specialization", specialization.displayName()), TEXT));
        if (!info.patron().isEmpty()) {
            add(font, class_2561.method_43469("tradery.bell.patron", info.patron()), LABEL);
        }
        // A negative value means no market day is known, and then no row is added.
        if (info.marketDayIn() == 0) {
            add(font, class_2561.method_43471("tradery.board.market_day_today"), GOLD);
        } else if (info.marketDayIn() == 1) {
            add(font, class_2561.method_43471("tradery.board.market_day_tomorrow"), LABEL);
        } else if (info.marketDayIn() > 1) {
            add(font, class_2561.method_43469("tradery.board.market_day_in", info.marketDayIn()), LABEL);
        }
        width = 0;
        for (int i = 0; i < rowCount; i++) {
            width = Math.max(width, widths[i]);
        }
    }

    /**
     * Holds no bounds check: onInfo adds five rows at most, which is the size of the arrays.
     */
    private static void add(class_327 font, class_2561 text, int color) {
        rows[rowCount] = text;
        colors[rowCount] = color;
        widths[rowCount] = font.method_27525(text);
        rowCount++;
    }

    public static void render(class_332 graphics) {
        class_310 mc = class_310.method_1551();
        // Hidden behind any open screen and while the HUD is hidden.
        if (rowCount == 0 || shownPos == null || !enabled() || mc.field_1724 == null
                || mc.field_1755 != null || mc.field_1690.field_1842) {
            return;
        }
        class_2338 bell = lookedAtBell(mc);
        // An answer about another bell is not drawn: looking away hides the panel until the server
        // answers for the new bell.
        if (bell == null || !bell.equals(shownPos)) {
            return;
        }
        class_327 font = mc.field_1772;
        int panelWidth = width;
        // Less two so the tooltip box does not pad below the last line's text; with three rows
        // this gives 3 * 11 - 2 = 31.
        int panelHeight = rowCount * ROW - 2;
        int x = (graphics.method_51421() - panelWidth) / 2;
        int y = TraderyConfig.client().vending().hintY() + 3;

        class_8002.method_47946(graphics, x, y, panelWidth, panelHeight, 0);
        for (int i = 0; i < rowCount; i++) {
            graphics.method_51439(font, rows[i], x + (panelWidth - widths[i]) / 2, y + i * ROW, colors[i], true);
        }
    }

    public static void reset() {
        askedPos = null;
        shownPos = null;
        rowCount = 0;
    }
}
