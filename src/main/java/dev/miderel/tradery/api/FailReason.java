package dev.miderel.tradery.api;

/** Why a {@link TransactionResult.Failure} was declined. */
public enum FailReason {

    /** The source account could not cover the amount. */
    INSUFFICIENT_FUNDS,

    /** The transaction was cancelled. */
    CANCELLED,

    /** Zero or negative amount. */
    INVALID_AMOUNT,

    /** A required account is locked. */
    ACCOUNT_LOCKED,

    /** A configured limit was hit. */
    LIMIT_EXCEEDED

}
