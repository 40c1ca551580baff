package dev.miderel.tradery.gametest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_4516;

/**
 * Game tests for Tradery. The suite is split by subsystem; this class only assembles it.
 */
public final class TraderyGameTests {

    /**
     * One game test: its name and a body run against a {@link class_4516} test helper.
     */
    public record Entry(String name, Consumer<class_4516> body) {
    }

    private TraderyGameTests() {
    }

    /** Every game test in the suite. */
    public static List<Entry> all() {
        // The suite is built by concatenating each subsystem's list, so tests run in this order. A
        // subsystem left out here is not run at all.
        List<Entry> all = new ArrayList<>(EconomyGameTests.ALL);
        all.addAll(VendingGameTests.ALL);
        all.addAll(SourcesGameTests.ALL);
        all.addAll(VillagerGameTests.ALL);
        all.addAll(MarketGameTests.ALL);
        all.addAll(VillagerTradeGameTests.ALL);
        all.addAll(VillageGameTests.ALL);
        all.addAll(RobustnessGameTests.ALL);
        all.addAll(SupplierGameTests.ALL);
        all.addAll(VillageCommerceGameTests.ALL);
        all.addAll(VillageBoardGameTests.ALL);
        all.addAll(MarketCounterGameTests.ALL);
        all.addAll(ShopLedgerGameTests.ALL);
        all.addAll(VillageBuildingGameTests.ALL);
        all.addAll(TradeCrateGameTests.ALL);
        all.addAll(VillageCouncilGameTests.ALL);
        // The returned list cannot be changed, so callers can't add to or remove from the suite.
        return List.copyOf(all);
    }
}
