package dev.miderel.tradery.api.vending;

/** Direction of a counter trade as seen from the customer. */
public enum TradeDirection {

    /** Customer pays, receives goods. */
    SALE,

    /** Customer delivers items, receives a payout. */
    BUYBACK

}
