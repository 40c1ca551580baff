package dev.miderel.tradery.registry;

import com.mojang.serialization.MapCodec;

import dev.miderel.tradery.market.MarketStockProcessor;
import dev.miderel.tradery.platform.Platform;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;

public final class TraderyWorldgen {

    /**
     * Registered when this class initialises, so init() must run before the structure-processor
     * registry freezes; the codec supplier is deferred to the platform.
     */
    public static final Supplier<MapCodec<? extends StructureProcessor>> MARKET_STOCK =
            Platform.get().register(Registries.STRUCTURE_PROCESSOR, "market_stock",
                    () -> MarketStockProcessor.MAP_CODEC);

    private TraderyWorldgen() {
    }

    /** Loads this class so its static registrations run. */
    public static void init() {
    }
}
