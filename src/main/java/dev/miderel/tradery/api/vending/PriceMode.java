package dev.miderel.tradery.api.vending;

/** How a counter offer is priced. */
public enum PriceMode {

    /** The price is paid in items. */
    ITEM,

    /** The price is an amount of a currency. */
    CURRENCY

}
