package dev.miderel.tradery.api;

import java.util.UUID;

import net.minecraft.class_2561;

import org.jetbrains.annotations.Nullable;

/**
 * Result of a transaction: either a {@link Success} or a {@link Failure}.
 */
public sealed interface TransactionResult permits TransactionResult.Success, TransactionResult.Failure {

    /** Sentinel for a balance that is not reported. */
    long NO_BALANCE = -1L;

    /** True for {@link Success}; false for {@link Failure}. */
    default boolean isSuccess() {
        // The interface is sealed to Success and Failure, so false here always means Failure.
        return this instanceof Success;
    }

    /**
     * A completed transaction.
     *
     * @param txId the transaction's id
     * @param amount the amount moved, in minor units
     * @param fee the fee, in minor units
     * @param balanceFrom the source account's balance after the transfer, or {@link #NO_BALANCE}
     * @param balanceTo the target account's balance after the transfer, or {@link #NO_BALANCE}
     */
    record Success(UUID txId, long amount, long fee, long balanceFrom, long balanceTo) implements TransactionResult {

    }

    /** A declined transaction. */
    record Failure(FailReason reason, @Nullable class_2561 message) implements TransactionResult {

        /** A minimal failure with no human message. */
        public static Failure of(FailReason reason) {
            // The message is left null, so callers reading message() must handle null.
            return new Failure(reason, null);
        }

        /** Human-readable explanation; may be {@code null}. */
        @Nullable
        @Override
        public class_2561 message() {
            return message;
        }
        
    }
    
}
