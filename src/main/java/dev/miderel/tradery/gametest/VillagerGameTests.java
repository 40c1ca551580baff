/*
 * Game tests for villagers buying from player vending blocks. Each test builds a small floor with
 * a vending block at VENDOR and spawns farmer villagers with home, job and bell memories. It fills
 * their wallets through the villager ledger, then either lets the AI walk up after an invite or
 * calls VillagerPurchases.visit directly with a fixed roll. The checks cover stock, the owner's
 * balance net of the vending fee, money supply, demand, daily caps, cooldowns, gossip, and the
 * villagers flag through NBT, network sync and the owner menu. The one test that swaps the server
 * config restores it in a finally block.
 */
package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.VendingOwnerMenu;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.NotificationsData;
import dev.miderel.tradery.vending.TradePersistence;
import dev.miderel.tradery.vending.VendingBlock;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingConfigurator;
import dev.miderel.tradery.vending.VendingMenus;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.village.VillagerCustomers;
import dev.miderel.tradery.village.VillagerLedger;
import dev.miderel.tradery.village.VillagerMarket;
import dev.miderel.tradery.village.VillagerPurchases;

import io.netty.buffer.Unpooled;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2540;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4168;
import net.minecraft.class_4208;
import net.minecraft.class_4516;
import net.minecraft.class_5321;
import net.minecraft.class_6903;

public final class VillagerGameTests {
    /**
     * The floor spans x and z from 0 to 4 at y 0, so this spot sits on the floor's centre, one
     * block up.
     */
    private static final class_2338 VENDOR = new class_2338(2, 1, 2);
    private static final class_1792 BREAD = class_1802.field_8229;
    /**
     * Key under which the ledger tracks bread demand; the demand checks only work if it names the
     * same item as BREAD.
     */
    private static final String BREAD_KEY = "minecraft:bread";

    // 0.9 of the fair price is a good deal, 1.3 is gouging, 1.6 is over
    // maxPriceRatio.
    private static final double CHEAP = 0.9;
    private static final double GOUGING = 1.3;
    private static final double TOO_DEAR = 1.6;

    /**
     * One entry per public test method below, eight in all, each under a name prefixed with
     * villager_.
     */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
            new TraderyGameTests.Entry("villager_walks_up_and_buys", VillagerGameTests::walksUpAndBuys),
            new TraderyGameTests.Entry("villager_wallet_limits_lots", VillagerGameTests::walletLimitsLots),
            new TraderyGameTests.Entry("villager_price_and_reputation", VillagerGameTests::priceAndReputation),
            new TraderyGameTests.Entry("villager_ignores_other_vendors", VillagerGameTests::ignoresOtherVendors),
            new TraderyGameTests.Entry("villager_demand_drops_and_recovers", VillagerGameTests::demandDropsAndRecovers),
            new TraderyGameTests.Entry("villager_daily_cap_per_village", VillagerGameTests::dailyCapPerVillage),
            new TraderyGameTests.Entry("villager_cooldown", VillagerGameTests::cooldown),
            new TraderyGameTests.Entry("villager_toggle_saved_and_synced", VillagerGameTests::toggleSavedAndSynced));

    /**
     * Static holder only; never instantiated.
     */
    private VillagerGameTests() {
    }

    // ---------- fixtures ----------

    private static void floor(class_4516 helper) {
        // Lays a 5x5 layer of one block at y 0 so villagers and the vendor stand on solid ground
        // inside the test area.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
    }

    /**
     * Every test starts here, so each gets a fresh floor and a vendor with a known owner, settings
     * and stock before any villager is spawned.
     */
    private static VendingBlockEntity vendor(class_4516 helper, AccountId owner, VendingSettings settings, int stock) {
        floor(helper);
        helper.method_35986(VENDOR, TraderyBlocks.VENDING_BLOCK.get().method_9564()
                .method_11657(VendingBlock.FACING, class_2350.field_11043));
        // The block entity comes from the block just placed; owner and settings are set before
        // stocking, so the vendor never holds goods under other settings.
        VendingBlockEntity vendor = helper.method_36014(VENDOR);
        vendor.setOwner(owner, "owner");
        vendor.setSettings(settings);
        // A stock of zero or less leaves the inventory as placed; otherwise slot 0 gets one stack
        // of the goods item, e.g. 20 bread.
        if (stock > 0) {
            vendor.stock().method_5447(0, new class_1799(settings.goods().method_7909(), stock));
            // The slot was written directly, so the inventory is marked changed afterwards.
            vendor.stock().method_5431();
        }
        return vendor;
    }

    private static long fair(class_4516 helper, class_1792 item) {
        // A missing fair price fails the assertion below, before the null reaches toMinor.
        BigDecimal fair = VillagerMarket.fairPrice(new class_1799(item)).orElse(null);
        helper.method_46226(fair != null, "the default data pack has a fair price for " + item);
        // The fair price is held in major units; the vending price is a long in minor units of the
        // default currency, so it is converted here.
        return EconomyService.INSTANCE.defaultCurrency().toMinor(fair);
    }

    /** Sell `perTrade` items at the fair price scaled by `ratio`, priced in currency. */
    private static VendingSettings sellAt(class_4516 helper, class_1792 goods, int perTrade, double ratio) {
        // Lot price is the fair minor price times perTrade times ratio, rounded, and never below
        // 1. For example, a fair price of 10 with perTrade 2 and CHEAP gives round(10 * 2 * 0.9) =
        // 18.
        long price = Math.max(1, Math.round(fair(helper, goods) * perTrade * ratio));
        return new VendingSettings(new class_1799(goods, perTrade), PriceMode.CURRENCY, price, class_1799.field_8037,
                false, DisplayAnimation.STATIC);
    }

    /**
     * Only the walking test passes ai = true; the other tests drive visit by hand, so they spawn
     * through the other call.
     */
    private static class_1646 customer(class_4516 helper, class_2338 at, boolean ai) {
        class_1646 villager = ai
                ? helper.method_35964(class_1299.field_6077, at)
                : helper.method_36009(class_1299.field_6077, at);
        class_3218 level = helper.method_35943();
        // Makes the villager a level 2 farmer, the job the tests' messages expect for an eligible
        // customer.
        villager.method_7195(villager.method_7231()
                .method_16921(class_3852.field_17056)
                .method_16920(2));
        class_5321<class_1937> dimension = level.method_27983();
        // Home at (0,1,4) and job site at (4,1,4). The cooldown test erases the home memory to get
        // a villager without a bed.
        villager.method_18868().method_18878(class_4140.field_18438,
                class_4208.method_19443(dimension, helper.method_36052(new class_2338(0, 1, 4))));
        villager.method_18868().method_18878(class_4140.field_18439,
                class_4208.method_19443(dimension, helper.method_36052(new class_2338(4, 1, 4))));
        // A bell for the village key.
        villager.method_18868().method_18878(class_4140.field_18440,
                class_4208.method_19443(dimension, helper.method_36052(class_2338.field_10980)));
        // The villager starts awake and idle.
        villager.method_18868().method_24526(class_4168.field_18595);
        return villager;
    }

    private static VillagerLedger ledger(class_4516 helper) {
        // The ledger is looked up per server, holding wallets, demand, daily spending and
        // cooldowns.
        return VillagerLedger.get(helper.method_35943().method_8503());
    }

    private static long today(class_4516 helper) {
        // Day number that dates wallets, demand and daily spending; tests add 1 to look at
        // tomorrow.
        return VillagerPurchases.today(helper.method_35943().method_8503());
    }

    private static void setWallet(class_4516 helper, class_1646 villager, long amount) {
        // Writes the wallet for today's day number; wallet() reads it back with the same day.
        ledger(helper).setWallet(villager.method_5667(), amount, today(helper));
    }

    private static long wallet(class_4516 helper, class_1646 villager) {
        return VillagerPurchases.wallet(villager, today(helper));
    }

    private static long balance(UUID player) {
        // Balance in minor units of the default currency, the same units as vending prices.
        return EconomyService.INSTANCE.account(player).balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static void setBalance(UUID player, long amount) {
        // Tests zero the seller first, so any later balance is exactly the income from villager
        // sales.
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(player), amount,
                Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long supply() {
        // Total of the default currency across the economy ledger; a before/after difference shows
        // how much money a purchase created.
        return EconomyService.INSTANCE.ledger().total(EconomyService.INSTANCE.defaultCurrency().id());
    }

    /** The configured vending fee on a gross amount. */
    private static long fee(long total) {
        // Assertions expect the owner to receive total - fee(total), so this must round the same
        // way as the purchase code's fee.
        return Money.percentOf(total, TraderyConfig.server().vending().feePercent());
    }

    private static int stock(VendingBlockEntity vendor, class_1792 item) {
        // Sums matching stacks over every slot, so a sale is seen however the stock is split
        // across slots.
        int total = 0;
        for (class_1799 stack : vendor.stock().getItems()) {
            if (stack.method_31574(item)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    private static int itemsAround(class_4516 helper, class_1792 item) {
        int total = 0;
        // Sums item entities within 6 blocks of VENDOR, so a purchase that dropped goods on the
        // ground would show up here.
        for (class_1542 entity : helper.method_44335(class_1299.field_6052, VENDOR, 6.0)) {
            if (entity.method_6983().method_31574(item)) {
                total += entity.method_6983().method_7947();
            }
        }
        return total;
    }

    private static int reputation(class_1646 villager, UUID about) {
        // Totals gossip of every type about that UUID. Per the tests' messages, TRADING gossip
        // makes it positive and MINOR_NEGATIVE makes it negative.
        return villager.method_21651().method_19073(about, type -> true);
    }

    private static ServerConfig withVillagers(ServerConfig config, BigDecimal dailyCap) {
        // Copies every section of the config unchanged and rebuilds the villagers section with
        // only dailyCap replaced. Arguments are passed by position, so a new field in either
        // record must be added here in order.
        ServerConfig.VillagersSection v = config.villagers();
        return new ServerConfig(config.currency(), config.economy(), config.pay(), config.vending(), config.ore(),
                config.history(), config.log(),
                new ServerConfig.VillagersSection(v.enabled(), v.requireHomeAndJob(), v.visitRadius(),
                        v.checkIntervalTicks(), v.visitChance(), v.browseTicks(), v.walkTimeoutTicks(),
                        v.customerCooldownTicks(), v.maxLotsPerVisit(), v.wages(), v.walletDays(), dailyCap,
                        v.maxPriceRatio(), v.gougingRatio(), v.demandDropPerLot(), v.demandRecoveryPerDay()),
                config.market(), config.villagerTrading(), config.villages(), config.tradeCrates(),
                config.integrations());
    }

    // ---------- tests ----------

    public static void walksUpAndBuys(class_4516 helper) {
        // The only test that runs the full AI path: eligibility, invite, walking to the stall,
        // buying and cleanup.
        UUID seller = UUID.randomUUID();
        VendingBlockEntity vendor = vendor(helper, AccountId.player(seller),
                sellAt(helper, BREAD, 2, CHEAP), 20);
        long price = vendor.settings().price();
        // The wallet covers every lot, so maxLotsPerVisit alone limits the purchase; stock 20 must
        // hold 2 * lots bread.
        int lots = TraderyConfig.server().villagers().maxLotsPerVisit();
        long total = price * lots;

        class_1646 villager = customer(helper, new class_2338(0, 1, 0), true);
        // The extra 7 must remain afterwards, proving the wallet is charged exactly price times
        // lots. E.g. price 18 and 3 lots give total 54, wallet 61, leftover 7.
        setWallet(helper, villager, total + 7);
        setBalance(seller, 0);

        helper.method_46226(VillagerCustomers.isEligible(villager),
                "a farmer with a bed and a job, awake, in the day: eligible");
        helper.method_46226(VillagerCustomers.invite(villager, vendor), "invited to the stall");
        helper.method_46226(VillagerCustomers.isCustomer(villager.method_5667()), "on the way");
        // A villager already on its way cannot be invited a second time.
        helper.method_49994(VillagerCustomers.invite(villager, vendor), "one visit at a time");

        // These checks are retried on later ticks until they all hold, which gives the villager
        // time to walk up and finish the visit.
        helper.method_36018(() -> {
            helper.method_49994(VillagerCustomers.isCustomer(villager.method_5667()), "the visit is over");
            // Each lot is two bread, so stock falls by 2 per lot, e.g. 20 - 6 = 14 for three lots.
            GameTestAsserts.assertValueEqual(helper, stock(vendor, BREAD), 20 - 2 * lots,
                    "the stock lost the lots bought");
            GameTestAsserts.assertValueEqual(helper, balance(seller), total - fee(total),
                    "the owner got the price minus the fee");
            GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), 7L,
                    "the villager paid from its wallet");
            GameTestAsserts.assertValueEqual(helper, villager.method_35199().method_18861(BREAD), 0,
                    "the bread vanished, not into the villager's inventory");
            GameTestAsserts.assertValueEqual(helper, itemsAround(helper, BREAD), 0,
                    "no bread dropped");
            // A recovery rate of 0 reads today's stored demand with no regrowth, so any drop below
            // 1.0 comes from this purchase.
            helper.method_46226(ledger(helper).demand(VillagerPurchases.villageKey(villager),
                    BREAD_KEY, today(helper), 0) < 1.0, "the village's demand dropped");
            long now = helper.method_35943().method_8510();
            helper.method_46226(ledger(helper).onCooldown(villager.method_5667(), now),
                    "cooldown after the visit");
            helper.method_49994(VillagerCustomers.isEligible(villager),
                    "not invited again during the cooldown");
            helper.method_46226(reputation(villager, seller) > 0,
                    "a fair price earns TRADING gossip");
            NotificationsData.Pending pending = NotificationsData.get(helper.method_35943().method_8503())
                    .take(seller).orElse(null);
            // The seller never logged in, so the sale must show up in the pending summary as one
            // sale, one of them by a villager.
            helper.method_46226(pending != null && pending.villagerSales() == 1 && pending.sales() == 1,
                    "the offline owner's summary counts it");
            GameTestAsserts.assertValueEqual(helper, pending.earned(), total - fee(total),
                    "the summary has the money earned");
        });
    }

    /**
     * Bypasses the AI and calls visit directly with roll 0.0; only the wallet limits how many lots
     * are bought.
     */
    public static void walletLimitsLots(class_4516 helper) {
        UUID seller = UUID.randomUUID();
        VendingBlockEntity vendor = vendor(helper, AccountId.player(seller),
                sellAt(helper, BREAD, 1, CHEAP), 10);
        long price = vendor.settings().price();

        class_1646 villager = customer(helper, new class_2338(2, 1, 1), false);
        // Two and a half lots. For example, price 9 gives wallet 22, so two lots cost 18 and 4 (=
        // 9 / 2) is left.
        setWallet(helper, villager, 2 * price + price / 2);
        setBalance(seller, 0);
        // Wallets live in the villager ledger, not the economy, so the owner's share enters the
        // supply as new money. The supply check below shows the fee part is not created.
        long supplyBefore = supply();

        VillagerPurchases.Visit visit = VillagerPurchases.visit(villager, vendor, 0.0);
        helper.method_46226(visit.bought(), "bought: " + visit.result());
        GameTestAsserts.assertValueEqual(helper, visit.lots(), 2, "the wallet pays for two lots only");
        GameTestAsserts.assertValueEqual(helper, stock(vendor, BREAD), 8, "two bread left the stock");
        GameTestAsserts.assertValueEqual(helper, wallet(helper, villager), price / 2,
                "the change stays in the wallet");
        GameTestAsserts.assertValueEqual(helper, balance(seller), 2 * price - fee(2 * price),
                "the owner got two lots minus the fee");
        GameTestAsserts.assertValueEqual(helper, supply() - supplyBefore, 2 * price - fee(2 * price),
                "minted exactly what the owner got");
        // Money changed, so the mutation waits for save with the chunk.
        helper.method_46226(TradePersistence.waitsForSave(helper.method_35943(),
                helper.method_36052(VENDOR)), "the money is saved together with the chunk's stock");

        // The leftover price / 2 is below one lot, so this visit must fail with NO_MONEY and
        // change neither stock nor balance.
        VillagerPurchases.Visit broke = VillagerPurchases.visit(villager, vendor, 0.0);
        GameTestAsserts.assertValueEqual(helper, broke.result(), VillagerPurchases.Result.NO_MONEY,
                "can't afford another lot");
        GameTestAsserts.assertValueEqual(helper, stock(vendor, BREAD), 8, "nothing taken when broke");
        GameTestAsserts.assertValueEqual(helper, balance(seller), 2 * price - fee(2 * price),
                "nothing paid when broke");
        // The villagers are removed before the test passes so they do not outlive it.
        villager.method_31472();
        helper.method_36036();
    }

    public static void priceAndReputation(class_4516 helper) {
        UUID seller = UUID.randomUUID();
        // Zeroed before the vendor exists, so all three villagers' purchases land on a known
        // balance.
        setBalance(seller, 0);
        VendingBlockEntity vendor = vendor(helper, AccountId.player(seller),
                sellAt(helper, BREAD, 1, TOO_DEAR), 10);

        // Above maxPriceRatio: declined, not even with the luckiest roll.
        class_1646 first = customer(helper, new class_2338(1, 1, 1), false);
        // The large wallets in this test mean money never limits a purchase; only price and the
        // roll decide.
        setWallet(helper, first, 100000);
        long supplyBefore = supply();
        // Roll 0.0 is the luckiest value; the test expects even it to be declined above
        // maxPriceRatio.
        VillagerPurchases.Visit tooDear = VillagerPurchases.visit(first, vendor, 0.0);
        GameTestAsserts.assertValueEqual(helper, tooDear.result(), VillagerPurchases.Result.DECLINED,
                "above maxPriceRatio: declined even with the luckiest roll");
        GameTestAsserts.assertValueEqual(helper, stock(vendor, BREAD), 10, "nothing taken");
        GameTestAsserts.assertValueEqual(helper, supply(), supplyBefore, "no money made");
        // Still gouging gossip for the owner.
        helper.method_46226(reputation(first, seller) < 0,
                "gouging: MINOR_NEGATIVE gossip about the owner");

        // Gouging: an unlucky roll refuses, a lucky roll buys, still without
        // TRADING gossip.
        vendor.setSettings(sellAt(helper, BREAD, 1, GOUGING));
        class_1646 second = customer(helper, new class_2338(2, 1, 1), false);
        setWallet(helper, second, 100000);
        // The roll passed to visit is compared with this chance: with the chance strictly between
        // 0 and 1, roll 0.999 declines and roll 0.0 buys.
        double chance = VillagerPurchases.priceChance(
                VillagerPurchases.priceRatio(vendor.settings()).orElseThrow(),
                TraderyConfig.server().villagers().maxPriceRatio());
        helper.method_46226(chance > 0 && chance < 1, "the chance falls between the fair price and maxPriceRatio: " + chance);
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.visit(second, vendor, 0.999).result(),
                VillagerPurchases.Result.DECLINED, "an unlucky roll");
        helper.method_46226(VillagerPurchases.visit(second, vendor, 0.0).bought(),
                "a lucky roll buys");
        helper.method_46226(reputation(second, seller) < 0,
                "still gouging: no TRADING gossip, MINOR_NEGATIVE instead");
        // Back to the cheap price so the third villager meets a fair offer.
        vendor.setSettings(sellAt(helper, BREAD, 1, CHEAP));

        // A fair price and a third villager: TRADING gossip (tested above too),
        // and the reputation raises the next chance.
        class_1646 third = customer(helper, new class_2338(3, 1, 1), false);
        setWallet(helper, third, 100000);
        // With no gossip about the seller, the factor stays at 1.0 and leaves the visit chance
        // unchanged.
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.reputationFactor(third, seller), 1.0,
                "no gossip yet: normal chance");
        helper.method_46226(VillagerPurchases.visit(third, vendor, 0.0).bought(), "fair price: bought");
        helper.method_46226(reputation(third, seller) > 0, "TRADING gossip about the owner");
        helper.method_46226(VillagerPurchases.reputationFactor(third, seller) > 1.0,
                "good reputation: more visits");
        // The first villager's gossip is negative from the too-dear offer, so its factor drops
        // below 1.0.
        helper.method_46226(VillagerPurchases.reputationFactor(first, seller) < 1.0,
                "bad reputation: fewer visits");
        first.method_31472();
        second.method_31472();
        third.method_31472();
        helper.method_36036();
    }

    public static void ignoresOtherVendors(class_4516 helper) {
        UUID seller = UUID.randomUUID();
        // Starting point for the three variants below, each changing exactly one thing.
        VendingSettings fair = sellAt(helper, BREAD, 1, CHEAP);
        VendingBlockEntity vendor = vendor(helper, AccountId.player(seller), fair, 10);
        class_1646 villager = customer(helper, new class_2338(0, 1, 0), false);
        setWallet(helper, villager, 100000);
        long supplyBefore = supply();

        // Buyback, switched off, exchange mode: none of them serve villagers.
        List<VendingSettings> ignored = List.of(
                fair.withBuyback(true),
                fair.withVillagers(false),
                fair.withPriceMode(PriceMode.ITEM).withPriceItem(new class_1799(class_1802.field_8687)));
        // Each variant is checked both by a direct visit and by invite, so neither path can serve
        // it.
        for (VendingSettings settings : ignored) {
            vendor.setSettings(settings);
            GameTestAsserts.assertValueEqual(helper, VillagerPurchases.visit(villager, vendor, 0.0).result(),
                    VillagerPurchases.Result.NOT_SERVED,
                    "not served: buyback " + settings.buyback() + ", villagers " + settings.villagers()
                            + ", " + settings.priceMode());
            helper.method_49994(VillagerCustomers.invite(villager, vendor),
                    "not invited either");
        }
        vendor.setSettings(fair);

        // Server-owned vendors (village markets) never serve villagers.
        vendor.setOwner(AccountId.system(EconomyService.SERVER_ACCOUNT), "Server");
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.visit(villager, vendor, 0.0).result(),
                VillagerPurchases.Result.NOT_SERVED, "server-owned vendors (village markets) don't serve villagers");
        helper.method_49994(VillagerCustomers.invite(villager, vendor),
                "not invited to a server vendor");
        // Restores the player owner so the unwanted-item case tests only the item.
        vendor.setOwner(AccountId.player(seller), "owner");

        // An item no villager wants: nothing is bought.
        vendor.setSettings(new VendingSettings(new class_1799(class_1802.field_8831), PriceMode.CURRENCY, 10,
                class_1799.field_8037, false, DisplayAnimation.STATIC));
        // Stocked in slot 1 so the bread in slot 0 stays in place; the bread count below proves
        // nothing was taken.
        vendor.stock().method_5447(1, new class_1799(class_1802.field_8831, 10));
        VillagerPurchases.Result unwanted = VillagerPurchases.visit(villager, vendor, 0.0).result();
        // Either refusal is accepted: the item may be unwanted, or it may have no fair price at
        // all.
        helper.method_46226(unwanted == VillagerPurchases.Result.NOT_WANTED
                || unwanted == VillagerPurchases.Result.NO_FAIR_PRICE,
                "nobody wants dirt: " + unwanted);
        GameTestAsserts.assertValueEqual(helper, stock(vendor, BREAD), 10, "no bread taken");
        GameTestAsserts.assertValueEqual(helper, supply(), supplyBefore, "no money made");
        villager.method_31472();
        helper.method_36036();
    }

    public static void demandDropsAndRecovers(class_4516 helper) {
        ServerConfig.VillagersSection config = TraderyConfig.server().villagers();
        VendingBlockEntity vendor = vendor(helper, AccountId.player(UUID.randomUUID()),
                sellAt(helper, BREAD, 1, CHEAP), 20);
        class_1646 villager = customer(helper, new class_2338(2, 1, 1), false);
        setWallet(helper, villager, 100000);
        VillagerLedger ledger = ledger(helper);
        String village = VillagerPurchases.villageKey(villager);
        long today = today(helper);

        // The first read for this village and item gives full demand, 1.0.
        GameTestAsserts.assertValueEqual(helper, ledger.demand(village, BREAD_KEY, today,
                config.demandRecoveryPerDay()), 1.0, "full demand at first");
        VillagerPurchases.Visit visit = VillagerPurchases.visit(villager, vendor, 0.0);
        helper.method_46226(visit.bought(), "bought: " + visit.result());
        // E.g. a drop of 0.1 per lot and 3 lots bought give 0.7.
        double expected = 1.0 - visit.lots() * config.demandDropPerLot();
        helper.method_46226(Math.abs(ledger.demand(village, BREAD_KEY, today,
                config.demandRecoveryPerDay()) - expected) < 1e-9,
                "each lot lowers the demand by demandDropPerLot");
        // The next day it starts growing back.
        double tomorrow = Math.min(1.0, expected + config.demandRecoveryPerDay());
        helper.method_46226(Math.abs(ledger.demand(village, BREAD_KEY, today + 1,
                config.demandRecoveryPerDay()) - tomorrow) < 1e-9,
                "a day later the demand recovered by demandRecoveryPerDay");

        // And at zero demand, nothing happens at all.
        ledger.setDemand(village, BREAD_KEY, 0.0, today);
        int stockBefore = stock(vendor, BREAD);
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.visit(villager, vendor, 0.0).result(),
                VillagerPurchases.Result.DECLINED, "no demand: declined");
        GameTestAsserts.assertValueEqual(helper, stock(vendor, BREAD), stockBefore,
                "nothing taken without demand");
        villager.method_31472();
        helper.method_36036();
    }

    public static void dailyCapPerVillage(class_4516 helper) {
        // Kept so the finally block can put the real config back even if an assertion throws
        // midway.
        ServerConfig original = TraderyConfig.server();
        UUID seller = UUID.randomUUID();
        VendingBlockEntity vendor = vendor(helper, AccountId.player(seller),
                sellAt(helper, BREAD, 1, CHEAP), 20);
        long price = vendor.settings().price();

        class_1646 first = customer(helper, new class_2338(1, 1, 1), false);
        class_1646 second = customer(helper, new class_2338(3, 1, 1), false);
        setWallet(helper, first, 100000);
        setWallet(helper, second, 100000);
        setBalance(seller, 0);
        // Both villagers share the bell, so they share one village key and one daily budget.
        String village = VillagerPurchases.villageKey(first);
        GameTestAsserts.assertValueEqual(helper, VillagerPurchases.villageKey(second), village,
                "same bell, same village");

        try {
            // The cap is two and a half lots, converted to major units. E.g. price 9 gives a cap
            // of 22 minor, so two lots (18) fit and a third (27) would not.
            BigDecimal cap = EconomyService.INSTANCE.defaultCurrency()
                    .toMajor(2 * price + price / 2);
            TraderyConfig.setServerForTests(withVillagers(original, cap));

            VillagerPurchases.Visit visit = VillagerPurchases.visit(first, vendor, 0.0);
            // Each villager's wallet is large, so the village cap, not the wallet, stops the first
            // villager at two lots.
            GameTestAsserts.assertValueEqual(helper, visit.lots(), 2,
                    "the village's daily cap allows two lots: " + visit.result());

            // The second villager's own wallet is full, but the village has spent its cap, so the
            // visit ends with DAILY_CAP.
            VillagerPurchases.Visit capped = VillagerPurchases.visit(second, vendor, 0.0);
            GameTestAsserts.assertValueEqual(helper, capped.result(),
                    VillagerPurchases.Result.DAILY_CAP, "another villager of the village: capped");
            GameTestAsserts.assertValueEqual(helper, stock(vendor, BREAD), 18,
                    "only the first two lots left the stock");
            GameTestAsserts.assertValueEqual(helper, balance(seller), 2 * price - fee(2 * price),
                    "only the first two lots were paid");

            VillagerLedger ledger = ledger(helper);
            // Daily spending counts the gross price paid, 2 * price, not the owner's net after the
            // fee.
            GameTestAsserts.assertValueEqual(helper, ledger.spentToday(village, today(helper)),
                    2 * price, "spent today");
            // Spending is kept per day, so the next day starts at 0.
            GameTestAsserts.assertValueEqual(helper, ledger.spentToday(village, today(helper) + 1),
                    0L, "a new day, a new cap");
        } finally {
            TraderyConfig.setServerForTests(original);
        }
        first.method_31472();
        second.method_31472();
        helper.method_36036();
    }

    public static void cooldown(class_4516 helper) {
        VendingBlockEntity vendor = vendor(helper, AccountId.player(UUID.randomUUID()),
                sellAt(helper, BREAD, 1, CHEAP), 10);
        class_1646 villager = customer(helper, new class_2338(0, 1, 0), false);
        // Checked before any invite, so the villager is known eligible before the cooldown begins.
        helper.method_46226(VillagerCustomers.isEligible(villager), "eligible");

        // requireHomeAndJob: a villager without a bed does not shop.
        class_1646 homeless = customer(helper, new class_2338(4, 1, 0), false);
        // Erasing the home memory removes the bed, which makes the villager ineligible when
        // requireHomeAndJob is on.
        homeless.method_18868().method_18875(class_4140.field_18438);
        helper.method_49994(VillagerCustomers.isEligible(homeless), "requireHomeAndJob: no bed, no shopping");
        homeless.method_31472();

        helper.method_46226(VillagerCustomers.invite(villager, vendor), "invited");
        // The visit is cancelled right away, yet the checks below expect the invite alone to have
        // started the cooldown.
        VillagerCustomers.cancel(villager);
        helper.method_49994(VillagerCustomers.isCustomer(villager.method_5667()), "visit ended");

        // A visit starts the cooldown, which ends after customerCooldownTicks.
        long now = helper.method_35943().method_8510();
        int cooldown = TraderyConfig.server().villagers().customerCooldownTicks();
        helper.method_46226(ledger(helper).onCooldown(villager.method_5667(), now),
                "a visit starts the cooldown");
        helper.method_49994(VillagerCustomers.isEligible(villager), "on cooldown: not eligible");
        helper.method_49994(VillagerCustomers.invite(villager, vendor), "on cooldown: not invited");
        // At now + customerCooldownTicks the cooldown is over, so it lasts no longer than that
        // many ticks.
        helper.method_49994(ledger(helper).onCooldown(villager.method_5667(), now + cooldown),
                "the cooldown ends after customerCooldownTicks");
        villager.method_31472();
        helper.method_36036();
    }

    public static void toggleSavedAndSynced(class_4516 helper) {
        class_3218 level = helper.method_35943();
        // Four bread per lot with villagers turned off; this is the value pushed through the
        // codecs.
        VendingSettings off = sellAt(helper, BREAD, 4, CHEAP).withVillagers(false);

        // New blocks serve villagers; the flag survives NBT and sync.
        helper.method_46226(VendingSettings.EMPTY.villagers(), "new blocks: villagers may buy");
        // NBT ops bound to the level's registries, so the encoded goods stack can be written and
        // read back.
        class_6903<class_2520> ops = class_6903.method_46632(class_2509.field_11560, level.method_30349());
        class_2520 saved = VendingSettings.CODEC.encodeStart(ops, off).getOrThrow(false, msg -> {
        });
        helper.method_49994(VendingSettings.CODEC.parse(ops, saved).getOrThrow(false, msg -> {
        }).villagers(), "saved and loaded: off");
        // Old saves lack the `villagers` key: decode as "on", the new default.
        class_2487 old = ((class_2487) saved).method_10553();
        old.method_10551("villagers");
        helper.method_46226(VendingSettings.CODEC.parse(ops, old).getOrThrow(false, msg -> {
        }).villagers(), "blocks saved before 1.1: on");

        // The buffer is released in finally so it is freed even when the assertion throws.
        class_2540 buf = new class_2540(Unpooled.buffer());
        try {
            VendingSettings.STREAM_CODEC.encode(buf, off);
            helper.method_49994(VendingSettings.STREAM_CODEC.decode(buf).villagers(),
                    "sent to the client: off");
        } finally {
            buf.release();
        }

        // The owner's menu toggles it, applied only on Save.
        class_3222 owner = MockPlayers.create(helper);
        class_243 at = class_243.method_24953(helper.method_36052(VENDOR.method_10095()));
        owner.method_5814(at.field_1352, at.field_1351, at.field_1350);
        // Calling vendor again rebuilds the floor and replaces the block; stock 0 leaves it empty,
        // and its villagers setting starts on.
        VendingBlockEntity vendor = vendor(helper, AccountId.player(owner.method_5667()),
                sellAt(helper, BREAD, 4, CHEAP), 0);
        VendingMenus.openOwner(owner, vendor, false);
        helper.method_46226(owner.field_7512 instanceof VendingOwnerMenu, "owner menu open");
        VendingOwnerMenu menu = (VendingOwnerMenu) owner.field_7512;
        helper.method_46226(menu.villagers(), "the menu starts from the saved setting");
        // The button id flips only the menu's draft; the vendor's settings change only when
        // VendingConfigurator.save runs.
        helper.method_46226(menu.method_7604(owner, VendingOwnerMenu.TOGGLE_VILLAGERS),
                "toggle accepted");
        helper.method_49994(menu.villagers(), "draft: off");
        helper.method_46226(vendor.settings().villagers(), "not applied before Save");
        // Saves with the vendor's current price, so the villagers toggle is the only change
        // applied.
        VendingConfigurator.save(owner, menu, vendor.settings().price());
        helper.method_49994(vendor.settings().villagers(), "applied on Save");
        // Closes the menu before the test passes.
        owner.method_7346();
        helper.method_36036();
    }
}
