package dev.miderel.tradery.compat.jade;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.compat.TooltipData;

import java.util.Optional;

import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IServerDataProvider;

/** Server side half: attaches the live bell village data to the Jade sync. */
enum BellJadeData implements IServerDataProvider<BlockAccessor> {
    INSTANCE;

    /**
     * Shares this id with BellJadeProvider; the two halves pair by it.
     */
    private static final class_2960 UID = Tradery.id("bell_village");
    /**
     * The compound key is the id's string form, so writer and reader always agree.
     */
    private static final String KEY = UID.toString();

    @Override
    public class_2960 getUid() {
        return UID;
    }

    @Override
    public void appendServerData(class_2487 data, BlockAccessor accessor) {
        // Village data is computed only on a server level; otherwise nothing is written and read()
        // returns empty.
        if (!(accessor.getLevel() instanceof class_3218 level)) {
            return;
        }
        data.method_10566(KEY, TooltipData.bell(level, accessor.getPosition()).write());
    }

    /** Client side: read back the village snapshot (10 is the compound tag type). */
    static Optional<TooltipData.Bell> read(BlockAccessor accessor) {
        class_2487 data = accessor.getServerData();
        // Type check guards against a missing or differently typed entry, so no tooltip shows
        // instead of a bad read.
        return data.method_10573(KEY, 10)
                ? Optional.of(TooltipData.Bell.read(data.method_10562(KEY)))
                : Optional.empty();
    }
}
