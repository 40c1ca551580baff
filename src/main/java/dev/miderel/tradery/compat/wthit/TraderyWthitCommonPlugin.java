/*
 * Server half of the integration: it fills the data compound the client plugin reads. For vending
 * block entities it writes TooltipData.vendingStock as an int under STOCK. For class_3721 targets
 * it writes TooltipData.bell(...).write() as a compound under BELL. Both sides share these key
 * constants.
 */
package dev.miderel.tradery.compat.wthit;

import dev.miderel.tradery.compat.TooltipData;
import dev.miderel.tradery.vending.VendingBlockEntity;

import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import net.minecraft.class_3218;
import net.minecraft.class_3721;

public final class TraderyWthitCommonPlugin implements IWailaCommonPlugin {
	static final String STOCK = "tradery:vending_stock";
	static final String BELL = "tradery:bell_village";

	@Override
	public void register(ICommonRegistrar registrar) {
		registrar.blockData((data, accessor, config) -> data.raw().method_10569(STOCK, TooltipData.vendingStock((VendingBlockEntity) accessor.getTarget())),
			VendingBlockEntity.class);
		// The casts rely on the registration to class_3721.class, and method_11016 gives the
		// position passed to TooltipData.bell.
		registrar.blockData((data, accessor, config) -> data.raw().method_10566(BELL, TooltipData.bell((class_3218) accessor.getWorld(), ((class_3721) accessor.getTarget()).method_11016()).write()), class_3721.class);
	}
}
