package dev.miderel.tradery.api;

import java.math.BigDecimal;
import java.util.OptionalLong;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * A currency managed by the economy.
 *
 * <p>Amounts are handled in <b>minor units</b>: a {@code long} in the smallest unit of the currency. This interface handles
 * the conversions for formatting and parsing.
 */
public interface Currency {

    /** Identity of the currency. */
    class_2960 id();

    /**
     * The number of decimal places the currency supports.
     */
    int decimals();

    /** Display name shown to players. */
    class_2561 name();

    /** The currency symbol. */
    String symbol();

    /** Renders {@code minor} units in this currency for display. */
    default class_2561 format(long minor) {
        // Wraps the plain text as a literal, so implementations only need to supply formatPlain to
        // get both forms.
        return class_2561.method_43470(formatPlain(minor));
    }

    /** Same as {@link #format(long)}, but as plain text. */
    String formatPlain(long minor);

    /**
     * Parses a user-entered amount in this currency into minor units.
     *
     * @return the amount in minor units, or empty if the input is not a valid amount
     */
    OptionalLong parse(String input);

    /**
     * Converts a major-unit {@link BigDecimal} to its minor units.
     */
    long toMinor(BigDecimal major);

    /** Converts minor units to a major-unit {@link BigDecimal}. */
    BigDecimal toMajor(long minor);

}
