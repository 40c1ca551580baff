package dev.miderel.tradery.api.event;

import dev.miderel.tradery.api.vending.PriceMode;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Fired when an owner saves a shop offer; listeners may refuse it or change its price. */
public class VendingConfiguredEvent extends CancellableEvent {

    /**
     * Cancelling refuses the offer, but every later listener still runs and sees the cancelled
     * event.
     */
    public static final EventBus<VendingConfiguredEvent> EVENT = new EventBus<>();

    private final class_3222 player;
    private final class_3218 level;
    private final class_2338 pos;
    /**
     * Stored as passed, not copied here, so a listener that changes these stacks changes the
     * poster's.
     */
    private final class_1799 goods;
    private final PriceMode priceMode;
    private final class_1799 priceItem;
    /**
     * Only the price can change; goods, mode, price item and buyback are fixed for listeners.
     */
    private long price;
    private final boolean buyback;

    public VendingConfiguredEvent(class_3222 player, class_3218 level, class_2338 pos, class_1799 goods,
            PriceMode priceMode, class_1799 priceItem, long price, boolean buyback) {
        this.player = player;
        this.level = level;
        this.pos = pos;
        this.goods = goods;
        this.priceMode = priceMode;
        this.priceItem = priceItem;
        // Minor units of the currency; the setter takes any value without bounds.
        this.price = price;
        this.buyback = buyback;
    }

    public class_3222 player() {
        return player;
    }

    public class_3218 level() {
        return level;
    }

    public class_2338 pos() {
        return pos;
    }

    public class_1799 goods() {
        return goods;
    }

    public PriceMode priceMode() {
        return priceMode;
    }

    public class_1799 priceItem() {
        return priceItem;
    }

    /** The price in minor units, as the listeners left it. */
    public long price() {
        return price;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    /** True when the shop buys the goods from its customers instead of selling them. */
    public boolean buyback() {
        return buyback;
    }
}
