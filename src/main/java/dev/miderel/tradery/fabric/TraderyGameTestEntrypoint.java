package dev.miderel.tradery.fabric;

import dev.miderel.tradery.gametest.TraderyGameTests;

import java.util.Collection;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_4529;
import net.minecraft.class_6303;

/** The {@code fabric-gametest} entrypoint: hands every Tradery game test to the game-test framework. */
public final class TraderyGameTestEntrypoint {
    /** Enough for a villager's walk timeout plus browsing, and for hoppers. */
    private static final int TICK_LIMIT = 1200;

    /**
     * One test function per entry, in suite order, named {@code tradery.<entry>}. Each is its own batch, so no two
     * tests share the world at once: they share config and saved data, and count blocks 16 around their origin.
     */
    @class_6303
    public Collection<class_4529> tests() {
        // Every test gets a distinct "tradery_" name, which keeps each one in its own batch as
        // described above. Renaming an entry renames its test.
        return TraderyGameTests.all().stream()
                .map(e -> new class_4529("tradery_" + e.name(), "tradery." + e.name(), FabricGameTest.EMPTY_STRUCTURE,
                        TICK_LIMIT, 0L, true, e.body()))
                .toList();
    }
}
