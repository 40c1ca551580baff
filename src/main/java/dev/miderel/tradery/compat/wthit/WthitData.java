/*
 * Holds two WTHIT data records, a stock count and a bell tooltip value, each returning one static
 * type built from a Tradery id.
 */
package dev.miderel.tradery.compat.wthit;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.compat.TooltipData;

import mcp.mobius.waila.api.IData;

final class WthitData {

	private WthitData() {}

	record Stock(int stock) implements IData {
		/**
		 * Created once per class, so every Stock instance reports the same type object.
		 */
		static final Type<Stock> TYPE = IData.createType(Tradery.id("vending_stock"));

		@Override
		public Type<Stock> type() {
			return TYPE;
		}
	}

	record Bell(TooltipData.Bell bell) implements IData {
		static final Type<Bell> TYPE = IData.createType(Tradery.id("bell_village"));

		@Override
		public Type<Bell> type() {
			return TYPE;
		}
	}
}
