package dev.miderel.tradery.ore;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The coin denominations; each has its coin item and a stone and a deepslate ore. */
public enum CoinTier {
    /**
     * Values are in minor units, and each tier is worth ten of the one below.
     */
    COPPER(10L),
    SILVER(100L),
    GOLD(1_000L);

    /** Greatest value first. */
    public static final List<CoinTier> DESCENDING =
        Arrays.stream(values()).sorted(Comparator.comparingLong(CoinTier::value).reversed()).toList();

    private final long value;

    CoinTier(long value) {
        this.value = value;
    }

    /** What one coin is worth, in minor units of the currency. */
    public long value() {
        return value;
    }

    /** The name in ids: {@code <id>_coin}, {@code <id>_coin_ore}. */
    public String id() {
        // Renaming a constant changes every registry id built from it.
        return name().toLowerCase(Locale.ROOT);
    }
}
