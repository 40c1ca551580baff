/*
 * Renders the bell's village tally on the client by reading the snapshot that BellJadeData wrote
 * into the Jade server data and handing it to TooltipLines.bell, with each line appended through
 * tooltip::add.
 */
package dev.miderel.tradery.compat.jade;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.compat.TooltipLines;

import net.minecraft.class_2960;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Client side: renders the bell's village tally. */
enum BellJadeProvider implements IBlockComponentProvider {
    INSTANCE;

    /**
     * Same id as BellJadeData, yet the two halves are registered separately in TraderyJadePlugin.
     */
    private static final class_2960 UID = Tradery.id("bell_village");

    @Override
    public class_2960 getUid() {
        return UID;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // If no compound sits under the key, nothing is rendered.
        BellJadeData.read(accessor).ifPresent(info -> TooltipLines.bell(info, tooltip::add));
    }
}
