package dev.miderel.tradery.village;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.LedgerAccount;
import dev.miderel.tradery.menu.VillagerTradeMenu;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.TradePersistence;
import dev.miderel.tradery.vending.VendingTrades;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3468;
import net.minecraft.class_3988;
import net.minecraft.class_5250;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Trading with villagers and caravans for money, through a trade window. */
public final class VillagerTrading {

    /** The most trades a single "all" request completes. */
    static final int MAX_BATCH = 64;

    private VillagerTrading() {}

    public static boolean enabled() {
        return TraderyConfig.server().villagerTrading().enabled()
                && EconomyService.INSTANCE.isReady();
    }

    /** The configured coin value of one emerald, in minor units. */
    public static long emeraldValue() {
        return VillagerPurchases.toMinor(TraderyConfig.server().villagerTrading().emeraldValue());
    }

    /** Open the trade window for a merchant, with the merchant's trades and purse. */
    public static void open(class_3222 player, class_3988 merchant) {
        // The merchant is bound to the player before the menu opens so the menu sees it as the
        // current customer.
        merchant.method_8259(player);
        VillagerTradeMenu.Data data = snapshot(merchant);
        Platform.get().openMenu(player, new class_747(
                (id, inv, p) -> new VillagerTradeMenu(id, inv, data, merchant),
                merchant.method_5476()), VillagerTradeMenu.Data.STREAM_CODEC, data);

        // If the menu did not open, release the merchant again.
        if (!(player.field_7512 instanceof VillagerTradeMenu)) merchant.method_8259(null);
    }

    /** The data the trade window is opened with. */
    public static VillagerTradeMenu.Data snapshot(class_3988 merchant) {
        class_3218 level = (class_3218) merchant.method_37908();
        MinecraftServer server = level.method_8503();
        if (merchant instanceof class_1646 villager) {
            long wallet = VillagerPurchases.wallet(villager, VillagerPurchases.today(server));
            return new VillagerTradeMenu.Data(
                    new class_1916(villager.method_8264().method_8268()),
                    villager.method_7231().method_16925(),
                    villager.method_19269(),
                    villager.method_19270(),
                    emeraldValue(), wallet, List.of(), false);
        }
        // Any other merchant is treated as a caravan; its offers are only sent
        // when each of them has a value.
        CaravanData.Caravan caravan = Caravans.of(merchant);
        // A caravan whose value list does not match its offers in size opens with no offers and no
        // values, so the window never pairs an offer with the wrong value.
        class_1916 offers = caravan == null || caravan.values().size() != merchant.method_8264().size()
                ? new class_1916()
                : new class_1916(merchant.method_8264().method_8268());
        return new VillagerTradeMenu.Data(
                offers,
                0, 0, false,
                emeraldValue(),
                caravan == null ? 0L : caravan.purse(),
                offers.isEmpty() ? List.of() : caravan.values(),
                true);
    }

    /** Who the player trades with: a villager or a caravan. They share the whole
     *  trade loop (limits, items, the player's money); this is what differs. */
    interface Partner {
        /** The value of one emerald for the offer at that index, in minor units. */
        long emeraldValue(int index);

        /** What they can pay out today. */
        long money(long today);

        /** How much of a price paid to them they keep; by default all of it. */
        default long keeps(long spend) { return spend; }

        /** Move what they were paid and what they paid out. */
        void settle(long spend, long payout, long today);

        /** Their purse is dry. */
        class_2561 outOfMoney();

        /** The trade is used up. */
        class_2561 usedUp();

        class_2960 reason();
    }

    /** A villager; one that belongs to a village keeps a price minus the village's trade tax. */
    record VillagerPartner(class_1646 villager, MinecraftServer server) implements Partner {
        @Override public long emeraldValue(int index) { return VillagerTrading.emeraldValue(); }
        @Override public long money(long today) { return VillagerPurchases.wallet(villager, today); }
        @Override public long keeps(long spend) {
            // Only village villagers lose the tax; with a 10 percent tax a spend of 200 keeps 200
            // minus Money.percentOf(200, 10).
            return Villages.of(villager) == null ? spend
                    : spend - Money.percentOf(spend, Villages.config().tradeTaxPercent());
        }
        @Override public void settle(long spend, long payout, long today) {
            VillagerLedger ledger = VillagerLedger.get(server);
            // The part the village withholds is not credited to the villager's ledger, so the
            // ledger only receives spend minus withheld, and only when that is positive.
            long withheld = Villages.onWindowTrade(villager, spend, payout);
            if (spend - withheld > 0) ledger.receive(villager.method_5667(), spend - withheld, today);
            if (payout > 0) ledger.pay(villager.method_5667(), payout);
        }
        @Override public class_2561 outOfMoney() {
            return Messages.tr("tradery.villager_trade.no_money",
                    "%s is out of money for today. Come back tomorrow", villager.method_5476());
        }
        @Override public class_2561 usedUp() {
            return Messages.tr("tradery.villager_trade.out_of_stock",
                    "This trade is used up. The villager restocks at its workstation");
        }
        @Override public class_2960 reason() { return Reasons.VILLAGER_TRADE; }
    }

    /** A caravan, paying from its purse with a value per offer. */
    private record CaravanPartner(CaravanData.Caravan caravan, MinecraftServer server) implements Partner {
        /**
         * Relies on values and offers having the same size, which trade checks before building
         * this partner.
         */
        @Override public long emeraldValue(int index) { return caravan.values().get(index); }
        @Override public long money(long today) { return caravan.purse(); }
        @Override public void settle(long spend, long payout, long today) {
            Caravans.settle(server, caravan, spend, payout);
        }
        @Override public class_2561 outOfMoney() {
            return Messages.tr("tradery.caravan.no_money", "The caravan's purse is empty");
        }
        @Override public class_2561 usedUp() {
            return Messages.tr("tradery.caravan.sold_out", "The caravan has no more of this");
        }
        @Override public class_2960 reason() { return Reasons.VILLAGE_CARAVAN; }
    }

    /** What happened, for the player's chat confirmation. */
    public record Outcome(boolean success, int trades, class_2561 message) {
        static Outcome fail(class_2561 message) { return new Outcome(false, 0, message); }
    }

    /** Trade the offer at {@code index} once, or up to {@link #MAX_BATCH} times
     *  when {@code asMuchAsPossible} is set, stopping at the first trade that
     *  fails; trades already done stay done. */
    public static Outcome trade(class_3222 player, class_3988 merchant,
                                int index, boolean asMuchAsPossible) {
        MinecraftServer server = player.method_37908().method_8503();

        // Resolve the partner up front; every check below goes through it.
        Partner partner;
        if (merchant instanceof class_1646 villager) {
            if (!enabled()) {
                return Outcome.fail(Messages.tr("tradery.villager_trade.off",
                        "Trading for money is turned off"));
            }
            partner = new VillagerPartner(villager, server);
        } else {
            CaravanData.Caravan caravan = Caravans.of(merchant);
            if (caravan == null) {
                return Outcome.fail(Messages.tr("tradery.caravan.closed",
                        "This caravan has packed up"));
            }
            if (!Caravans.enabled()) {
                return Outcome.fail(Messages.tr("tradery.caravan.off",
                        "The caravan isn't trading right now"));
            }
            // Each offer needs its own value; refuse when they don't line up.
            if (caravan.values().size() != merchant.method_8264().size()) {
                return Outcome.fail(Messages.failure(FailReason.INVALID_AMOUNT));
            }
            partner = new CaravanPartner(caravan, server);
        }

        class_1916 offers = merchant.method_8264();
        // Guards both ends, since the index comes from the client and may be stale after offers
        // change.
        if (index < 0 || index >= offers.size()) {
            return Outcome.fail(Messages.failure(FailReason.INVALID_AMOUNT));
        }
        class_1914 offer = offers.get(index);
        long valuePerEmerald = partner.emeraldValue(index);

        // An "all" request is capped at MAX_BATCH trades even when money, items and stock would
        // allow more.
        int target = asMuchAsPossible ? MAX_BATCH : 1;
        int completed = 0;
        long totalSpend = 0;
        long totalPayout = 0;
        class_2561 stopReason = null;

        // Kept apart from the per-loop terms so the confirmation describes the terms of the first
        // trade, while totals add up what each trade actually cost.
        TradeTerms firstTerms = TradeTerms.of(offer, valuePerEmerald);
        while (completed < target) {
            // Terms are worked out again before each trade.
            TradeTerms terms = TradeTerms.of(offer, valuePerEmerald);
            stopReason = tradeOnce(player, merchant, partner, offer, terms);
            if (stopReason != null) break;
            completed++;
            // Totals grow only after tradeOnce returned null, so a failed trade never counts
            // toward spend or payout.
            totalSpend += terms.price();
            totalPayout += terms.payout();
        }

        class_3218 level = (class_3218) merchant.method_37908();
        // Zero completed trades means stopReason was set by the first attempt, so the fail outcome
        // always carries a message.
        if (completed == 0) {
            // Nothing was traded: play the merchant's refusal sound.
            level.method_43128(null, merchant.method_23317(), merchant.method_23318(),
                    merchant.method_23321(),
                    merchant instanceof class_1646 ? class_3417.field_15008 : class_3417.field_17750,
                    merchant.method_5634(), 1.0F, 1.0F);
            return Outcome.fail(stopReason);
        }

        level.method_43128(null, merchant.method_23317(), merchant.method_23318(),
                merchant.method_23321(), merchant.method_18010(), merchant.method_5634(), 1.0F, 1.0F);

        return new Outcome(true, completed, describe(firstTerms, completed, totalSpend, totalPayout));
    }

    /** One completed trade; the failure message when it could not happen, null
     *  when it did. Commits only on success, so a failure changes nothing. */
    @Nullable
    private static class_2561 tradeOnce(class_3222 player, class_3988 merchant, Partner partner,
                                        class_1914 offer, TradeTerms terms) {
        if (offer.method_8255()) return partner.usedUp();
        if (!terms.valid()) return Messages.failure(FailReason.LIMIT_EXCEEDED);

        // The player's items. Both legs are checked before either moves.
        List<class_1799> inventory = player.method_31548().field_7547;
        Predicate<class_1799> costA = terms.costA().method_7960() ? null : ItemCost.primary(offer)::test;
        // ItemCost.secondary may be empty even when costB has items; the leg is then skipped like an
        // empty cost.
        Predicate<class_1799> costB = terms.costB().method_7960() ? null
                : ItemCost.secondary(offer).map(cost -> (Predicate<class_1799>) cost::test).orElse(null);
        int wantA = costA == null ? 0 : terms.costA().method_7947();
        int wantB = costB == null ? 0 : terms.costB().method_7947();

        if (costA != null && StackMath.countMatching(inventory, costA) < wantA) {
            return notEnough(terms.costA());
        }
        if (costB != null && StackMath.countMatching(inventory, costB) < wantB) {
            return notEnough(terms.costB());
        }
        // When both legs ask for the same item, the same stacks would count for
        // both, so the combined count has to cover both legs together.
        if (costA != null && costB != null && sameItem(ItemCost.primary(offer), ItemCost.secondary(offer).orElseThrow())
                && StackMath.countMatching(inventory, costA.or(costB)) < (long) wantA + wantB) {
            return notEnough(terms.costA());
        }
        MinecraftServer server = player.method_37908().method_8503();

        long today = VillagerPurchases.today(server);
        long partnersMoney = partner.money(today);
        // What the partner must pay from its own money: the payout less the share of the price it
        // keeps. A payout of 10 against a kept price of 4 needs 6 in the purse; a negative take
        // always passes.
        long partnersTake = terms.payout() - partner.keeps(terms.price());
        if (partnersTake > partnersMoney) return partner.outOfMoney();

        // Only a net debit needs covering up front; it is checked before
        // anything moves. A net credit is paid out whole.
        EconomyService economy = EconomyService.INSTANCE;
        LedgerAccount player_account = economy.account(player.method_5667());
        Reason reason = Reason.of(partner.reason(), note(offer));

        long net = terms.payout() - terms.price();
        // Checked before any transfer so a short balance stops the trade with nothing moved; -net
        // is the amount the player owes, e.g. price 9 and payout 0 gives net -9.
        if (net < 0 && player_account.balance(economy.defaultCurrency()) < -net) {
            return Messages.failure(FailReason.INSUFFICIENT_FUNDS);
        }

        // Price and payout are netted into a single transfer; a trade where both are equal moves
        // no money at all.
        if (net != 0) {
            TransactionResult leg = net < 0
                    ? economy.transfer(player_account, economy.serverAccount(), -net, 0, reason)
                    : economy.transfer(economy.serverAccount(), player_account, net, 0, reason);
            // A failed transfer returns before any item or stock moves, so the trade commits
            // nothing.
            if (leg instanceof TransactionResult.Failure failure) {
                return Messages.failure(failure);
            }
        }

        // Items move after the money; a movement that comes up short is logged,
        // and the trade still completes.
        if (costA != null) warnIfShort("cost", StackMath.takeMatching(inventory, costA, wantA), wantA);
        if (costB != null) warnIfShort("cost", StackMath.takeMatching(inventory, costB, wantB), wantB);
        // Settles the partner's side only after the player's money and items have moved.
        partner.settle(terms.price(), terms.payout(), today);

        if (!terms.result().method_7960()) {
            // method_18019 hands out a copy of the result, so the offer's own stack is not given
            // away.
            class_1799 bought = offer.method_18019();
            bought.method_7982(player.method_37908(), player, bought.method_7947());
            player.method_31548().method_7398(bought);
        }
        // Marks the inventory changed so the removed costs and the added result reach the client.
        player.method_31548().method_5431();

        // Stock and stats only ever move for a completed trade: a failed one
        // takes nothing, gives nothing, writes nothing.
        merchant.method_8262(offer);
        player.method_7281(class_3468.field_15378);
        TradePersistence.tradedWithVillager(player);
        return null;
    }

    /** Whether two costs ask for the same item. */
    static boolean sameItem(ItemCost a, ItemCost b) {
        return a.item().equals(b.item());
    }

    private static class_2561 notEnough(class_1799 missing) {
        return Messages.tr("tradery.vending.not_enough_items",
                "You don't have enough %s", missing.method_7964());
    }

    /** "Bought 3× iron_ingot for 9 coin." / "Sold 12× iron_ingot for 3 coin." /
     *  "Received 6 coin." */
    static class_2561 describe(TradeTerms terms, int completed, long totalSpend, long totalPayout) {
        if (terms.payout() > 0) {
            // For a selling trade, the first non-empty cost is what the player sold; with no cost
            // at all only the coins received are named.
            class_1799 sold = terms.costA().method_7960() ? terms.costB() : terms.costA();
            return sold.method_7960()
                    ? Messages.tr("tradery.villager_trade.received", "Received %s",
                            Messages.coins(totalPayout))
                    : Messages.tr("tradery.vending.sold", "Sold %s × %s for %s",
                            sold.method_7947() * completed, sold.method_7964(), Messages.coins(totalPayout));
        }

        class_5250 paid = class_2561.method_43473();
        if (totalSpend > 0) paid.method_10852(Messages.coins(totalSpend));
        // Each non-empty cost is joined with " + ", so a coin price plus 2 items over 3 trades
        // reads "coins + 6 × item".
        for (class_1799 cost : new class_1799[]{terms.costA(), terms.costB()}) {
            if (cost.method_7960()) continue;
            if (!paid.method_10855().isEmpty()) paid.method_27693(" + ");
            paid.method_10852(class_2561.method_43470(completed * cost.method_7947() + " × ")
                    .method_10852(cost.method_7964()));
        }
        // A trade with no coin price and no item costs is described as free.
        if (paid.method_10855().isEmpty()) {
            paid.method_10852(Messages.tr("tradery.vending.free", "free"));
        }
        class_1799 bought = terms.result();
        return Messages.tr("tradery.vending.bought", "Bought %s × %s for %s",
                completed * bought.method_7947(), bought.method_7964(), paid);
    }

    /** Reason metadata: the trade in plain language, kept for the ledger. */
    private static String note(class_1914 offer) {
        class_1799 result = offer.method_8250();
        class_1799 cost = offer.method_19272();
        // Records the offer's first cost and result as registry ids with counts, e.g. an id x3 ->
        // an id x1.
        return class_7923.field_41178.method_10221(cost.method_7909()) + "x" + cost.method_7947()
                + " -> "
                + class_7923.field_41178.method_10221(result.method_7909()) + "x" + result.method_7947();
    }

    /** Logs an error when an item movement moved fewer items than it should have. */
    static void warnIfShort(String what, int moved, int wanted) {
        // Any mismatch is logged, including moving more than wanted.
        if (moved != wanted) {
            Tradery.LOGGER.error("Villager trade {} moved {} of {} items; please report this", what, moved, wanted);
        }
    }

    /** Follows the same rule as the vending trades. */
    public static boolean allow(class_3222 player) {
        return VendingTrades.allow(player);
    }
}
