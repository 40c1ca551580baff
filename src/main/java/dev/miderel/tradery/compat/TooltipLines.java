/*
 * Turns a block's state into ordered tooltip lines, with one method per block kind. Each method
 * passes lines to the consumer in the order they should appear, beginning with an owner line when
 * an owner name is set. Methods stop early when the block isn't configured. bell works only from a
 * TooltipData.Bell, so it can render state that was rebuilt from a tag rather than taken from live
 * village records. money formats amounts through the client's currency view when one is available.
 */
package dev.miderel.tradery.compat;

import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.client.CounterHint;
import dev.miderel.tradery.client.VendingHint;
import dev.miderel.tradery.vending.CounterOffer;
import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.DisplayBlockEntity;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.village.VillageSpecialization;
import dev.miderel.tradery.village.Villages;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Tradery's tooltip lines, as plain text — everything but the icon — handed
 * line by line to the given consumer.
 */
public final class TooltipLines {

    private TooltipLines() {
    }

    /**
     * The caller supplies stock. A negative value leaves out the stock line, while the other lines
     * are still added.
     */
    public static void vending(VendingBlockEntity vendor, UUID viewer, int stock, Consumer<class_2561> out) {
        VendingSettings settings = vendor.settings();

        if (!vendor.ownerName().isEmpty()) {
            out.accept(class_2561.method_43469("tradery.jade.owner", vendor.ownerName())
                    .method_27692(class_124.field_1080));
        }
        // An unconfigured vendor shows only the owner line and this warning, with no trade line
        // and no key hint.
        if (!settings.isConfigured()) {
            out.accept(class_2561.method_43471("tradery.vending.not_configured").method_27692(class_124.field_1061));
            return;
        }

        class_2561 goods = class_2561.method_43470(settings.perTrade() + " × ")
                .method_10852(settings.goods().method_7964());
        class_2561 price;
        // An item price is shown as a count and the item's name. Otherwise the price is a currency
        // amount, and an amount of 0 is shown as free.
        if (settings.priceMode() == PriceMode.ITEM) {
            price = class_2561.method_43470(settings.pricePerTrade() + " × ")
                    .method_10852(settings.priceItem().method_7964());
        } else {
            price = settings.price() == 0
                    ? class_2561.method_43471("tradery.vending.free").method_27692(class_124.field_1065)
                    : money(settings.price()).method_27692(class_124.field_1065);
        }
        // The same goods and price pair is used for both directions; only the translation key
        // changes between buying and selling.
        out.accept(class_2561.method_43469(
                settings.isBuyback() ? "tradery.jade.buys" : "tradery.jade.sells", goods, price));

        // A buyback vendor uses the room key and a selling vendor uses the in-stock key. A stock
        // of 0 gets a different style from a positive stock.
        if (stock >= 0) {
            // 9999 or more reads as unlimited.
            out.accept(class_2561.method_43469(
                    settings.isBuyback() ? "tradery.screen.room" : "tradery.screen.in_stock",
                    stock >= 9999 ? "∞" : String.valueOf(stock))
                    .method_27692(stock > 0 ? class_124.field_1060 : class_124.field_1061));
        }
        // The key hint depends on whether the viewer owns the vendor. Styling is applied to the
        // copy from method_27661, not to the value that keys() returns.
        out.accept(VendingHint.keys(settings, vendor.isOwnedBy(viewer)).method_27661()
                .method_27692(class_124.field_1080));
    }

    public static void counter(MarketCounterBlockEntity counter, UUID viewer, Consumer<class_2561> out) {
        if (!counter.ownerName().isEmpty()) {
            out.accept(class_2561.method_43469("tradery.jade.owner", counter.ownerName())
                    .method_27692(class_124.field_1080));
        }
        CounterSettings settings = counter.settings();
        if (!settings.isConfigured()) {
            out.accept(class_2561.method_43471("tradery.counter.not_configured").method_27692(class_124.field_1061));
            return;
        }
        // Every slot up to MAX_OFFERS is checked, and unconfigured slots are skipped, so gaps
        // between offers produce no lines. Counter prices are always currency amounts, with 0
        // shown as free.
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            CounterOffer offer = settings.offer(i);
            if (offer.isConfigured()) {
                class_2561 goods = class_2561.method_43470(offer.perTrade() + " × ")
                        .method_10852(offer.goods().method_7964());
                class_2561 price = (offer.price() == 0
                        ? class_2561.method_43471("tradery.vending.free")
                        : money(offer.price())).method_27692(class_124.field_1065);
                class_5250 line = class_2561.method_43469("tradery.jade.sells", goods, price);
                // An offer that is out of stock is still listed, restyled and followed by a
                // sold-out marker, so the player sees what would be sold.
                if (!counter.isStocked(i)) {
                    line = line.method_27692(class_124.field_1063)
                            .method_10852(class_2561.method_43470(" · ")
                                    .method_10852(class_2561.method_43471("tradery.hint.sold_out"))
                                    .method_27692(class_124.field_1061));
                }
                out.accept(line);
            }
        }
        out.accept(CounterHint.keys(counter.isOwnedBy(viewer)).method_27661()
                .method_27692(class_124.field_1080));
    }

    public static void crate(TradeCrateBlockEntity crate, Consumer<class_2561> out) {
        if (!crate.ownerName().isEmpty()) {
            out.accept(class_2561.method_43469("tradery.jade.owner", crate.ownerName())
                    .method_27692(class_124.field_1080));
        }
        // An empty wanted list gives one warning line. Otherwise there is one line per wanted
        // stack, in list order.
        if (crate.wanted().isEmpty()) {
            out.accept(class_2561.method_43471("tradery.jade.crate_no_wants").method_27692(class_124.field_1061));
        } else {
            for (class_1799 want : crate.wanted()) {
                out.accept(class_2561.method_43469("tradery.ledger.crate_want", want.method_7964()));
            }
        }
    }

    public static void display(DisplayBlockEntity display, Consumer<class_2561> out) {
        // A display with an empty stack adds no lines at all.
        if (!display.shown().method_7960()) {
            out.accept(class_2561.method_43469("tradery.jade.shows", display.shown().method_7964())
                    .method_27692(class_124.field_1080));
        }
    }

    public static void bell(TooltipData.Bell info, Consumer<class_2561> out) {
        // A bell with no known village adds no lines, not even a placeholder.
        if (!info.known()) {
            return;
        }
        out.accept(info.name().method_27661().method_27692(class_124.field_1065));
        out.accept(class_2561.method_43469("tradery.jade.village_level",
                Villages.levelName(info.level()), info.prosperity()));
        // A specialization id that doesn't resolve, including the empty string from a bell with no
        // active specialization, adds no line.
        VillageSpecialization.byId(info.specialization()).ifPresent(specialization ->
                out.accept(class_2561.method_43469("tradery.bell.specialization",
                        specialization.displayName())));
        if (!info.patron().isEmpty()) {
            out.accept(class_2561.method_43469("tradery.bell.patron", info.patron())
                    .method_27692(class_124.field_1080));
        }
        out.accept(class_2561.method_43469("tradery.board.treasury", money(info.treasury()))
                .method_27692(class_124.field_1080));
        // The saving line appears only when the saving text is non-empty. bell() in TooltipData
        // produces that only when a next building exists, and then savingsNeed holds its cost.
        if (!info.saving().getString().isEmpty()) {
            out.accept(class_2561.method_43469("tradery.board.saving",
                    info.saving(), money(info.savings()), money(info.savingsNeed()))
                    .method_27692(class_124.field_1080));
        }
    }

    /**
     * Without a client currency view, the amount is shown as the plain number, for example 1500
     * becomes the text 1500.
     */
    private static class_5250 money(long amount) {
        ClientEconomy.CurrencyView currency = ClientEconomy.currency();
        return currency != null ? currency.money(amount) : class_2561.method_43470(String.valueOf(amount));
    }
}
