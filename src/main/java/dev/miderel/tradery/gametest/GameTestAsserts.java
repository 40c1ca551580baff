package dev.miderel.tradery.gametest;

import java.util.Objects;

import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_4516;

/** Small checks for the scenarios, so rules read one per line. */
public final class GameTestAsserts {
    private static final int TEST_RADIUS = 16;

    private GameTestAsserts() {}

    /**
     * Equality that treats numbers by value: {@code 0L} equals {@code 0}, but {@code 0.9d} does not
     * equal {@code 0.9f} (the float is widened back to exactly {@code 0.8999999761581421}).
     * Non-numbers compare as objects.
     */
    public static void assertValueEqual(class_4516 helper, Object actual, Object expected, String name) {
        boolean equal;
        if (actual instanceof Number a && expected instanceof Number b) {
            // Two integral values compare as longs, so boxed types of different widths still
            // match; any float or double in the pair sends both through double, where
            // Double.compare also treats NaN as equal to NaN.
            equal = isIntegral(a) && isIntegral(b)
                    ? a.longValue() == b.longValue()
                    : Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        } else {
            equal = Objects.equals(actual, expected);
        }
        helper.method_46226(equal, "Expected " + name + " to be " + expected + ", but was " + actual);
    }

    /** The world a 32 block wide test actually has around it. */
    public static class_238 bounds(class_4516 helper) {
        // The box spans the test origin's single block grown by 16 on every side.
        return new class_238(helper.method_36052(class_2338.field_10980)).method_1014(TEST_RADIUS);
    }

    private static boolean isIntegral(Number n) {
        // Only these four count as integral; BigDecimal, BigInteger and the floating types go
        // through doubleValue.
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
