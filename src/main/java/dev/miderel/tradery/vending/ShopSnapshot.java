/*
 * Holds a flat, serializable picture of one shop: its kind, buyback and villager flags, up to
 * CounterSettings.MAX_OFFERS offers, one revenue item with its count, and an alert bitmask. The
 * three of() factories read a vending machine, a market counter or a trade crate into this shape,
 * computing stock and alerts from their inventories through StackMath. CODEC stores it with
 * range-checked fields, and the compact constructor trims and copies the offer list on every
 * construction, decoding included.
 */
package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.ConfigCodecs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * What the ledger shows for one shop without standing next to it. The three shop block entities
 * are read into one of these; the shop index stores it; the ledger draws it.
 */
public record ShopSnapshot(
        Kind kind,
        boolean buyback,
        boolean villagers,
        List<Offer> offers,
        class_1792 revenueItem,
        int revenue,
        int alerts
) {
    /**
     * ShopLedger maps COUNTER and CRATE to their own row kinds and treats VENDING as the default.
     */
    public enum Kind { VENDING, COUNTER, CRATE }

    /** `priceItem` == AIR means the payment is in shop money. */
    public record Offer(class_1792 goods, int perTrade, long price,
                        class_1792 priceItem, int priceCount, int stock) {
        /**
         * All three readers set priceCount to 0 whenever priceItem is field_8162.
         */
        public boolean money() {
            return priceItem == class_1802.field_8162;
        }

        /**
         * Decodes an id through the item registry and fails on an unknown id rather than
         * substituting a default; encoding writes the registry id back.
         */
        private static final Codec<class_1792> ITEM = class_2960.field_25139
                .comapFlatMap(id -> class_7923.field_41178.method_17966(id)
                                .map(DataResult::<class_1792>success)
                                .orElseGet(() -> DataResult.error(() -> "Unknown item " + id)),
                        class_7923.field_41178::method_10221);

        /**
         * Values outside the ranges fail to decode: per_trade 1–99, price_count 0–99, stock
         * 0–9999. The crate and buyback readers clamp into these same ranges.
         */
        static final Codec<Offer> CODEC = RecordCodecBuilder.create((inst) -> inst.group(
                ITEM.fieldOf("goods").forGetter(Offer::goods),
                Codec.intRange(1, 99).optionalFieldOf("per_trade", 1).forGetter(Offer::perTrade),
                Codec.LONG.optionalFieldOf("price", 0L).forGetter(Offer::price),
                ITEM.optionalFieldOf("price_item", class_1802.field_8162).forGetter(Offer::priceItem),
                Codec.intRange(0, 99).optionalFieldOf("price_count", 0).forGetter(Offer::priceCount),
                Codec.intRange(0, 9999).optionalFieldOf("stock", 0).forGetter(Offer::stock)
        ).apply(inst, Offer::new));
    }

    // --- alerts: one bit each, so the ledger can star a row from the number alone ---------
    /** Not configured, or no offers at all. */
    public static final int NOT_CONFIGURED = 1;
    /** Nothing in stock to give. */
    public static final int EMPTY = 2;
    /** No room left for another trade's goods or payment. */
    public static final int NO_ROOM = 4;

    /**
     * True if any of the given bits is set: with alerts 6, has(EMPTY) is true and
     * has(NOT_CONFIGURED) is false.
     */
    public boolean has(int alert) {
        return (alerts & alert) != 0;
    }

    /** Number of offers with no stock left. */
    public int emptyOffers() {
        int n = 0;
        for (Offer offer : offers) if (offer.stock() <= 0) n++;
        return n;
    }

    // --- persistence -------------------------------------------------------

    public static final Codec<ShopSnapshot> CODEC = RecordCodecBuilder.create((inst) -> inst.group(
            ConfigCodecs.enumCodec(Kind.class).fieldOf("kind").forGetter(ShopSnapshot::kind),
            Codec.BOOL.optionalFieldOf("buyback", false).forGetter(ShopSnapshot::buyback),
            Codec.BOOL.optionalFieldOf("villagers", true).forGetter(ShopSnapshot::villagers),
            ConfigCodecs.strictOptionalField(Offer.CODEC.listOf()
                            .<List<Offer>>flatXmap(ConfigCodecs.sizeCheck(0, CounterSettings.MAX_OFFERS), DataResult::success),
                    "offers", List.of()).forGetter(ShopSnapshot::offers),
            class_7923.field_41178.method_39673().optionalFieldOf("revenue_item", class_1802.field_8162)
                    .forGetter(ShopSnapshot::revenueItem),
            Codec.intRange(0, Integer.MAX_VALUE).optionalFieldOf("revenue", 0).forGetter(ShopSnapshot::revenue),
            Codec.INT.optionalFieldOf("alerts", 0).forGetter(ShopSnapshot::alerts)
    ).apply(inst, ShopSnapshot::new));

    /**
     * Keeps only the first MAX_OFFERS entries and stores an unmodifiable copy, so callers' lists
     * are never held.
     */
    public ShopSnapshot {
        offers = List.copyOf(offers.size() > CounterSettings.MAX_OFFERS
                ? offers.subList(0, CounterSettings.MAX_OFFERS) : offers);
    }

    // --- readings from the three shop block entities ----------

    /** A configured vending machine is one offer wide; the rest of the picture is the alerts. */
    public static ShopSnapshot of(VendingBlockEntity vendor) {
        VendingSettings cfg = vendor.settings();
        AdminFlags admin = vendor.admin();
        List<class_1799> revenue = vendor.revenue().getItems();
        class_1792 revenueItem = class_1802.field_8162;
        long revenueTotal = 0;
        // The revenue item is taken from the first non-empty stack, but the total sums every
        // non-empty stack. Example: 64 emeralds then 10 gold gives emerald with 74. The long total
        // is clamped to Integer.MAX_VALUE on construction.
        for (class_1799 s : revenue) {
            if (s.method_7960()) continue;
            if (revenueItem == class_1802.field_8162) revenueItem = s.method_7909();
            revenueTotal += s.method_7947();
        }
        // An unconfigured vendor still reports its revenue but has no offers and only the
        // NOT_CONFIGURED alert.
        if (!cfg.isConfigured()) {
            return new ShopSnapshot(Kind.VENDING, cfg.isBuyback(), cfg.villagers(), List.of(),
                    revenueItem, (int) Math.min(Integer.MAX_VALUE, revenueTotal), NOT_CONFIGURED);
        }
        int alerts = 0;
        int remaining;
        // For buyback, stock means how many more trades the stock inventory can accept. Example:
        // space 130 with perTrade 16 gives 8, and infinite stock gives 9999.
        if (cfg.isBuyback()) {
            remaining = admin.infiniteStock() ? 9999
                    : (int) Math.min(9999, StackMath.space(vendor.stock().getItems(), cfg.goods()) / cfg.perTrade());
            if (remaining <= 0) alerts |= NO_ROOM;
        } else {
            // For selling, stock is the trade count the vendor reports.
            remaining = vendor.tradesInStock();
            if (remaining <= 0) alerts |= EMPTY;
            // Item price with burn off needs room for the payment.
            if (cfg.priceMode() == PriceMode.ITEM && !admin.burnPayment()
                    && StackMath.space(revenue, cfg.priceItem()) < cfg.pricePerTrade()) {
                alerts |= NO_ROOM;
            }
        }
        // Buyback offers are always shown as money offers; item-priced offers carry a price of 0.
        boolean priceInItem = cfg.priceMode() == PriceMode.ITEM && !cfg.isBuyback();
        // Negative remaining values are raised to 0 so they pass the stock range on encode.
        Offer offer = new Offer(cfg.goods().method_7909(), cfg.perTrade(),
                priceInItem ? 0L : cfg.price(),
                priceInItem ? cfg.priceItem().method_7909() : class_1802.field_8162,
                priceInItem ? cfg.pricePerTrade() : 0,
                Math.max(0, remaining));
        return new ShopSnapshot(Kind.VENDING, cfg.isBuyback(), cfg.villagers(), List.of(offer),
                revenueItem, (int) Math.min(Integer.MAX_VALUE, revenueTotal), alerts);
    }

    /**
     * Visits every offer slot from 0 to MAX_OFFERS-1 and skips unconfigured ones. Every offer is
     * money-priced, revenue is always field_8162 with 0, and buyback is false.
     */
    public static ShopSnapshot of(MarketCounterBlockEntity counter) {
        CounterSettings cfg = counter.settings();
        List<Offer> offers = new ArrayList<>();
        int alerts = 0;
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            CounterOffer o = cfg.offer(i);
            if (!o.isConfigured()) continue;
            int remaining = counter.tradesInStock(i);
            if (remaining <= 0) alerts |= EMPTY;
            offers.add(new Offer(o.goods().method_7909(), o.perTrade(), o.price(),
                    class_1802.field_8162, 0, remaining));
        }
        // Set only when no slot at all is configured; one empty offer alone sets EMPTY.
        if (offers.isEmpty()) alerts |= NOT_CONFIGURED;
        return new ShopSnapshot(Kind.COUNTER, false, cfg.villagers(), offers, class_1802.field_8162, 0, alerts);
    }

    /**
     * Makes one offer per wanted stack, with stock equal to the matching received count capped at
     * 9999. perTrade is the wanted count clamped to 1–99, so 128 gives 99 and 0 gives 1.
     */
    public static ShopSnapshot of(TradeCrateBlockEntity crate) {
        List<class_1799> received = crate.received();
        List<Offer> offers = new ArrayList<>();
        for (class_1799 want : crate.wanted()) {
            long have = StackMath.countMatching(received, s -> s.method_31574(want.method_7909()));
            offers.add(new Offer(want.method_7909(), Math.max(1, Math.min(99, want.method_7947())),
                    0, class_1802.field_8162, 0, (int) Math.min(9999, have)));
        }
        class_1792 revenueItem = class_1802.field_8162;
        long revenueTotal = 0;
        boolean anyFree = false;
        // A slot counts as free if it is empty or holds fewer than its method_7914 value. An empty
        // received list therefore leaves anyFree false and sets NO_ROOM.
        for (class_1799 s : received) {
            if (s.method_7960()) { anyFree = true; continue; }
            if (revenueItem == class_1802.field_8162) revenueItem = s.method_7909();
            revenueTotal += s.method_7947();
            if (s.method_7947() < s.method_7914()) anyFree = true;
        }
        int alerts = 0;
        if (offers.isEmpty()) alerts |= NOT_CONFIGURED;
        if (!anyFree) alerts |= NO_ROOM;
        // Villagers is stored as true, though ShopLedger.row never marks crates as villager-used.
        return new ShopSnapshot(Kind.CRATE, false, true, offers, revenueItem,
                (int) Math.min(Integer.MAX_VALUE, revenueTotal), alerts);
    }
}
