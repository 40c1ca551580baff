// Stand-in for the Common Economy API's EconomyTransaction: whether a balance change happened, and why not.
package eu.pb4.common.economy.api;

import net.minecraft.class_2561;

public record EconomyTransaction(boolean isSuccessful, class_2561 message, long finalBalance) {

    public static EconomyTransaction success(long finalBalance) {
        return new EconomyTransaction(true, class_2561.method_43473(), finalBalance);
    }

    /** A change that did not happen; {@code balance} is the unchanged balance. */
    public static EconomyTransaction failure(class_2561 message, long balance) {
        return new EconomyTransaction(false, message, balance);
    }

    public boolean isFailure() {
        return !isSuccessful;
    }
}
