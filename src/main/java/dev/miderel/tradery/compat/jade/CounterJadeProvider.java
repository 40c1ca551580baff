/*
 * Adds market counter tooltip lines when Jade targets a MarketCounterBlockEntity. It has no server
 * data provider of its own. It reads the block entity the accessor exposes and passes the looking
 * player's identifier, so the lines can differ per viewer.
 */
package dev.miderel.tradery.compat.jade;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.compat.TooltipLines;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;

import net.minecraft.class_2960;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Client side: renders the market counter's lines for the looking player. */
enum CounterJadeProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final class_2960 UID = Tradery.id("market_counter");

    @Override
    public class_2960 getUid() {
        return UID;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Registration is by MarketCounterBlock, so the block entity type is still checked; a
        // missing or different one leaves the tooltip unchanged.
        if (accessor.getBlockEntity() instanceof MarketCounterBlockEntity counter) {
            // The player's method_5667 value lets TooltipLines.counter tailor output to the
            // viewer.
            TooltipLines.counter(counter, accessor.getPlayer().method_5667(), tooltip::add);
        }
    }
}
