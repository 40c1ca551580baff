/*
 * Registers the shop blocks, their block items and block entity types, plus the village board,
 * shop ledger and vendor key, through Platform.register as this class initialises. Static fields
 * run in textual order: blocks first, then the items and block entities that take the block
 * suppliers. init() only forces that initialisation and then hands on to TraderyMenus.
 * Platform.get() throws IllegalStateException when no platform is installed, so touching this
 * class before installation makes its initialisation fail.
 */
package dev.miderel.tradery.registry;

import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.vending.DisplayBlock;
import dev.miderel.tradery.vending.DisplayBlockEntity;
import dev.miderel.tradery.vending.MarketCounterBlock;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.ShopLedgerItem;
import dev.miderel.tradery.vending.TradeCrateBlock;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendorKeyItem;
import dev.miderel.tradery.village.VillageBoardBlock;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_3619;
import net.minecraft.class_4970;
import net.minecraft.class_7924;

/**
 * The shop blocks with their block items and block entity types, the village board, the shop ledger and the
 * vendor key, all registered when this class initialises ({@link #init}).
 */
public final class TraderyBlocks {
    /**
     * The block suppliers must be assigned before the item and block-entity fields below, which
     * take them as arguments. Moving those fields above would pass null.
     */
    public static final Supplier<class_2248> VENDING_BLOCK = block("vending_block", () -> new VendingBlock(shop()));
    public static final Supplier<class_2248> DISPLAY_BLOCK = block("display_block", () -> new DisplayBlock(shop()));
    public static final Supplier<class_2248> MARKET_COUNTER = block("market_counter", () -> new MarketCounterBlock(shop()));
    public static final Supplier<class_2248> TRADE_CRATE = block("trade_crate", () -> new TradeCrateBlock(shop()));
    /**
     * The board gets one 2.5 strength and none of the shop() settings, so it lacks the 1200
     * explosion resistance and the piston setting the shops have.
     */
    public static final Supplier<class_2248> VILLAGE_BOARD = block("village_board",
            () -> new VillageBoardBlock(class_4970.class_2251.method_9637().method_9632(2.5F)));

    public static final Supplier<class_1792> VENDING_BLOCK_ITEM = blockItem("vending_block", VENDING_BLOCK);
    public static final Supplier<class_1792> DISPLAY_BLOCK_ITEM = blockItem("display_block", DISPLAY_BLOCK);
    public static final Supplier<class_1792> MARKET_COUNTER_ITEM = blockItem("market_counter", MARKET_COUNTER);
    public static final Supplier<class_1792> TRADE_CRATE_ITEM = blockItem("trade_crate", TRADE_CRATE);
    public static final Supplier<class_1792> VILLAGE_BOARD_ITEM = blockItem("village_board", VILLAGE_BOARD);
    /**
     * The ledger and key are plain items, not block items, so they go straight to the item
     * registry, with a maximum stack size of 1.
     */
    public static final Supplier<class_1792> SHOP_LEDGER = Platform.get().register(class_7924.field_41197, "shop_ledger",
            () -> new ShopLedgerItem(new class_1792.class_1793().method_7889(1)));
    public static final Supplier<class_1792> VENDOR_KEY = Platform.get().register(class_7924.field_41197, "vendor_key",
            () -> new VendorKeyItem(new class_1792.class_1793().method_7889(1)));

    /**
     * Each block entity type is valid for exactly the one block its supplier resolves to.
     */
    public static final Supplier<class_2591<VendingBlockEntity>> VENDING_BLOCK_ENTITY =
            blockEntity("vending_block", VendingBlockEntity::new, VENDING_BLOCK);
    public static final Supplier<class_2591<DisplayBlockEntity>> DISPLAY_BLOCK_ENTITY =
            blockEntity("display_block", DisplayBlockEntity::new, DISPLAY_BLOCK);
    public static final Supplier<class_2591<MarketCounterBlockEntity>> MARKET_COUNTER_BLOCK_ENTITY =
            blockEntity("market_counter", MarketCounterBlockEntity::new, MARKET_COUNTER);
    public static final Supplier<class_2591<TradeCrateBlockEntity>> TRADE_CRATE_BLOCK_ENTITY =
            blockEntity("trade_crate", TradeCrateBlockEntity::new, TRADE_CRATE);

    private TraderyBlocks() {
    }

    /** Shops resist explosions and pistons; only {@code VendingProtection} decides who breaks them. */
    private static class_4970.class_2251 shop() {
        // Hardness 2.5 and explosion resistance 1200; the piston setting keeps pistons from moving
        // a shop.
        return class_4970.class_2251.method_9637().method_9629(2.5F, 1200.0F).method_50012(class_3619.field_15972);
    }

    private static Supplier<class_2248> block(String name, Supplier<class_2248> factory) {
        return Platform.get().register(class_7924.field_41254, name, factory);
    }

    private static Supplier<class_1792> blockItem(String name, Supplier<class_2248> block) {
        // block.get() runs inside the factory, so the block is looked up only when the platform
        // builds the item, not when the field is assigned.
        return Platform.get().register(class_7924.field_41197, name, () -> new class_1747(block.get(), new class_1792.class_1793()));
    }

    private static <T extends class_2586> Supplier<class_2591<T>> blockEntity(String name, class_2591.class_5559<T> factory,
                                                                               Supplier<class_2248> block) {
        return Platform.get().register(class_7924.field_41255, name, () -> new class_2591<>(factory, Set.of(block.get())));
    }

    /** Loads this class and {@link TraderyMenus}, so everything is registered; call once, after the platform is installed. */
    public static void init() {
        // Calling init first initialises this class, which registers everything above, and this
        // line then initialises TraderyMenus, so menus register after blocks.
        TraderyMenus.init();
    }
}
