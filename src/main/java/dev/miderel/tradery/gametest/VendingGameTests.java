/*
 * Game tests that build a vending machine and a mock customer on a small stone floor, run trades
 * through VendingTrades.execute, and check the result. Each test gets its machine from vendor()
 * and its player from customer(). It then checks the outcome, the bread counts in the player
 * inventory and in the stock, and the economy balances. The owner is a random UUID whose balance
 * is set explicitly, so amounts do not carry over from other accounts. Expected payouts go through
 * fee(), which reads the configured fee percent, so the checks follow the server config instead of
 * a fixed number.
 */
package dev.miderel.tradery.gametest;

import static dev.miderel.tradery.gametest.GameTestAsserts.assertValueEqual;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_4516;

/**
 * Tests for the vending machine: a player buys from it, sells into a buyback, and a refused trade
 * moves neither goods nor money.
 */
public final class VendingGameTests {

    /**
     * One block above the centre of the 5x5 floor that vendor() lays at y 0, x and z 0 to 4.
     */
    private static final class_2338 VENDOR = new class_2338(2, 1, 2);
    /** Every lot is 4 bread for 100 minor units. */
    private static final int PER_TRADE = 4;
    /**
     * Charged from economy balances because vendor() uses PriceMode.CURRENCY; two lots in buy cost
     * 200.
     */
    private static final long PRICE = 100L;

    private VendingGameTests() {
    }

    /**
     * Pairs each public test method with its name for TraderyGameTests.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("vending_buy", VendingGameTests::buy),
            new TraderyGameTests.Entry("vending_buyback", VendingGameTests::buyback),
            new TraderyGameTests.Entry("vending_refused_moves_nothing", VendingGameTests::refusedMovesNothing));

    /** A stone floor, a vendor facing north owned by {@code owner}, selling (or buying back) bread, with bread in stock. */
    private static VendingBlockEntity vendor(class_4516 helper, UUID owner, boolean buyback, int stock) {
        // A solid floor under both the vendor and the player standing beside it.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
        // The vendor faces north; customer() stands the player on a neighbouring position of
        // VENDOR.
        helper.method_35986(VENDOR, TraderyBlocks.VENDING_BLOCK.get().method_9564()
                .method_11657(VendingBlock.FACING, class_2350.field_11043));
        // The entity created by placing the block above; its owner and whole settings are replaced
        // next.
        VendingBlockEntity vendor = helper.method_36014(VENDOR);
        vendor.setOwner(AccountId.player(owner), "owner");
        // Four bread per lot at PRICE in currency, an empty price item because the price is money,
        // buyback as requested, static animation.
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8229, PER_TRADE), PriceMode.CURRENCY,
                PRICE, class_1799.field_8037, buyback, DisplayAnimation.STATIC));
        // A buyback test passes 0, so the stock starts empty and all its room is free for the
        // player's goods.
        if (stock > 0) {
            // All stock goes into slot 0 as one stack, so stock is limited to one stack of bread.
            vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, stock));
            vendor.stock().method_5431();
        }
        return vendor;
    }

    /** A mock player in front of the vendor holding {@code bread} bread and {@code balance}. */
    private static class_3222 customer(class_4516 helper, int bread, long balance) {
        class_3222 player = MockPlayers.create(helper);
        // Centre of the neighbouring block, converted from test-relative to absolute coordinates
        // by the helper.
        class_243 at = class_243.method_24953(helper.method_36052(VENDOR.method_10095()));
        player.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // Emptied first so bread() counts only what the test hands out.
        player.method_31548().method_5448();
        if (bread > 0) {
            player.method_31548().method_7394(new class_1799(class_1802.field_8229, bread));
        }
        // Sets an absolute amount, so whatever the account held before does not matter.
        setBalance(player.method_5667(), balance);
        // Called before any trade as well as at the end of each test, so every test's first
        // execute starts from the same VendingTrades state for this player.
        VendingTrades.forget(player);
        return player;
    }

    private static long balance(UUID player) {
        return EconomyService.INSTANCE.account(player).balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static void setBalance(UUID player, long amount) {
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player), amount,
                Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long fee(long total) {
        // The fee on a total at the configured vending percent; e.g. a 5 percent setting on 200
        // gives 10.
        return Money.percentOf(total, TraderyConfig.server().vending().feePercent());
    }

    /**
     * Counts bread across the whole player inventory.
     */
    private static int bread(class_3222 player) {
        return player.method_31548().method_18861(class_1802.field_8229);
    }

    /** Buying two lots: the goods leave the stock for the player, who pays; the owner gets the price less the fee. */
    public static void buy(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        setBalance(owner, 0L);
        // 20 bread is five lots; after two lots 20 - 8 = 12 must remain.
        VendingBlockEntity vendor = vendor(helper, owner, false, 20);
        // 1000 covers ten lots, so the two-lot request, not money or stock, decides how many
        // trades happen.
        class_3222 player = customer(helper, 0, 1000L);

        VendingTrades.Outcome outcome = VendingTrades.execute(player, vendor, 2);
        helper.method_46226(outcome.success(), "bought: " + outcome.message().getString());
        assertValueEqual(helper, outcome.trades(), 2, "trades");
        // For a purchase the outcome price is the gross total the player paid: 2 * 100 = 200.
        assertValueEqual(helper, outcome.price(), 2 * PRICE, "total price");
        assertValueEqual(helper, bread(player), 2 * PER_TRADE, "bread received");
        assertValueEqual(helper, vendor.stock().method_18861(class_1802.field_8229), 20 - 2 * PER_TRADE, "stock left");
        assertValueEqual(helper, balance(player.method_5667()), 1000L - 2 * PRICE, "the player paid the price");
        // The owner receives 200 - fee(200); with a 5 percent setting that would be 190.
        assertValueEqual(helper, balance(owner), 2 * PRICE - fee(2 * PRICE), "the owner got the price less the fee");
        // Without a non-zero fee the previous check could not tell gross from net.
        helper.method_46226(fee(2 * PRICE) > 0L, "the default fee is not zero");
        VendingTrades.forget(player);
        helper.method_36036();
    }

    /** Selling into a buyback: the owner pays only for the lots it can afford, the player gets that less the fee. */
    public static void buyback(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        // Enough for one lot and a half: only whole lots are bought.
        setBalance(owner, PRICE + PRICE / 2);
        // Empty stock gives the machine room for the bread the player sells.
        VendingBlockEntity vendor = vendor(helper, owner, true, 0);
        // Twelve bread is three lots, so only the owner's 150 limits the sale to one lot.
        class_3222 player = customer(helper, 3 * PER_TRADE, 0L);

        VendingTrades.Outcome outcome = VendingTrades.execute(player, vendor, 3);
        helper.method_46226(outcome.success(), "sold: " + outcome.message().getString());
        assertValueEqual(helper, outcome.trades(), 1, "the owner pays for one lot");
        // For a buyback the outcome price is the player's net payout, not the gross lot price.
        assertValueEqual(helper, outcome.price(), PRICE - fee(PRICE), "the outcome is the player's payout");
        // 12 - 4 = 8 bread stay with the player.
        assertValueEqual(helper, bread(player), 2 * PER_TRADE, "one lot of bread handed over");
        assertValueEqual(helper, vendor.stock().method_18861(class_1802.field_8229), PER_TRADE, "into the stock");
        // 150 - 100 = 50 stays with the owner.
        assertValueEqual(helper, balance(owner), PRICE / 2, "the owner paid one lot");
        // The player started at 0, so the balance is exactly the net payout.
        assertValueEqual(helper, balance(player.method_5667()), PRICE - fee(PRICE), "the player got it less the fee");
        VendingTrades.forget(player);
        helper.method_36036();
    }

    /** Out of stock, too poor, or the owner's own machine: each is refused and nothing moves. */
    public static void refusedMovesNothing(class_4516 helper) {
        UUID owner = UUID.randomUUID();
        setBalance(owner, 0L);
        // Exactly one lot in stock, so every refusal concerns a single lot.
        VendingBlockEntity vendor = vendor(helper, owner, false, PER_TRADE);
        // 99 is one short of a lot.
        class_3222 poor = customer(helper, 0, PRICE - 1);

        helper.method_49994(VendingTrades.execute(poor, vendor, 1).success(), "too poor for one lot");
        assertValueEqual(helper, balance(poor.method_5667()), PRICE - 1, "the poor player paid nothing");
        // 1000 is ten lots, so the next two refusals cannot come from money.
        setBalance(poor.method_5667(), 10 * PRICE);
        // Emptying the stock makes the second attempt fail for lack of goods alone.
        vendor.stock().method_5448();
        vendor.stock().method_5431();
        helper.method_49994(VendingTrades.execute(poor, vendor, 1).success(), "out of stock");
        // One lot is back in stock, so only ownership can refuse the third attempt.
        vendor.stock().method_5447(0, new class_1799(class_1802.field_8229, PER_TRADE));
        // The player now owns the machine while having money and stock available.
        vendor.setOwner(AccountId.player(poor.method_5667()), "poor");
        helper.method_49994(VendingTrades.execute(poor, vendor, 1).success(), "the owner's own machine");

        // 1000 proves that none of the three refusals took money.
        assertValueEqual(helper, balance(poor.method_5667()), 10 * PRICE, "no money moved");
        assertValueEqual(helper, balance(owner), 0L, "the owner got nothing");
        assertValueEqual(helper, bread(poor), 0, "no bread moved");
        // Still exactly one lot, as written back before the owner attempt.
        assertValueEqual(helper, vendor.stock().method_18861(class_1802.field_8229), PER_TRADE, "stock untouched");
        VendingTrades.forget(poor);
        helper.method_36036();
    }
}
