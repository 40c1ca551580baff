/*
 * Registers the market stock processor codec under the name market_stock through the platform,
 * once, when this class loads.
 */
package dev.miderel.tradery.registry;

import dev.miderel.tradery.market.MarketStockProcessor;
import dev.miderel.tradery.platform.Platform;

import java.util.function.Supplier;

import net.minecraft.class_3828;
import net.minecraft.class_7924;

public final class TraderyWorldgen {

    /**
     * The outer lambda is what the platform registers, and the inner lambda is the type itself,
     * returning MarketStockProcessor.CODEC.
     */
    public static final Supplier<class_3828<MarketStockProcessor>> MARKET_STOCK =
            Platform.get().register(class_7924.field_41230, "market_stock",
                    () -> () -> MarketStockProcessor.CODEC);

    private TraderyWorldgen() {
    }

    /** Loads this class so its static registrations run. */
    public static void init() {
    }
}
