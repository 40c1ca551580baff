// Stand-in for the Common Economy API 1.1.1's EconomyAccount: a balance other mods read and change.
package eu.pb4.common.economy.api;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

/**
 * The default increase and decrease methods apply the final balance only on success.
 */
public interface EconomyAccount {
    class_2561 name();

    UUID owner();

    class_2960 id();

    long balance();

    EconomyTransaction canIncreaseBalance(long value);

    EconomyTransaction canDecreaseBalance(long value);

    void setBalance(long value);

    EconomyProvider provider();

    EconomyCurrency currency();

    default EconomyTransaction increaseBalance(long value) {
        EconomyTransaction transaction = canIncreaseBalance(value);
        if (transaction.isSuccessful()) setBalance(transaction.finalBalance());
        return transaction;
    }

    default EconomyTransaction decreaseBalance(long value) {
        EconomyTransaction transaction = canDecreaseBalance(value);
        if (transaction.isSuccessful()) setBalance(transaction.finalBalance());
        return transaction;
    }
}
