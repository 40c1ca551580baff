/*
 * Registers the mod's Jade providers. Common registration adds two server data providers, and
 * client registration adds five tooltip components keyed by block class. Vending and bell each
 * form a pair: the data provider writes a value under its key on the server, and the matching
 * client provider reads it back. Display, counter and crate rely only on the block entity.
 */
package dev.miderel.tradery.compat.jade;

import dev.miderel.tradery.vending.DisplayBlock;
import dev.miderel.tradery.vending.MarketCounterBlock;
import dev.miderel.tradery.vending.TradeCrateBlock;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;

import net.minecraft.class_3709;
import net.minecraft.class_3721;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade integration: registers the server data providers and the client tooltip providers.
 */
@WailaPlugin("tradery")
public final class TraderyJadePlugin implements IWailaPlugin {
    @Override
    public void register(IWailaCommonRegistration registration) {
        // Keyed by block entity class, so stock is only written for VendingBlockEntity instances;
        // VendingJadeProvider reads it.
        registration.registerBlockDataProvider(VendingStockData.INSTANCE, VendingBlockEntity.class);
        // BellJadeData is attached to class_3721 block entities, and its snapshot is read by
        // BellJadeProvider.
        registration.registerBlockDataProvider(BellJadeData.INSTANCE, class_3721.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Component providers are keyed by block class, each provider re-checking the block entity
        // type itself.
        registration.registerBlockComponent(VendingJadeProvider.INSTANCE, VendingBlock.class);
        registration.registerBlockComponent(DisplayJadeProvider.INSTANCE, DisplayBlock.class);
        registration.registerBlockComponent(CounterJadeProvider.INSTANCE, MarketCounterBlock.class);
        registration.registerBlockComponent(CrateJadeProvider.INSTANCE, TradeCrateBlock.class);
        // Bell tooltips attach to class_3709 blocks, pairing with the data provider above.
        registration.registerBlockComponent(BellJadeProvider.INSTANCE, class_3709.class);
    }
}
