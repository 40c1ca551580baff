/*
 * Holds twelve constant reason ids, each built once from a fixed path by TraderyApi.id when the
 * class initialises. Code that records or compares transactions can use these shared constants
 * instead of building its own ids.
 */
package dev.miderel.tradery.api;

import net.minecraft.class_2960;

/** The reason types the mod's own transactions are recorded under. */
public final class Reasons {

    /**
     * Each path is lowercase words joined by underscores, a form that ids in a namespace accept.
     */
    public static final class_2960 ADMIN_SET = TraderyApi.id("admin_set");
    public static final class_2960 COIN_DEPOSIT = TraderyApi.id("coin_deposit");
    public static final class_2960 VENDING_SALE = TraderyApi.id("vending_sale");
    public static final class_2960 VILLAGER_PURCHASE = TraderyApi.id("villager_purchase");
    public static final class_2960 VILLAGER_SUPPLY = TraderyApi.id("villager_supply");
    public static final class_2960 VILLAGER_TRADE = TraderyApi.id("villager_trade");
    public static final class_2960 VILLAGE_CARAVAN = TraderyApi.id("village_caravan");
    public static final class_2960 VILLAGE_DONATION = TraderyApi.id("village_donation");
    public static final class_2960 VILLAGE_ORDER = TraderyApi.id("village_order");
    public static final class_2960 VILLAGE_PATRON = TraderyApi.id("village_patron");
    public static final class_2960 VILLAGE_PROJECT = TraderyApi.id("village_project");
    public static final class_2960 VILLAGE_RENT = TraderyApi.id("village_rent");

    /**
     * The private constructor means the class can never be instantiated.
     */
    private Reasons() {
    }
}
