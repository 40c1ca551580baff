/*
 * Renders vending block tooltip lines on the client. It combines the targeted VendingBlockEntity,
 * the looking player's identifier and the stock count that VendingStockData synced from the
 * server.
 */
package dev.miderel.tradery.compat.jade;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.compat.TooltipLines;
import dev.miderel.tradery.vending.VendingBlockEntity;

import net.minecraft.class_2960;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Client side: renders a vending block's tooltip lines, including its synced stock. */
enum VendingJadeProvider implements IBlockComponentProvider {
    INSTANCE;

    private static final class_2960 UID = Tradery.id("vending_block");

    @Override
    public class_2960 getUid() {
        return UID;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Registration is by VendingBlock, so a missing or other block entity type is skipped
        // here.
        if (!(accessor.getBlockEntity() instanceof VendingBlockEntity vendor)) {
            return;
        }
        // -1 when the server sent no stock count
        int stock = VendingStockData.read(accessor).orElse(-1);
        // The stock count travels separately from the block entity because it comes from the
        // server data sync.
        TooltipLines.vending(vendor, accessor.getPlayer().method_5667(), stock, tooltip::add);
    }
}
