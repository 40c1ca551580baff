package dev.miderel.tradery.economy;

import dev.miderel.tradery.api.Currency;
import dev.miderel.tradery.util.Money;

import java.math.BigDecimal;
import java.util.OptionalLong;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * A currency with a fixed number of decimals and a symbol, formatted as {@code 1.50 ¤}.
 */
public record SimpleCurrency(class_2960 id, String displayName, String symbol, int decimals) implements Currency {

    @Override
    public class_2561 name() {
        return class_2561.method_43470(displayName);
    }

    @Override
    public String formatPlain(long minor) {
        // Without a symbol there is no trailing space, so the result is "1.50" rather than "1.50
        // ¤". toPlainString never uses exponent notation.
        return toMajor(minor).toPlainString() + (symbol.isEmpty() ? "" : " " + symbol);
    }

    /** Reads what a player typed, with or without the symbol: {@code 1.50}, {@code 1,5}; anything else is empty. */
    @Override
    public OptionalLong parse(String input) {
        String text = input.strip();
        // Only a trailing symbol is cut off. The space in front of it stays in the text handed to
        // Money.parse.
        if (!symbol.isEmpty() && text.endsWith(symbol)) {
            text = text.substring(0, text.length() - symbol.length());
        }
        return Money.parse(text, decimals);
    }

    @Override
    public long toMinor(BigDecimal major) {
        return Money.toMinor(major, decimals);
    }

    @Override
    public BigDecimal toMajor(long minor) {
        return Money.toMajor(minor, decimals);
    }
}
