package dev.miderel.tradery.gametest;

import static dev.miderel.tradery.gametest.GameTestAsserts.assertValueEqual;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.ore.CoinTier;
import dev.miderel.tradery.ore.Coins;
import dev.miderel.tradery.registry.TraderyItems;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;

/**
 * Tests for where coins come from: mined coin ore pays onto the balance or drops coins, and a picked-up
 * coin is deposited or kept as an item, as {@code ore.directToBalance} says.
 */
public final class SourcesGameTests {

    /**
     * Relative to the test origin. The player stands at (2, 1, 0), two blocks away from it.
     */
    private static final class_2338 ORE = new class_2338(2, 1, 2);

    private SourcesGameTests() {
    }

    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("sources_ore_pays_to_balance", h -> withDirect(h, true, SourcesGameTests::orePaysToBalance)),
            new TraderyGameTests.Entry("sources_ore_drops_coins", h -> withDirect(h, false, SourcesGameTests::oreDropsCoins)),
            new TraderyGameTests.Entry("sources_pickup_deposits", h -> withDirect(h, true, SourcesGameTests::pickupDeposits)),
            new TraderyGameTests.Entry("sources_pickup_keeps_item", h -> withDirect(h, false, SourcesGameTests::pickupKeepsItem)));

    /** Runs {@code body} with {@code ore.directToBalance} set, restoring the config afterwards. */
    private static void withDirect(class_4516 helper, boolean direct, Consumer<class_4516> body) {
        // Kept so that finally restores exactly this config even when the body fails. Tests share
        // the config, so the next test must not see the changed flag.
        ServerConfig c = TraderyConfig.server();
        try {
            // Only the ore section's direct flag changes; every other section is copied over as it
            // was.
            TraderyConfig.setServerForTests(new ServerConfig(c.currency(), c.economy(), c.pay(), c.vending(),
                    new ServerConfig.OreSection(c.ore().enabled(), direct, c.ore().inflationDamping()),
                    c.history(), c.log(), c.villagers(), c.market(), c.villagerTrading(), c.villages(),
                    c.tradeCrates(), c.integrations()));
            body.accept(helper);
        } finally {
            TraderyConfig.setServerForTests(c);
        }
    }

    /** A mock player with an empty inventory and balance, standing two blocks from the ore. */
    private static class_3222 player(class_4516 helper) {
        helper.method_35984(ORE.method_10074(), class_2246.field_10340);
        class_3222 player = MockPlayers.create(helper);
        class_243 at = class_243.method_24953(helper.method_36052(new class_2338(2, 1, 0)));
        player.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // The inventory is cleared and the balance zeroed, so the checks below can compare against
        // exact counts of 0 or 3.
        player.method_31548().method_5448();
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player.method_5667()), 0L,
                Reason.of(Reasons.ADMIN_SET, "test"));
        return player;
    }

    private static long balance(class_3222 player) {
        return EconomyService.INSTANCE.account(player.method_5667()).balance(EconomyService.INSTANCE.defaultCurrency());
    }

    /** The player mines a copper coin ore at {@link #ORE}. */
    private static void mine(class_4516 helper, class_3222 player) {
        helper.method_35984(ORE, TraderyItems.ore(CoinTier.COPPER, false));
        helper.method_35943().method_8651(helper.method_36052(ORE), true, player);
    }

    /** The value of the coin items lying around the ore; they are removed. */
    private static long coinsDropped(class_4516 helper) {
        long value = 0;
        // Counts items within 2 blocks of ORE. Each counted item is removed, so a later count
        // cannot see it again.
        for (class_1542 item : helper.method_44335(class_1299.field_6052, ORE, 2.0)) {
            value += Coins.value(item.method_6983());
            item.method_31472();
        }
        return value;
    }

    /** With direct-to-balance on, the ore's coin value lands on the miner's balance and no coin drops. */
    public static void orePaysToBalance(class_4516 helper) {
        class_3222 player = player(helper);
        mine(helper, player);
        // Only checks for a positive balance, since this test does not fix the amount the ore
        // pays.
        helper.method_46226(balance(player) > 0, "the ore paid its coins onto the balance");
        // Index 0 is the newest entry. The zeroing setBalance came earlier, so this entry is the
        // ore's payout.
        assertValueEqual(helper, EconomyService.INSTANCE.history(player.method_5667()).get(0).reason(),
                Reasons.COIN_DEPOSIT, "history reason");
        assertValueEqual(helper, coinsDropped(helper), 0L, "no coin items dropped");
        helper.method_36036();
    }

    /** With it off, the ore drops coin items and the balance stays. */
    public static void oreDropsCoins(class_4516 helper) {
        class_3222 player = player(helper);
        mine(helper, player);
        helper.method_46226(coinsDropped(helper) > 0, "the ore dropped coins");
        assertValueEqual(helper, balance(player), 0L, "balance untouched");
        helper.method_36036();
    }

    /** A coin the player touches is deposited at its value and the item entity is gone. */
    public static void pickupDeposits(class_4516 helper) {
        class_3222 player = player(helper);
        class_1542 coins = coinsAt(helper, player);
        coins.method_5694(player);
        // Three silver coins were dropped, so the balance should be three times one silver coin's
        // value.
        assertValueEqual(helper, balance(player), 3 * CoinTier.SILVER.value(), "deposited the coins' value");
        helper.method_46226(coins.method_31481(), "the coin entity is gone");
        assertValueEqual(helper, player.method_31548().method_18861(TraderyItems.coin(CoinTier.SILVER)), 0,
                "no coin in the inventory");
        helper.method_36036();
    }

    /** With it off, the coin is picked up as an item and the balance stays. */
    public static void pickupKeepsItem(class_4516 helper) {
        class_3222 player = player(helper);
        coinsAt(helper, player).method_5694(player);
        assertValueEqual(helper, player.method_31548().method_18861(TraderyItems.coin(CoinTier.SILVER)), 3,
                "the coins are in the inventory");
        assertValueEqual(helper, balance(player), 0L, "balance untouched");
        helper.method_36036();
    }

    /** Three silver coins lying at the player's feet. */
    private static class_1542 coinsAt(class_4516 helper, class_3222 player) {
        class_1542 item = new class_1542(helper.method_35943(), player.method_23317(), player.method_23318(),
                player.method_23321(), new class_1799(TraderyItems.coin(CoinTier.SILVER), 3));
        helper.method_35943().method_8649(item);
        return item;
    }
}
