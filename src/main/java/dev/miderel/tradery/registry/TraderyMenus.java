/*
 * Registers one menu type per screen as a Fabric ExtendedScreenHandlerType. Its factory receives
 * the window id, the player's inventory and the buffer the server wrote when it opened the menu.
 * Each factory decodes that buffer with the matching menu's Data.STREAM_CODEC and passes the
 * result to the menu constructor. Registration runs on class initialisation, which
 * TraderyBlocks.init triggers through init().
 */
package dev.miderel.tradery.registry;

import dev.miderel.tradery.menu.CounterBuyerMenu;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.menu.DisplayMenu;
import dev.miderel.tradery.menu.ShopLedgerMenu;
import dev.miderel.tradery.menu.TradeCrateMenu;
import dev.miderel.tradery.menu.VendingBuyerMenu;
import dev.miderel.tradery.menu.VendingOwnerMenu;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.platform.Platform;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_1703;
import net.minecraft.class_3917;
import net.minecraft.class_7924;

/**
 * The mod's menu types. Each is built on the client from the data the server sent with
 * {@code Platform.openMenu}, decoded with the menu's {@code Data.STREAM_CODEC}.
 */
public final class TraderyMenus {
    /**
     * The codec read here must be the one the server passed to Platform.openMenu for this menu; a
     * different codec would misread the buffer.
     */
    public static final Supplier<class_3917<VendingBuyerMenu>> VENDING_BUYER = menu("vending_buyer",
            (id, inventory, buf) -> new VendingBuyerMenu(id, inventory, VendingBuyerMenu.Data.STREAM_CODEC.decode(buf)));
    public static final Supplier<class_3917<VendingOwnerMenu>> VENDING_OWNER = menu("vending_owner",
            (id, inventory, buf) -> new VendingOwnerMenu(id, inventory, VendingOwnerMenu.Data.STREAM_CODEC.decode(buf)));
    public static final Supplier<class_3917<DisplayMenu>> DISPLAY = menu("display",
            (id, inventory, buf) -> new DisplayMenu(id, inventory, DisplayMenu.Data.STREAM_CODEC.decode(buf)));
    public static final Supplier<class_3917<VillagerTradeMenu>> VILLAGER_TRADE = menu("villager_trade",
            (id, inventory, buf) -> new VillagerTradeMenu(id, inventory, VillagerTradeMenu.Data.STREAM_CODEC.decode(buf)));
    public static final Supplier<class_3917<VillageBoardMenu>> VILLAGE_BOARD = menu("village_board",
            (id, inventory, buf) -> new VillageBoardMenu(id, inventory, VillageBoardMenu.Data.STREAM_CODEC.decode(buf)));
    public static final Supplier<class_3917<CounterOwnerMenu>> COUNTER_OWNER = menu("counter_owner",
            (id, inventory, buf) -> new CounterOwnerMenu(id, inventory, CounterOwnerMenu.Data.STREAM_CODEC.decode(buf)));
    public static final Supplier<class_3917<CounterBuyerMenu>> COUNTER_BUYER = menu("counter_buyer",
            (id, inventory, buf) -> new CounterBuyerMenu(id, inventory, CounterBuyerMenu.Data.STREAM_CODEC.decode(buf)));
    public static final Supplier<class_3917<ShopLedgerMenu>> SHOP_LEDGER = menu("shop_ledger",
            (id, inventory, buf) -> new ShopLedgerMenu(id, inventory, ShopLedgerMenu.Data.STREAM_CODEC.decode(buf)));
    public static final Supplier<class_3917<TradeCrateMenu>> TRADE_CRATE = menu("trade_crate",
            (id, inventory, buf) -> new TradeCrateMenu(id, inventory, TradeCrateMenu.Data.STREAM_CODEC.decode(buf)));

    private TraderyMenus() {
    }

    /**
     * The bound on T keeps every registered type to a menu subclass. The type is built inside the
     * supplier handed to Platform.register, so the platform decides when it is constructed, and it
     * is stored under the given name in the menu type registry.
     */
    private static <T extends class_1703> Supplier<class_3917<T>> menu(String name,
                                                                       ExtendedScreenHandlerType.ExtendedFactory<T> factory) {
        return Platform.get().register(class_7924.field_41207, name, () -> new ExtendedScreenHandlerType<>(factory));
    }

    /** Loads this class so its registrations run. */
    static void init() {
    }
}
