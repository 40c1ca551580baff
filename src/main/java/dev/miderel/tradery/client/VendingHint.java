package dev.miderel.tradery.client;

import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;

import net.minecraft.class_2561;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_8002;

/**
 * The look-at panel on a vending block, in the style of the counter's: the owner, the one offer
 * and its price, and how to trade.
 */
public final class VendingHint {
    /**
     * ARGB colours with full alpha in the top byte.
     */
    private static final int TITLE = 0xFFFFD75E;
    private static final int GOLD = 0xFFFFC23A;
    private static final int KEYS = 0xFFB8B8B8;
    private static final int WARN = 0xFFFF6060;
    /**
     * Item icons are 16 pixels; TEXT_ROW is the height of one text line.
     */
    private static final int ICON = 16;
    private static final int GAP = 4;
    private static final int TEXT_ROW = 11;

    private VendingHint() {
    }

    public static void render(class_332 graphics) {
        class_310 mc = class_310.method_1551();
        // Hidden when the panels are off, when any screen is open, when option field_1842 is set,
        // or when not aimed at a vending block entity.
        if (!LookHints.enabled() || mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null
                || mc.field_1690.field_1842
                || !(mc.field_1765 instanceof class_3965 hit) || hit.method_17783() != class_239.class_240.field_1332
                || !(mc.field_1687.method_8321(hit.method_17777()) instanceof VendingBlockEntity vendor)) {
            return;
        }
        class_327 font = mc.field_1772;
        VendingSettings settings = vendor.settings();
        // An empty owner name still shows as "?" so the title is never blank.
        class_2561 title = class_2561.method_43470(vendor.ownerName().isEmpty() ? "?" : vendor.ownerName());
        boolean configured = settings.isConfigured();
        // Unlit means it cannot trade now: sold out, or full for a buyback machine.
        boolean soldOut = !vendor.method_11010().method_11654(VendingBlock.STOCKED);
        class_2561 offer = configured ? offer(settings) : class_2561.method_43473();
        // Buyback machines stop when full, sellers when empty, so the warning text follows the
        // mode.
        class_2561 state = class_2561.method_43471(settings.isBuyback() ? "tradery.ledger.stock_full" : "tradery.hint.sold_out");
        class_2561 footer = configured ? keys(settings, vendor.isOwnedBy(mc.field_1724.method_5667()))
                : class_2561.method_43471("tradery.hint.not_set_up");

        int offerWidth = configured ? ICON + GAP + font.method_27525(offer) : 0;
        // The panel is as wide as its widest line: title, footer, offer row or warning row.
        int width = Math.max(Math.max(font.method_27525(title), font.method_27525(footer)),
                Math.max(offerWidth, configured && soldOut ? ICON + GAP + font.method_27525(state) : 0));
        // One icon row for the offer when set up, and one more for the warning when also unlit.
        int rows = (configured ? 1 : 0) + (configured && soldOut ? 1 : 0);
        int x = (graphics.method_51421() - width) / 2;
        int y = TraderyConfig.client().vending().hintY() + 3;
        // Two text rows plus 18 pixels per icon row, less the last 2-pixel gap: a set-up, sold-out
        // shop is 22 + 2 × 18 − 2 = 56 pixels tall.
        class_8002.method_47946(graphics, x, y, width, TEXT_ROW * 2 + rows * (ICON + 2) - 2, 0);
        graphics.method_51439(font, title, x + (width - font.method_27525(title)) / 2, y, TITLE, true);
        int rowY = y + TEXT_ROW;
        if (configured) {
            graphics.method_51427(settings.goods(), x, rowY);
            // The text drops 4 pixels to sit level with the 16-pixel icon beside it.
            graphics.method_51439(font, offer, x + ICON + GAP, rowY + 4, GOLD, true);
            rowY += ICON + 2;
            if (soldOut) {
                graphics.method_51439(font, state, x + ICON + GAP, rowY + 4, WARN, true);
                rowY += ICON + 2;
            }
        }
        // The footer turns to the warning colour when the shop is not set up.
        graphics.method_51439(font, footer, x + (width - font.method_27525(footer)) / 2, rowY,
                configured ? KEYS : WARN, true);
    }

    /** The lot and its price, as the buyer screen shows it too: {@code Sells 4 × Bread for 1.50 ¤}. */
    public static class_2561 offer(VendingSettings settings) {
        // Uses perTrade as the goods count, so the lot reads as one trade's worth.
        return class_2561.method_43469(settings.isBuyback() ? "tradery.jade.buys" : "tradery.jade.sells",
                class_2561.method_43470(settings.perTrade() + " × ").method_10852(settings.goods().method_7964()),
                price(settings));
    }

    /** Item prices as count and item; money as the amount, or free at zero. */
    private static class_2561 price(VendingSettings settings) {
        // Item prices show pricePerTrade, not the money price.
        if (settings.priceMode() == PriceMode.ITEM) {
            return class_2561.method_43470(settings.pricePerTrade() + " × ").method_10852(settings.priceItem().method_7964());
        }
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        // Zero always reads as free; before the first sync there is no currency, so the raw
        // minor-unit number shows.
        return settings.price() == 0 ? class_2561.method_43471("tradery.vending.free")
                : currency != null ? currency.money(settings.price()) : class_2561.method_43470(String.valueOf(settings.price()));
    }

    /**
     * The keys line, naming the live use binding: owners open their settings as on a counter; others
     * open the shop, or trade once with a left click or a sneaking use (see {@link QuickTradeInput}).
     */
    public static class_2561 keys(VendingSettings settings, boolean owner) {
        if (owner) {
            // Owners see the counter's keys line, as their clicks open settings there too.
            return CounterHint.keys(true);
        }
        class_315 options = class_310.method_1551().field_1690;
        // The default right mouse binding gets a short label; any other binding shows that key's
        // own name.
        class_2561 use = "key.mouse.right".equals(options.field_1904.method_1428())
                ? class_2561.method_43471("tradery.key.rmb")
                : options.field_1904.method_16007();
        return class_2561.method_43469(settings.isBuyback() ? "tradery.hint.sell_keys" : "tradery.hint.buy_keys", use);
    }
}
