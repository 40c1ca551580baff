// Stand-in for the Common Economy API's EconomyCurrency: a currency's id, name and amount text.
package eu.pb4.common.economy.api;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

public interface EconomyCurrency {
    class_2960 id();

    class_2561 name();

    /** Amounts are longs in the currency's smallest unit. */
    class_2561 formatValue(long value);

    /** Reads a typed amount; throws NumberFormatException when it is not one. */
    long parseValue(String text) throws NumberFormatException;
}
