package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.menu.GhostSlots;
import dev.miderel.tradery.menu.VendingOwnerMenu;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingConfigurator;
import dev.miderel.tradery.vending.VendingMenus;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.village.VillageEconomy;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillagerLedger;
import dev.miderel.tradery.village.VillagerPurchases;
import dev.miderel.tradery.village.Villages;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_4516;

/**
 * Tests for robustness: oversized samples, the save rate limit, village pruning that respects money,
 * and the villager payout being refused outright rather than clamped.
 */
public final class RobustnessGameTests {

    private static final class_2338 VENDOR = new class_2338(2, 1, 2);

    private RobustnessGameTests() {
    }

    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("robust_sample_size_capped", RobustnessGameTests::sampleSizeCapped),
            new TraderyGameTests.Entry("robust_save_rate_limited", RobustnessGameTests::saveRateLimited),
            new TraderyGameTests.Entry("robust_villages_with_money_survive_pruning",
                    RobustnessGameTests::villagesWithMoneySurvivePruning),
            new TraderyGameTests.Entry("robust_villager_wallet_covers_tax", RobustnessGameTests::villagerWalletCoversTax));

    /**
     * Lays a 5 by 5 stone floor at y 0 under the test area so placed blocks and spawned entities
     * have ground to stand on.
     */
    private static void floor(class_4516 helper) {
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
    }

    /** A player-supplied sample of ordinary size is accepted; an oversized one must be refused. */
    public static void sampleSizeCapped(class_4516 helper) {
        helper.method_46226(GhostSlots.acceptableSample(new class_1799(class_1802.field_8229)), "plain");

        class_1799 enchanted = new class_1799(class_1802.field_8802);
        enchanted.method_7978(class_1893.field_9118, 3);
        // Confirms the enchantment was applied, so the next check tests an enchanted sample rather
        // than a plain one.
        helper.method_46226(class_1890.method_8222(enchanted).size() == 1, "enchanted");
        helper.method_46226(GhostSlots.acceptableSample(enchanted), "an enchanted sample is fine");

        // A small amount of custom data.
        class_1799 fine = new class_1799(class_1802.field_8229);
        class_2487 custom = new class_2487();
        custom.method_10582("note", "x".repeat(200));
        fine.method_7948().method_10566("custom", custom);
        helper.method_46226(GhostSlots.acceptableSample(fine), "a little custom data is fine");

        class_1799 huge = new class_1799(class_1802.field_8229);
        class_2487 big = new class_2487();
        // 20,000 characters of custom data, far larger than the 200 above, is meant to exceed the
        // sample size cap.
        big.method_10582("payload", "x".repeat(20_000));
        huge.method_7948().method_10566("custom", big);
        helper.method_49994(GhostSlots.acceptableSample(huge), "20 KB of custom data is refused");

        helper.method_36036();
    }

    /**
     * Saving a vendor's settings is rate limited: once the limit is spent, a save is refused.
     */
    public static void saveRateLimited(class_4516 helper) {
        floor(helper);
        helper.method_35986(VENDOR, TraderyBlocks.VENDING_BLOCK.get().method_9564()
                .method_11657(VendingBlock.FACING, class_2350.field_11043));
        VendingBlockEntity vendor = helper.method_36014(VENDOR);

        class_3222 owner = MockPlayers.create(helper);
        // The owner stands on the block in front of the vendor, within reach, so the open and save
        // calls are not refused for distance.
        class_243 at = class_243.method_24953(helper.method_36052(VENDOR.method_10095()));
        owner.method_5814(at.field_1352, at.field_1351, at.field_1350);
        vendor.setOwner(AccountId.player(owner.method_5667()), "owner");
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8229, 4),
                PriceMode.CURRENCY, 100L, class_1799.field_8037, false, DisplayAnimation.STATIC));
        // Clearing the owner's trade and rate state first means earlier tests cannot have used up
        // part of the save allowance.
        VendingTrades.forget(owner);

        // Saves go through the owner menu, so it must be open and held as the player's current
        // screen handler before the loop.
        VendingMenus.openOwner(owner, vendor, false);
        VendingOwnerMenu menu = (VendingOwnerMenu) owner.field_7512;

        // Thirteen saves, each with a higher price.
        for (int i = 1; i <= 13; i++) {
            VendingConfigurator.save(owner, menu, 100 + i);
        }

        // Only the first ten were accepted, so the stored price is that of the tenth.
        GameTestAsserts.assertValueEqual(helper, vendor.settings().price(), 110L,
                "saves beyond the limit were refused");

        owner.method_7346();
        // Cleared again so this test's used-up allowance does not carry into later tests run by
        // the same player.
        VendingTrades.forget(owner);
        helper.method_36036();
    }

    /**
     * A village that still holds money in its treasury must not be forgotten when villages are pruned;
     * an empty one is.
     */
    public static void villagesWithMoneySurvivePruning(class_4516 helper) {
        net.minecraft.server.MinecraftServer server = helper.method_35943().method_8503();
        long today = VillagerPurchases.today(server);

        // One village with money in its treasury, and one that is empty.
        VillageState rich = Villages.at(server, helper.method_35943().method_27983(),
                helper.method_36052(new class_2338(0, 1, 0)));
        // The two lookups use opposite corners of the test area so that they are expected to
        // resolve to separate villages.
        VillageState empty = Villages.at(server, helper.method_35943().method_27983(),
                helper.method_36052(new class_2338(4, 1, 4)));
        // The rich village's treasury is nonzero and the other's is zero; pruning is expected to
        // keep only the rich one.
        Villages.set(server, rich, 0.0, 1234L);
        Villages.set(server, empty, 0.0, 0L);

        VillageEconomy economy = VillageEconomy.get(server);
        // Pretend both have aged past the idle tolerance.
        long farFuture = today + VillageEconomy.FORGET_AFTER_DAYS + 1000L;
        economy.prune(farFuture);

        helper.method_46226(economy.get(rich.key()) != null, "a village with money in its treasury stays");
        helper.method_46226(economy.get(empty.key()) == null, "an empty village long unseen is forgotten");
        helper.method_36036();
    }

    /**
     * A villager trade is refused outright when the villager's wallet cannot cover the payout together
     * with the tax; it is not clamped. This test makes the wallet cover the payout but not the tax, and
     * asserts nothing moves; then raises it and asserts the trade goes through and clears the wallet
     * exactly.
     */
    public static void villagerWalletCoversTax(class_4516 helper) {
        floor(helper);
        net.minecraft.server.MinecraftServer server = helper.method_35943().method_8503();

        net.minecraft.class_1646 villager = helper.method_36009(net.minecraft.class_1299.field_6077,
                new class_2338(2, 1, 2));
        villager.method_7195(villager.method_7231()
                .method_16921(net.minecraft.class_3852.field_17056).method_16920(2));
        // Giving the villager a meeting point memory in the test village ties its trades to that
        // village's economy.
        villager.method_18868().method_18878(net.minecraft.class_4140.field_18440,
                net.minecraft.class_4208.method_19443(helper.method_35943().method_27983(),
                        helper.method_36052(new class_2338(0, 1, 0))));

        // The player pays 1 emerald and receives 2 emeralds.
        net.minecraft.class_1914 offer = new net.minecraft.class_1914(new class_1799(class_1802.field_8687, 1),
                class_1799.field_8037, new class_1799(class_1802.field_8687, 2), 0, 16, 1, 0.05f);
        // Replacing every offer leaves the test offer at index 0, which is the index the trade
        // calls use.
        villager.method_8264().clear();
        villager.method_8264().add(offer);

        class_3222 player = MockPlayers.create(helper);
        net.minecraft.class_243 at = net.minecraft.class_243.method_24953(helper.method_36052(new class_2338(3, 1, 2)));
        player.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // The player is set as the villager's trading customer before the trade calls.
        villager.method_8259(player);

        long emerald = dev.miderel.tradery.village.VillagerTrading.emeraldValue();
        long tax = dev.miderel.tradery.util.Money.percentOf(emerald,
                dev.miderel.tradery.config.TraderyConfig.server().villages().tradeTaxPercent());
        // With a zero tax both wallet amounts would be the same and the refusal case could not be
        // told apart from the accepted one.
        helper.method_46226(tax > 0L, "the default trade tax is not zero");

        // The player holds ten emeralds' worth.
        dev.miderel.tradery.economy.EconomyService.INSTANCE.setBalance(
                dev.miderel.tradery.economy.EconomyService.INSTANCE.account(player.method_5667()),
                10L * emerald, dev.miderel.tradery.api.Reason.of(dev.miderel.tradery.api.Reasons.ADMIN_SET, "test"));

        // The wallet covers a full emerald, not that plus the tax.
        long day = VillagerPurchases.today(server);
        VillagerLedger ledger = VillagerLedger.get(server);
        ledger.setWallet(villager.method_5667(), emerald, day);

        dev.miderel.tradery.village.VillagerTrading.Outcome refused = dev.miderel.tradery.village.VillagerTrading
                .trade(player, villager, 0, false);
        helper.method_49994(refused.success(),
                "payout minus the kept payment exceeds the wallet: refused");
        // A refused trade must leave the wallet at its starting value; any debit here would mean
        // the refusal happened after money moved.
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.wallet(villager, day), emerald,
                "wallet untouched");

        // Cover it, and it goes through — and the wallet lands at exactly zero, never below it.
        ledger.setWallet(villager.method_5667(), emerald + tax, day);
        dev.miderel.tradery.village.VillagerTrading.Outcome done = dev.miderel.tradery.village.VillagerTrading
                .trade(player, villager, 0, false);
        helper.method_46226(done.success(), "with the tax covered it trades: " + done.message().getString());
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.wallet(villager, day), 0L,
                "the wallet ends at exactly zero, not clamped");

        // Removes the villager so it does not stay around in the shared test world after this
        // test.
        villager.method_31472();
        helper.method_36036();
    }
}
