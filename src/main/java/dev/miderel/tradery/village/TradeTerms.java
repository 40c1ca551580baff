package dev.miderel.tradery.village;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;

/**
 * A trade offer's costs and goods with plain emeralds turned into money at a given emerald value, so
 * matching and settlement agree: the emerald cost/payout is moved on the ledger instead of as items.
 * An amount that overflows saturates to {@code Long.MAX_VALUE}, which {@link #valid()} rejects.
 */
public record TradeTerms(long price, long basePrice, class_1799 costA, class_1799 costB, long payout, class_1799 result) {

    /** Prices {@code offer}, turning emerald costs ({@code costA}, {@code costB}) and payout ({@code result}) into money at {@code emeraldValue}; other items stay as they are. */
    public static TradeTerms of(class_1914 offer, long emeraldValue) {
        class_1799 costA = offer.method_19272();
        class_1799 costB = offer.method_8247();
        class_1799 result = offer.method_8250();

        long price = 0;
        long basePrice = 0;
        if (isEmerald(costA)) {
            price = money(costA.method_7947(), emeraldValue);
            // The base price comes from the offer's unadjusted first cost, so it excludes the
            // discount and demand adjustments that price includes.
            basePrice = money(offer.method_8246().method_7947(), emeraldValue);
            costA = class_1799.field_8037;
        }
        if (isEmerald(costB)) {
            long add = money(costB.method_7947(), emeraldValue);
            // Saturating addition keeps an overflow at Long.MAX_VALUE, the value valid() rejects,
            // instead of wrapping to a small or negative price.
            price = saturatedAdd(price, add);
            basePrice = saturatedAdd(basePrice, add);
            costB = class_1799.field_8037;
        }
        long payout = 0;
        if (isEmerald(result)) {
            payout = money(result.method_7947(), emeraldValue);
            result = class_1799.field_8037;
        }
        return new TradeTerms(price, basePrice, costA, costB, payout, result);
    }

    /** Only plain emeralds (without NBT) count as money. */
    public static boolean isEmerald(class_1799 stack) {
        // Emeralds with NBT stay as items, so a tagged emerald is traded physically rather than as
        // money.
        return stack.method_31574(class_1802.field_8687) && !stack.method_7985();
    }

    /** Still a payable trade — false when the price or payout overflowed. */
    public boolean valid() {
        return price != Long.MAX_VALUE && payout != Long.MAX_VALUE;
    }

    private static long money(int emeralds, long emeraldValue) {
        try {
            // Example: 64 emeralds at value 100 gives 6400; a product past the long range becomes
            // Long.MAX_VALUE.
            return Math.multiplyExact(emeralds, emeraldValue);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    private static long saturatedAdd(long value, long more) {
        try {
            return Math.addExact(value, more);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }
}
