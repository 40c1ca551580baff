package dev.miderel.tradery.api;

import dev.miderel.tradery.economy.EconomyService;

/**
 * The economy as other mods see it.
 */
public interface TraderyEconomy {

    /** The mod's economy. */
    static TraderyEconomy get() {
        // Always the one shared service instance, so callers need not cache it.
        return EconomyService.INSTANCE;
    }

    /** The currency balances default to. */
    Currency defaultCurrency();
}
