// Stand-in for the Common Economy API's EconomyAccount: a balance other mods read and change.
package eu.pb4.common.economy.api;

import java.util.UUID;

public interface EconomyAccount {
    UUID owner();

    EconomyCurrency currency();

    long balance();

    EconomyTransaction increaseBalance(long value);

    EconomyTransaction decreaseBalance(long value);

    EconomyTransaction setBalance(long value);
}
