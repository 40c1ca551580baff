/*
 * Shows what a display block holds in the Jade tooltip by handing the targeted DisplayBlockEntity
 * to TooltipLines.display. No server data provider backs it, so it relies on the block entity the
 * accessor exposes.
 */
package dev.miderel.tradery.compat.jade;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.compat.TooltipLines;
import dev.miderel.tradery.vending.DisplayBlockEntity;

import net.minecraft.class_2960;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Client side: renders what a display block is showing. */
enum DisplayJadeProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final class_2960 UID = Tradery.id("display_block");

    @Override
    public class_2960 getUid() {
        return UID;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Guard against a missing or mismatched block entity under a DisplayBlock; then nothing is
        // added.
        if (accessor.getBlockEntity() instanceof DisplayBlockEntity display) {
            TooltipLines.display(display, tooltip::add);
        }
    }
}
