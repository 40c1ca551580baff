// Stand-in for the Common Economy API 1.1.1's EconomyCurrency: a currency's id, name and amount text.
package eu.pb4.common.economy.api;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

public interface EconomyCurrency {
    class_2561 name();

    class_2960 id();

    /** Amounts are longs in the currency's smallest unit. */
    String formatValue(long value, boolean precise);

    /** Reads a typed amount; throws NumberFormatException when it is not one. */
    long parseValue(String value) throws NumberFormatException;

    EconomyProvider provider();
}
