// Stand-in for the Common Economy API 1.1.1's EconomyTransaction: whether a balance change can happen, and why not.
package eu.pb4.common.economy.api;

import net.minecraft.class_2561;

public interface EconomyTransaction {
    boolean isSuccessful();

    default boolean isFailure() {
        return !isSuccessful();
    }

    class_2561 message();

    long finalBalance();

    long previousBalance();

    long transactionAmount();

    EconomyAccount account();

    record Simple(boolean isSuccessful, class_2561 message, long finalBalance, long previousBalance,
            long transactionAmount, EconomyAccount account) implements EconomyTransaction {
    }
}
