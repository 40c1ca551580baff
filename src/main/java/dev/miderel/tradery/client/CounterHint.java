/*
 * Draws a centred panel for the Market Counter under the crosshair, with the owner's name, one
 * icon-and-price row per configured offer, and a keys or warning footer. render runs every frame,
 * finds the counter being looked at, and calls refresh before drawing. refresh rebuilds the cached
 * texts, widths and panel size only when the position, the settings object, the owner name, the
 * stocked mask, ownership or the client currency view has changed. The static arrays and fields
 * are that cache: render draws exactly what the last refresh filled in.
 */
package dev.miderel.tradery.client;

import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.vending.CounterOffer;
import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_8002;

import org.jetbrains.annotations.Nullable;

/**
 * The look-at panel on the Market Counter: the owner's name, then one line per configured offer
 * (the good, its price) and how to trade with it.
 */
public final class CounterHint {
    private static final int TITLE = 0xFFFFD75E;
    private static final int LABEL = 0xFFA8A8A8;
    private static final int GOLD = 0xFFFFC23A;
    private static final int KEYS = 0xFFB8B8B8; // a dimmer line: the keys are hints, not facts
    private static final int WARN = 0xFFFF6060;

    private static final int ICON = 16;
    private static final int GAP = 4;
    /**
     * An offer row is the 16-pixel icon plus 2 pixels of spacing, while a plain text row is 11
     * pixels.
     */
    private static final int OFFER_ROW = ICON + 2;
    private static final int TEXT_ROW = 11;

    /** Every configured offer, ready to draw: one row of the page each. */
    private static final class_1799[] goods = new class_1799[CounterSettings.MAX_OFFERS];
    private static final class_2561[] prices = new class_2561[CounterSettings.MAX_OFFERS];
    private static final boolean[] soldOut = new boolean[CounterSettings.MAX_OFFERS];
    private static int offers;
    private static class_2561 title = class_2561.method_43473();
    private static class_2561 forText = class_2561.method_43473();
    private static class_2561 footer = class_2561.method_43473();
    private static boolean footerWarn;
    /**
     * shownPos starts null, and no position equals null, so the first refresh always rebuilds.
     */
    private static @Nullable class_2338 shownPos;
    private static @Nullable CounterSettings shownSettings;
    private static String shownOwner = "";
    private static int shownMask = -1;
    private static boolean shownIsOwner;
    private static ClientEconomy.@Nullable CurrencyView shownCurrency;
    private static int width;
    private static int height;
    private static int forWidth;
    private static int titleWidth;
    private static int footerWidth;

    private CounterHint() {
    }

    public static void render(class_332 graphics) {
        class_310 mc = class_310.method_1551();
        if (!enabled()
                || mc.field_1724 == null
                || mc.field_1687 == null
                || mc.field_1755 != null
                || mc.field_1690.field_1842) {
            return;
        }
        // Only a block hit of the checked type whose block entity is a counter gets a panel; any
        // other target draws nothing.
        if (!(mc.field_1765 instanceof class_3965 hit)
                || hit.method_17783() != class_239.class_240.field_1332
                || !(mc.field_1687.method_8321(hit.method_17777()) instanceof MarketCounterBlockEntity counter)) {
            return;
        }

        // Refreshing first keeps the cache matched to this counter, and the early return inside
        // keeps unchanged frames cheap.
        refresh(mc, counter);

        class_327 font = mc.field_1772;
        int panelWidth = width;
        // The panel is centred horizontally: a 320-pixel-wide screen and a 120-pixel panel give x
        // = 100.
        int x = (graphics.method_51421() - panelWidth) / 2;
        int y = TraderyConfig.client().vending().hintY() + 3;

        class_8002.method_47946(graphics, x, y, panelWidth, height, 0);

        graphics.method_51439(font, title, x + (panelWidth - titleWidth) / 2, y, TITLE, true);
        int rowY = y + TEXT_ROW;
        for (int i = 0; i < offers; i++) {
            class_1799 stack = goods[i];
            graphics.method_51427(stack, x, rowY);
            graphics.method_51431(font, stack, x, rowY);
            int textX = x + ICON + GAP;
            // The text is drawn 4 pixels down so that it sits inside the 18-pixel icon row.
            graphics.method_51439(font, forText, textX, rowY + 4, LABEL, true);
            graphics.method_51439(font, prices[i], textX + forWidth + GAP, rowY + 4,
                    soldOut[i] ? WARN : GOLD, true);
            rowY += OFFER_ROW;
        }
        // After the loop, rowY is already one row below the last offer, or directly under the
        // title when there are no offers.
        graphics.method_51439(font, footer, x + (panelWidth - footerWidth) / 2, rowY,
                footerWarn ? WARN : KEYS, true);
    }

    /** Gated on the shared look-hint switch, the same as the bell panel. */
    private static boolean enabled() {
        return LookHints.enabled();
    }

    private static void refresh(class_310 mc, MarketCounterBlockEntity counter) {
        boolean isOwner = counter.isOwnedBy(mc.field_1724.method_5667());
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        // Settings and currency are compared by reference, so a new settings object triggers a
        // rebuild even when its contents are equal.
        if (counter.method_11016().equals(shownPos)
                && counter.settings() == shownSettings
                && counter.ownerName().equals(shownOwner)
                && counter.stockedMask() == shownMask
                && isOwner == shownIsOwner
                && currency == shownCurrency) {
            return;
        }
        shownPos = counter.method_11016().method_10062();
        shownSettings = counter.settings();
        shownOwner = counter.ownerName();
        shownMask = counter.stockedMask();
        shownIsOwner = isOwner;
        shownCurrency = currency;

        class_327 font = mc.field_1772;
        // An empty owner name shows as "?", so the title row never has zero width.
        title = class_2561.method_43470(counter.ownerName().isEmpty() ? "?" : counter.ownerName());
        forText = class_2561.method_43471("tradery.hint.for");
        forWidth = font.method_27525(forText);
        titleWidth = font.method_27525(title);
        width = titleWidth;

        offers = 0;
        // Rows are packed while stock is checked by slot: if only slots 0 and 2 are configured,
        // they fill rows 0 and 1, and row 1 reads isStocked(2).
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            CounterOffer offer = counter.settings().offer(i);
            if (!offer.isConfigured()) {
                // No gaps: unconfigured slots are skipped rather than drawn as empty rows.
                continue;
            }
            goods[offers] = offer.goods();
            soldOut[offers] = !counter.isStocked(i);
            // Sold out takes precedence over price. After that, a price of 0 shows as free, then
            // the currency view formats the amount, and with no view the raw number is shown.
            prices[offers] = soldOut[offers]
                    ? class_2561.method_43471("tradery.hint.sold_out")
                    : offer.price() == 0
                            ? class_2561.method_43471("tradery.vending.free")
                            : currency != null
                                    ? currency.money(offer.price())
                                    : class_2561.method_43470(String.valueOf(offer.price()));
            // Worked example: with forWidth 20 and a price 30 pixels wide, the row needs 16 + 4 +
            // 20 + 4 + 30 = 74 pixels.
            width = Math.max(width, ICON + GAP + forWidth + GAP + font.method_27525(prices[offers]));
            offers++;
        }

        // A counter with no configured offers shows the not-set-up line in the warning colour
        // instead of the keys.
        footerWarn = offers == 0;
        footer = offers == 0
                ? class_2561.method_43471("tradery.hint.not_set_up")
                : keys(isOwner);
        footerWidth = font.method_27525(footer);
        width = Math.max(width, footerWidth);

        // Worked example: two offers give 11 + 2 × 18 + 11 − 2 = 56 pixels.
        height = TEXT_ROW
                + offers * OFFER_ROW
                + TEXT_ROW
                - 2;
    }

    /** The keys line, naming the live binding rather than a hard-coded key. */
    public static class_2561 keys(boolean owner) {
        class_315 options = class_310.method_1551().field_1690;
        // When the use key is bound to the right mouse button, the mod's own label is shown;
        // otherwise the binding's localized name is used.
        class_2561 use = "key.mouse.right".equals(options.field_1904.method_1428())
                ? class_2561.method_43471("tradery.key.rmb")
                : options.field_1904.method_16007();
        return class_2561.method_43469(owner ? "tradery.hint.owner_keys" : "tradery.hint.counter_keys", use);
    }
}
