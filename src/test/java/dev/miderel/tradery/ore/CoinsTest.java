/*
 * Tests coins on a fresh host per test. The tests cover mining coin ore with inflation damping and
 * event listeners, picking coins up onto the balance, coin values and splitting an amount into
 * stacks, the ore placement filter, and player-placed ore and crafting paying nothing. ore()
 * installs an ore section after start, since starting reads the config file, and stop() restores
 * ServerConfig.DEFAULT before the host stops. Listeners on the shared events stay registered after
 * their test, so they act only on positions from at() or on one exact stack.
 */
package dev.miderel.tradery.ore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.event.CoinOreMinedEvent;
import dev.miderel.tradery.api.event.CoinPickedUpEvent;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.registry.TraderyItems;
import dev.miderel.tradery.rewards.Rewards;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_5444;
import net.minecraft.class_5575;
import net.minecraft.class_6797;
import net.minecraft.class_7923;
import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Coins as players meet them: mining coin ore, picking coins up, their values, the ore's generation and the rewards. */
class CoinsTest {
    static final EconomyService ECONOMY = EconomyService.INSTANCE;
    /**
     * With damping off, damp returns the amount unchanged, as the last check of the damping test
     * shows.
     */
    static final ServerConfig.InflationDamping NO_DAMPING = new ServerConfig.InflationDamping(false, BigDecimal.ZERO, 1);

    @TempDir
    Path dir;
    Main host;
    class_3218 level;
    class_3222 miner;

    @BeforeEach
    void start() {
        host = Main.start(dir, true);
        level = host.server.method_30002();
        miner = host.join("Miner");
    }

    @AfterEach
    void stop() {
        TraderyConfig.setServerForTests(ServerConfig.DEFAULT);
        host.stop();
    }

    /** Puts an ore section in force (after the start, which reads the config file). */
    private static void ore(boolean enabled, boolean directToBalance, ServerConfig.InflationDamping damping) {
        // Built from DEFAULT rather than the current config, so each call replaces any earlier ore
        // section and leaves every other section at its default.
        ServerConfig c = ServerConfig.DEFAULT;
        TraderyConfig.setServerForTests(new ServerConfig(c.currency(), c.economy(), c.pay(), c.vending(),
                new ServerConfig.OreSection(enabled, directToBalance, damping), c.history(), c.log(), c.villagers(),
                c.market(), c.villagerTrading(), c.villages(), c.tradeCrates(), c.integrations()));
    }

    /** Positions only this test class mines, so its event listeners leave everyone else's events alone. */
    private static class_2338 at(int x) {
        // at(1) is (9001, 64, 9000), at(5) is (9005, 64, 9000), and so on.
        return new class_2338(9_000 + x, 64, 9_000);
    }

    private static class_1799 coins(CoinTier tier, int count) {
        return new class_1799(TraderyItems.coin(tier), count);
    }

    private static long balance(class_3222 player) {
        // Reads the ledger balance in the default currency, not coins held in the inventory.
        return ECONOMY.account(player.method_5667()).balance(ECONOMY.defaultCurrency());
    }

    /** Gold coin ore, as the world generated it, mined by the miner; returns the value that dropped there as coins. */
    private long mine(class_2338 pos) {
        // The block is set directly, without Rewards.onBlockPlaced, which is how the last test
        // tells this ore from player-placed ore.
        level.method_8652(pos, TraderyItems.ore(CoinTier.GOLD, false).method_9564(), 3);
        assertTrue(host.breakBlock(miner, pos));
        // Sums Coins.value of the item entities at the mined position; drops that are not coins
        // add 0.
        return level.method_18198(class_5575.method_31795(class_1542.class), e -> e.method_24515().equals(pos))
                .stream().mapToLong(e -> Coins.value(e.method_6983())).sum();
    }

    @Test
    void miningCoinOrePaysTheDampedValueOntoTheBalanceOrAsCoinsAndListenersMayChangeIt() {
        // A one-element array lets the listener lambda hand back the amount it saw.
        long[] seen = new long[1];
        CoinOreMinedEvent.EVENT.register(event -> {
            if (event.pos().equals(at(1))) seen[0] = event.amount();
            if (event.pos().equals(at(2))) {
                event.setAmount(1_230);
                event.setPayout(CoinOreMinedEvent.Payout.ITEMS);
            }
            if (event.pos().equals(at(3))) event.setCancelled(true);
        });
        // 40.00 c in circulation against a target of 10.00 c: mined value is paid at a quarter.
        ECONOMY.deposit(ECONOMY.account(host.join("Saver").method_5667()), 4_000, Reason.of(Reasons.ADMIN_SET));
        // A target of TEN is 10.00 c, or 1000 minor units, against a supply of 4000, so the factor
        // is 0.25, above the floor of 0.1.
        ore(true, true, new ServerConfig.InflationDamping(true, BigDecimal.TEN, 0.1));

        assertEquals(0, mine(at(1)), "paid to the balance, no coins dropped");
        // Each gold coin is worth 1000, so one to three coins at a quarter give 250, 500 or 750.
        assertTrue(List.of(250L, 500L, 750L).contains(seen[0]), "1-3 gold coins (1000 each) at a quarter: " + seen[0]);
        assertEquals(seen[0], balance(miner));

        // The listener's 1230 replaces the damped amount and drops as coins, so the balance stays
        // at what at(1) paid.
        assertEquals(1_230, mine(at(2)), "a listener paid 12.30 c as coin items instead");
        assertEquals(0, mine(at(3)), "a cancelled payout pays nothing");
        assertEquals(seen[0], balance(miner));

        ore(true, false, NO_DAMPING);
        long dropped = mine(at(4));
        // Undamped, the ore drops one to three gold coins, a whole multiple of 1000.
        assertTrue(dropped >= 1_000 && dropped <= 3_000 && dropped % 1_000 == 0, "without directToBalance coins drop: " + dropped);
        assertEquals(seen[0], balance(miner));
    }

    @Test
    void dampingScalesByTargetOverSupplyDownToItsFloorAndOnlyWhenOn() {
        ECONOMY.deposit(ECONOMY.account(miner.method_5667()), 40_000, Reason.of(Reasons.ADMIN_SET));
        ore(true, true, new ServerConfig.InflationDamping(true, BigDecimal.valueOf(200), 0.1));
        // The supply is 40000 and the target 200.00 c is 20000, so the factor is 0.5 and 1000
        // becomes 500.
        assertEquals(500, CoinMining.damp(1_000, level.method_8409()), "target 200.00 c / supply 400.00 c");
        ore(true, true, new ServerConfig.InflationDamping(true, BigDecimal.TEN, 0.1));
        // 1000 / 40000 = 0.025, below the floor, so the factor is 0.1 and 1000 becomes 100.
        assertEquals(100, CoinMining.damp(1_000, level.method_8409()), "1/40 is below the floor of 0.1");
        ore(true, true, NO_DAMPING);
        assertEquals(1_000, CoinMining.damp(1_000, level.method_8409()));
    }

    @Test
    void pickedUpCoinsGoOntoTheBalanceUnlessCancelledOffOrAFakePlayer() {
        ore(true, true, NO_DAMPING);
        class_1542 taken = new class_1542(level, 1, 64, 1, coins(CoinTier.SILVER, 3));
        level.method_8649(taken);
        assertTrue(CoinPickup.tryDeposit(taken, miner), "as ItemEntityMixin calls it on touch");
        assertTrue(taken.method_31481(), "the coins are gone");
        // Three silver coins at 100 each give 300.
        assertEquals(300, balance(miner));

        class_1799 keptStack = coins(CoinTier.GOLD, 1);
        CoinPickedUpEvent.EVENT.register(event -> {
            // The comparison is by identity, so only this exact stack is cancelled.
            if (event.stack() == keptStack) event.setCancelled(true);
        });
        class_1542 kept = new class_1542(level, 1, 64, 1, keptStack);
        class_3222 bot = FakePlayer.get(level, new GameProfile(UUID.randomUUID(), "Bot"));
        class_1542 other = new class_1542(level, 1, 64, 1, coins(CoinTier.COPPER, 5));
        assertFalse(CoinPickup.tryDeposit(kept, miner), "a listener cancelled it");
        assertFalse(CoinPickup.tryDeposit(other, bot), "fake players pick up items");
        ore(true, false, NO_DAMPING);
        assertFalse(CoinPickup.tryDeposit(other, miner), "directToBalance is off");
        // Each refused pickup left its entity in the world.
        assertFalse(kept.method_31481() || other.method_31481(), "the items stay for the normal pickup");
        assertEquals(300, balance(miner));
        assertEquals(0, balance(bot));
    }

    @Test
    void coinStacksAreWorthTheirTierAndAmountsSplitIntoTheFewestCoins() {
        assertEquals(70, Coins.value(coins(CoinTier.COPPER, 7)));
        assertEquals(700, Coins.value(coins(CoinTier.SILVER, 7)));
        assertEquals(7_000, Coins.value(coins(CoinTier.GOLD, 7)));
        assertEquals(0, Coins.value(new class_1799(class_1802.field_8229, 7)), "not a coin");

        Coins.Split split = Coins.split(70_257);
        // 70257 is 70 gold (70000), 2 silver (200) and 5 copper (50), with 7 left over; 70 gold
        // come as stacks of 64 and 6.
        assertEquals(List.of("64 gold_coin", "6 gold_coin", "2 silver_coin", "5 copper_coin"), split.stacks().stream()
                .map(s -> s.method_7947() + " " + class_7923.field_41178.method_10221(s.method_7909()).method_12832()).toList());
        assertEquals(7, split.remainder(), "below the smallest coin");
    }

    @Test
    void coinOreIsPlacedOnlyWhileTheOreIsEnabled() {
        // As a placed feature's {"type": "tradery:ore_enabled"} modifier is read and asked for positions.
        class_6797 filter = class_7923.field_41148.method_10223(Tradery.id("ore_enabled")).codec()
                .parse(JsonOps.INSTANCE, new JsonObject()).result().orElseThrow();
        class_2338 pos = new class_2338(3, -20, 3);
        // While the ore is enabled the filter passes the position through; once it is disabled it
        // yields none, so no coin ore is placed.
        assertEquals(List.of(pos), filter.method_14452(new class_5444(), level.method_8409(), pos).toList());
        ore(false, false, NO_DAMPING);
        assertEquals(List.of(), filter.method_14452(new class_5444(), level.method_8409(), pos).toList());
    }

    @Test
    void coinOreAPlayerPlacedPaysNothingOnceAndCraftingGrantsNothing() {
        ore(true, true, NO_DAMPING);
        class_1747 item = (class_1747) TraderyItems.ore(CoinTier.GOLD, false).method_8389();
        class_1799 stack = new class_1799(item);
        miner.method_6122(class_1268.field_5808, stack);
        class_1750 context = new class_1750(miner, class_1268.field_5808, stack,
                new class_3965(class_243.method_24953(at(5)), class_2350.field_11036, at(5), false));
        // Placing through the block item as the player, then reporting it to Rewards, marks this
        // ore as player-placed.
        item.method_7712(context);
        // As BlockItemMixin reports it once the block is in the world.
        Rewards.onBlockPlaced(level, context.method_8037(), level.method_8320(context.method_8037()));
        assertTrue(host.breakBlock(miner, at(5)));
        assertEquals(0, balance(miner), "player-placed ore pays no coins");

        // mine() sets the block again without the player, and that ore pays at least one gold coin
        // onto the balance.
        assertEquals(0, mine(at(5)));
        assertTrue(balance(miner) >= 1_000, "ore the world put there again pays as usual");

        long before = balance(miner);
        class_1799 crafted = new class_1799(class_1802.field_8118, 4);
        Rewards.onCrafted(miner, crafted, 4); // as ResultSlotMixin reports a take from the result slot
        // Crafting four of the item changes neither the balance nor the stack's count.
        assertEquals(before, balance(miner));
        assertEquals(4, crafted.method_7947());
    }
}
