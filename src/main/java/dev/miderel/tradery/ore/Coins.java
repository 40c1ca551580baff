package dev.miderel.tradery.ore;

import dev.miderel.tradery.registry.TraderyItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;

/**
 * Value math for coin stacks.
 */
public final class Coins {
    private Coins() {}

    /** Whether {@code stack} is a coin. */
    public static boolean isCoin(class_1799 stack) {
        return stack.method_7909() instanceof CoinItem;
    }

    /** Total coin value of {@code stack} (count × per-coin value), saturating at {@link Long#MAX_VALUE}. */
    public static long value(class_1799 stack) {
        // Anything that is not a coin is worth 0, which callers treat as "not a coin".
        if (!(stack.method_7909() instanceof CoinItem coin)) return 0L;
        long each = coin.tier().value();
        // Cap the total instead of wrapping on overflow.
        return each > Long.MAX_VALUE / Math.max(1, stack.method_7947()) ? Long.MAX_VALUE : each * stack.method_7947();
    }

    /**
     * Break an amount down into coin stacks (greedy, greatest tier first).
     *
     * @return the coin stacks, and the leftover value too small to mint
     */
    public static Split split(long amount) {
        List<class_1799> stacks = new ArrayList<>();
        long left = amount;
        // Greedy order matters: 250 with tiers 100 and 10 gives 2×100, 5×10, remainder 0.
        for (CoinTier tier : CoinTier.DESCENDING) {
            long value = tier.value();
            // A tier worth zero or less is skipped, which also rules out division by zero.
            if (value <= 0L || left < value) continue;
            long count = left / value;
            left -= count * value;
            class_1799 sample = new class_1799(TraderyItems.coin(tier));
            int max = sample.method_7914();
            // Counts above the item's max stack size are split into several full stacks plus one
            // partial stack.
            while (count > 0L) {
                int n = (int) Math.min(max, count);
                stacks.add(sample.method_46651(n));
                count -= n;
            }
        }
        // The remainder is below the smallest positive tier value, or the whole amount if it is
        // non-positive.
        return new Split(stacks, left);
    }

    /** The coin stacks a value broke into, plus the unmintable remainder. */
    public record Split(List<class_1799> stacks, long remainder) {}
}
