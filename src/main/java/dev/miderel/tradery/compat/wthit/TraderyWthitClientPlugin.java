/*
 * Client half of the WTHIT tooltip integration: one shared body provider is registered for four
 * Tradery block entity types and class_3721. When a tooltip is built, it branches on the block
 * entity's runtime type and hands tooltip::addLine to the matching TooltipLines writer. Vending
 * stock and bell data come from the raw server data compound, under keys defined in
 * TraderyWthitCommonPlugin. Counter, crate and display lines use only the client-side block
 * entity.
 */
package dev.miderel.tradery.compat.wthit;

import dev.miderel.tradery.compat.TooltipData;
import dev.miderel.tradery.compat.TooltipLines;
import dev.miderel.tradery.vending.DisplayBlockEntity;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.VendingBlockEntity;

import mcp.mobius.waila.api.IBlockAccessor;
import mcp.mobius.waila.api.IBlockComponentProvider;
import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.ITooltip;
import mcp.mobius.waila.api.IWailaClientPlugin;

import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_3721;

public final class TraderyWthitClientPlugin implements IWailaClientPlugin {
	@Override
	public void register(IClientRegistrar registrar) {
		// Each class registered here needs a matching branch in appendBody; a registered type
		// without a branch gets no body lines, because the if-chain adds nothing when no branch
		// matches.
		registrar.body(Lines.INSTANCE, VendingBlockEntity.class);
		registrar.body(Lines.INSTANCE, MarketCounterBlockEntity.class);
		registrar.body(Lines.INSTANCE, TradeCrateBlockEntity.class);
		registrar.body(Lines.INSTANCE, DisplayBlockEntity.class);
		registrar.body(Lines.INSTANCE, class_3721.class);
	}

	/**
	 * A single-constant enum serves as one stateless provider shared by all five registrations.
	 */
	private enum Lines implements IBlockComponentProvider {
		INSTANCE;

		@Override
		public void appendBody(ITooltip tooltip, IBlockAccessor accessor, IPluginConfig config) {
			class_2586 target = accessor.getBlockEntity();
			class_2487 data = accessor.getData().raw();
			// Each branch ends the chain, so a target gets lines from at most one writer.
			if (target instanceof VendingBlockEntity vendor) {
				// Tag type 3 is an int; -1 when the server sent no stock value
				int stock = data.method_10573(TraderyWthitCommonPlugin.STOCK, 3)
					? data.method_10550(TraderyWthitCommonPlugin.STOCK)
					: -1;
				// A missing server value reaches TooltipLines.vending as -1, not as zero stock.
				TooltipLines.vending(vendor, accessor.getPlayer().method_5667(), stock, tooltip::addLine);
			} else if (target instanceof MarketCounterBlockEntity counter) {
				TooltipLines.counter(counter, accessor.getPlayer().method_5667(), tooltip::addLine);
			} else if (target instanceof TradeCrateBlockEntity crate) {
				TooltipLines.crate(crate, tooltip::addLine);
			} else if (target instanceof DisplayBlockEntity display) {
				TooltipLines.display(display, tooltip::addLine);
			} else if (target instanceof class_3721 && data.method_10573(TraderyWthitCommonPlugin.BELL, 10)) {
				// Bell lines appear only when the server sent the compound; otherwise nothing is
				// added.
				// Tag type 10 is a compound holding the bell's village data
				TooltipLines.bell(TooltipData.Bell.read(data.method_10562(TraderyWthitCommonPlugin.BELL)), tooltip::addLine);
			}
		}
	}
}
