package dev.miderel.tradery.command;

import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.economy.EconomyService;

import net.minecraft.class_2561;

/**
 * The texts the mod sends to players: translatable, with the English text as the fallback.
 */
public final class Messages {

    private Messages() {
    }

    /** A translatable text; {@code fallback} is shown where no translation exists, with {@code %s} filled from {@code args}. */
    public static class_2561 tr(String key, String fallback, Object... args) {
        // method_48322 takes the key, the fallback and the arguments in that order.
        return class_2561.method_48322(key, fallback, args);
    }

    /** Why a transaction was declined. */
    public static class_2561 failure(FailReason reason) {
        // A switch expression over the enum with no default, so a new FailReason constant stops
        // compiling here until it is given a text.
        return switch (reason) {
            case INSUFFICIENT_FUNDS -> tr("tradery.error.insufficient_funds", "You don't have enough money");
            case CANCELLED -> tr("tradery.error.cancelled", "The transaction was cancelled");
            case INVALID_AMOUNT -> tr("tradery.error.invalid_amount", "The amount must be more than zero");
            case ACCOUNT_LOCKED -> tr("tradery.error.account_locked", "The account is locked");
            case LIMIT_EXCEEDED -> tr("tradery.error.limit_exceeded", "That would go past the limit");
        };
    }

    /** A declined transaction's own message, or the message of its reason. */
    public static class_2561 failure(TransactionResult.Failure failure) {
        // The failure's own message wins; null falls back to the reason's text.
        return failure.message() != null ? failure.message() : failure(failure.reason());
    }

    /** An amount in the default currency, formatted. */
    public static class_2561 coins(long amount) {
        // Always the default currency, whatever currency the amount came from.
        return EconomyService.INSTANCE.defaultCurrency().format(amount);
    }

    /** A player's name. */
    public static class_2561 name(String playerName) {
        // A literal, not translated.
        return class_2561.method_43470(playerName);
    }
}
