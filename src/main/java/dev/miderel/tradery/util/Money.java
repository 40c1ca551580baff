package dev.miderel.tradery.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.OptionalLong;

/**
 * Arithmetic on amounts in minor units (a long in the smallest unit of a currency with {@code decimals} places).
 */
public final class Money {

    private Money() {
    }

    /** {@code percent} percent of {@code amount}, rounded down to a whole minor unit. */
    public static long percentOf(long amount, BigDecimal percent) {
        // For example, 12345 at 2.5 percent is 308.625, rounded down to 308.
        return BigDecimal.valueOf(amount).multiply(percent).movePointLeft(2).setScale(0, RoundingMode.DOWN)
                .longValue();
    }

    /** A major amount in minor units, rounded half up; past the range of a long it saturates. */
    public static long toMinor(BigDecimal major, int decimals) {
        BigDecimal minor = major.movePointRight(decimals).setScale(0, RoundingMode.HALF_UP);
        // The value is clamped to the range of a long before longValue, which would otherwise keep
        // only the low-order bits.
        return minor.max(BigDecimal.valueOf(Long.MIN_VALUE)).min(BigDecimal.valueOf(Long.MAX_VALUE)).longValue();
    }

    public static BigDecimal toMajor(long minor, int decimals) {
        // For example, 150 with 2 decimals is 1.50, with no rounding.
        return BigDecimal.valueOf(minor, decimals);
    }

    /** One major unit in minor units: 10 to the power of {@code decimals}. */
    public static long unit(int decimals) {
        // This throws ArithmeticException when the result is not a whole long, as with decimals 19
        // or a negative decimals.
        return BigDecimal.ONE.movePointRight(decimals).longValueExact();
    }

    /**
     * Reads what a player typed: {@code 1.50}, {@code 1,5} or {@code 2}. A negative amount, more decimals than the
     * currency has, or anything that is no number gives empty.
     */
    public static OptionalLong parse(String text, int decimals) {
        try {
            // A comma is read as the decimal mark, so 1,000.5 becomes 1.000.5 and fails to parse.
            BigDecimal major = new BigDecimal(text.strip().replace(',', '.'));
            // Trailing zeros do not count toward the decimals, so 1.500 passes for 2 decimals
            // while 1.505 does not.
            if (major.signum() < 0 || major.stripTrailingZeros().scale() > decimals) {
                return OptionalLong.empty();
            }
            // An amount past the range of a long throws here and gives empty, rather than
            // saturating as toMinor does.
            return OptionalLong.of(major.movePointRight(decimals).longValueExact());
        } catch (NumberFormatException | ArithmeticException e) {
            return OptionalLong.empty();
        }
    }
}
