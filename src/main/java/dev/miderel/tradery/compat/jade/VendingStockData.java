package dev.miderel.tradery.compat.jade;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.compat.TooltipData;
import dev.miderel.tradery.vending.VendingBlockEntity;

import java.util.OptionalInt;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;

/** Server side half: attaches the vending block's stock count to the Jade sync. */
enum VendingStockData implements IServerDataProvider<BlockAccessor> {
    INSTANCE;

    /**
     * Used both as the provider id and, as a string, the data key.
     */
    private static final class_2960 UID = Tradery.id("vending_stock");
    private static final String KEY = UID.toString();

    @Override
    public class_2960 getUid() {
        return UID;
    }

    @Override
    public void appendServerData(class_2487 data, BlockAccessor accessor) {
        // Only vending block entities add a stock entry; without it the client reads empty.
        if (!(accessor.getBlockEntity() instanceof VendingBlockEntity vendor)) {
            return;
        }
        data.method_10569(KEY, TooltipData.vendingStock(vendor));
    }

    /** Client side: read the stock count if present (3 is the int tag type). */
    static OptionalInt read(BlockAccessor accessor) {
        class_2487 data = accessor.getServerData();
        // A missing or non-int entry gives empty rather than a default zero.
        return data.method_10573(KEY, 3)
                ? OptionalInt.of(data.method_10550(KEY))
                : OptionalInt.empty();
    }
}
