package dev.miderel.tradery.util;

import net.minecraft.class_2561;

/**
 * Texts for money on screens.
 */
public final class MoneyText {

    private MoneyText() {
    }

    /** The currency symbol as drawn beside a price field. */
    public static class_2561 coin(String symbol) {
        return class_2561.method_43470(symbol);
    }
}
