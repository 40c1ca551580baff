/*
 * Runs market-counter purchases for two kinds of buyer: a player through buy, and a villager
 * through sellToVillager, with servesVillagers and pickOffer choosing which counters and offers
 * villagers may use. Both paths run in the same order. They reject bad input, cap the trade count
 * by stock, move money with economy.transfer into ownerAccount, then take items from the counter's
 * stock, record the trade and notify the owner. Money always moves before items, and a short item
 * move is only logged by warnIfShort, never undone. Every refusal returns an Outcome with zero
 * trades and a message.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.Account;
import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.api.event.VendingPurchaseEvent;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.api.vending.TradeDirection;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.util.Money;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Players and villagers buying from a {@link MarketCounterBlockEntity}. The seller
 * sets the price; the counter's owner receives the proceeds.
 */
public final class CounterTrades {

    /**
     * Private so the class, which holds only static methods, is never instantiated.
     */
    private CounterTrades() {
    }

    /** A player buys {@code count} trades of offer {@code index} from {@code market}. */
    public static VendingTrades.Outcome buy(class_3222 player, MarketCounterBlockEntity market, int index, int count) {
        // The pattern binding gives level, which the events and TradePersistence use later. A
        // counter with no owner, no class_3218 level, or for which method_11015 returns true is
        // refused before any offer is read.
        if (market.owner() == null || !(market.method_10997() instanceof class_3218 level) || market.method_11015()) {
            return fail(Messages.tr("tradery.counter.not_configured", "This market counter isn't set up yet"));
        }
        // The bounds check comes before offer(index), so an index outside 0..MAX_OFFERS-1 is
        // refused rather than looked up.
        if (index < 0 || index >= CounterSettings.MAX_OFFERS || !market.settings().offer(index).isConfigured()) {
            return fail(Messages.tr("tradery.counter.no_offer", "There's no such offer here"));
        }
        // Zero or negative counts stop here, so the caps and the multiply below only ever see a
        // positive count.
        if (count <= 0) {
            return fail(Messages.failure(FailReason.INVALID_AMOUNT));
        }
        if (market.isOwner(player)) {
            return fail(Messages.tr("tradery.counter.own", "You can't trade with your own market counter"));
        }

        CounterOffer offer = market.settings().offer(index);
        EconomyService economy = EconomyService.INSTANCE;
        List<class_1799> inventory = player.method_31548().field_7547;
        class_1799 goods = offer.goods();
        // Each trade delivers perTrade items, so every item count below is groupSize times trades.
        int groupSize = offer.perTrade();

        // trades shrinks through a chain of caps: the requested count, the whole trades in stock,
        // inventory room, the event's allowed trades, and funds. Example: count 10, stock for 6,
        // room for 4 groups and money for 3 ends at 3.
        int trades = Math.min(count, market.tradesInStock(index));
        if (trades <= 0) {
            return fail(Messages.tr("tradery.vending.empty", "Out of stock"));
        }
        // Cap by the room left in the buyer's inventory.
        trades = (int) Math.min(trades, StackMath.space(inventory, goods) / groupSize);
        if (trades <= 0) {
            return fail(Messages.tr("tradery.vending.no_space", "Not enough room in your inventory"));
        }

        // Let other mods veto the trade before any money moves.
        VendingPurchaseEvent.Pre pre = VendingPurchaseEvent.Pre.EVENT.post(new VendingPurchaseEvent.Pre(
                player, level, market.method_11016(), market.owner(), TradeDirection.SALE, goods,
                PriceMode.CURRENCY, class_1799.field_8037, offer.price(), trades));
        // A listener that leaves trades at zero or below blocks the trade even without cancelling
        // it. A null cancelMessage falls back to the generic text.
        if (pre.isCancelled() || pre.trades() <= 0) {
            return fail(pre.cancelMessage() != null ? pre.cancelMessage()
                    : Messages.tr("tradery.vending.cancelled", "The trade was blocked"));
        }
        // Taking the minimum lets a listener lower the trade count but never raise it past the
        // earlier caps.
        trades = Math.min(trades, pre.trades());

        long price = pre.price();
        long tax = 0;
        long total = 0;
        // A price of zero or less skips the balance check and the transfer, so the trade is free
        // and total and tax stay 0.
        if (price > 0) {
            Account payer = economy.account(player.method_5667());
            // Cap by what the buyer can afford.
            trades = (int) Math.min(trades, payer.balance(economy.defaultCurrency()) / price);
            if (trades <= 0) {
                return fail(Messages.failure(FailReason.INSUFFICIENT_FUNDS));
            }
            try {
                // Overflow of price times trades ends the trade with LIMIT_EXCEEDED before any
                // money moves.
                total = Math.multiplyExact(price, trades);
            } catch (ArithmeticException huge) {
                return fail(Messages.failure(FailReason.LIMIT_EXCEEDED));
            }
            // The fee is taken out of the seller's total, so the owner is credited total minus
            // tax, as passed to the notifier below.
            tax = Money.percentOf(total, TraderyConfig.server().vending().feePercent());
            // If the transfer fails, nothing has been taken from stock yet, so returning here
            // leaves both inventories untouched.
            TransactionResult charged = economy.transfer(payer, ownerAccount(market), total, tax,
                    Reason.of(Reasons.VENDING_SALE, note(goods, groupSize * trades)));
            if (charged instanceof TransactionResult.Failure failure) {
                return fail(Messages.failure(failure));
            }
        }

        // Items move only after payment. For example, 3 trades of 16 need 48 items.
        int needed = groupSize * trades;
        // A shortfall in take or insert is logged but not refunded, since the money has already
        // moved.
        int taken = StackMath.take(market.stock().getItems(), goods, needed);
        CounterTrades.warnIfShort("stock", taken, needed);
        market.stock().method_5431();
        int given = StackMath.insert(inventory, goods, needed);
        CounterTrades.warnIfShort("delivery", given, needed);
        player.method_31548().method_5431();
        TradePersistence.traded(level, market.method_11016(), player);
        // The Post event carries the final trades, price and tax, after money and items have both
        // moved.
        VendingPurchaseEvent.Post.EVENT.post(new VendingPurchaseEvent.Post(player, level, market.method_11016(),
                market.owner(), TradeDirection.SALE, goods, PriceMode.CURRENCY, class_1799.field_8037,
                price, trades, tax));
        // The owner is told the net amount, total minus tax. For a free trade both values are 0.
        CounterNotifier.sold(market, player, goods, needed, total - tax);
        // This is checked after stock is taken, so the empty notice fires once the last full trade
        // of this offer has sold.
        if (market.tradesInStock(index) == 0) {
            CounterNotifier.offerEmpty(market, goods);
        }
        // The Outcome reports the gross total the buyer paid, not the owner's net.
        return new VendingTrades.Outcome(trades, needed, total, describe(goods, needed, total));
    }

    /** Trades a player can afford from a counter offer, 0-9999. */
    public static int affordable(class_3222 player, MarketCounterBlockEntity market, int index) {
        CounterOffer offer = market.settings().offer(index);
        if (!offer.isConfigured()) {
            return 0;
        }
        if (offer.price() <= 0) {
            return 9999;
        }
        EconomyService economy = EconomyService.INSTANCE;
        long balance = economy.account(player.method_5667()).balance(economy.defaultCurrency());
        return (int) Math.min(9999, balance / offer.price());
    }

    /** Whether villagers will trade with this market: live, supplied, and opted in. */
    public static boolean servesVillagers(MarketCounterBlockEntity market) {
        // All five conditions must hold. A null owner fails the AccountId.Player test, so no
        // separate null check is needed.
        return !market.method_11015()
                && market.method_10997() instanceof class_3218
                && market.owner() instanceof AccountId.Player          // system-owned counters don't serve villagers
                && market.settings().villagers()
                && market.settings().isConfigured();
    }

    /** {@link #servesVillagers} plus a buyable offer — price set, in stock. */
    public static boolean servesVillagers(MarketCounterBlockEntity market, int index) {
        // The offer is read before any guard runs, so index must already be valid. pickOffer only
        // passes 0..MAX_OFFERS-1.
        CounterOffer offer = market.settings().offer(index);
        return servesVillagers(market) && offer.isConfigured()
                && offer.price() > 0 && market.tradesInStock(index) > 0;
    }

    /** Index of a villager-serving offer whose goods `wanted` accepts, or -1. */
    public static int pickOffer(MarketCounterBlockEntity market, Predicate<class_1799> wanted) {
        // Offers are scanned in index order and the first match is returned, so the lowest fitting
        // index wins.
        for (int index = 0; index < CounterSettings.MAX_OFFERS; index++) {
            if (servesVillagers(market, index) && wanted.test(market.settings().offer(index).goods())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * A villager buys {@code lots} groups of offer {@code index}. Paid by the server
     * account; the market owner receives the proceeds.
     */
    public static VendingTrades.Outcome sellToVillager(MarketCounterBlockEntity market, int index, String customer, int lots) {
        // One refusal text covers a bad index, a counter that doesn't serve villagers, and an
        // unset or free offer. Free offers never sell to villagers.
        if (index < 0 || index >= CounterSettings.MAX_OFFERS || !servesVillagers(market)) {
            return fail(Messages.tr("tradery.counter.not_for_villagers", "This market counter doesn't sell to villagers"));
        }
        CounterOffer offer = market.settings().offer(index);
        if (!offer.isConfigured() || offer.price() <= 0) {
            return fail(Messages.tr("tradery.counter.not_for_villagers", "This market counter doesn't sell to villagers"));
        }
        if (lots <= 0) {
            return fail(Messages.failure(FailReason.INVALID_AMOUNT));
        }
        class_1799 goods = offer.goods();
        int lotSize = offer.perTrade();

        // Unlike buy, only stock limits the count. There is no inventory or balance cap here,
        // because the server account pays.
        int trades = Math.min(lots, market.tradesInStock(index));
        if (trades <= 0) {
            return fail(Messages.tr("tradery.vending.empty", "Out of stock"));
        }
        long total;
        try {
            total = Math.multiplyExact(offer.price(), trades);
        } catch (ArithmeticException huge) {
            return fail(Messages.failure(FailReason.LIMIT_EXCEEDED));
        }

        EconomyService economy = EconomyService.INSTANCE;
        long tax = Money.percentOf(total, TraderyConfig.server().vending().feePercent());
        // Money goes from the server account to the owner before any item leaves stock. A Failure
        // returns before the stock is touched.
        TransactionResult paid = economy.transfer(
                economy.serverAccount(), ownerAccount(market), total, tax,
                Reason.of(Reasons.VILLAGER_PURCHASE, note(goods, lotSize * trades)));
        if (paid instanceof TransactionResult.Failure failure) {
            return fail(Messages.failure(failure));
        }
        // Any result other than Failure is cast to Success. Its amount and fee, not the local
        // total and tax, feed the notice and the Outcome.
        TransactionResult.Success success = (TransactionResult.Success) paid;

        // The bought items are taken from stock, and nothing in this method places them in any
        // other inventory.
        int needed = lotSize * trades;
        int taken = StackMath.take(market.stock().getItems(), goods, needed);
        CounterTrades.warnIfShort("villager stock", taken, needed);
        market.stock().method_5431();
        // The cast holds because servesVillagers already required the level to be a class_3218.
        TradePersistence.traded((class_3218) market.method_10997(), market.method_11016());
        CounterNotifier.villagerBought(market, customer, goods, needed, success.amount() - success.fee());
        if (market.tradesInStock(index) == 0) {
            CounterNotifier.offerEmpty(market, goods);
        }
        return new VendingTrades.Outcome(trades, needed, success.amount(),
                describe(goods, needed, success.amount()));
    }

    /** The account that receives a market's proceeds — player or system. */
    public static Account ownerAccount(MarketCounterBlockEntity market) {
        // A Player owner maps to that player's account. A System owner maps to the server account
        // when its id equals SERVER_ACCOUNT, and otherwise to the system account with that id. Any
        // other owner, null included, reaches the throw.
        EconomyService economy = EconomyService.INSTANCE;
        AccountId owner = market.owner();
        if (owner instanceof AccountId.Player player) {
            return economy.account(player.uuid());
        }
        if (owner instanceof AccountId.System system) {
            return system.id().equals(EconomyService.SERVER_ACCOUNT)
                    ? economy.serverAccount() : economy.systemAccount(system.id());
        }
        throw new IllegalStateException("Market counter without owner at " + market.method_11016());
    }

    /**
     * A total of 0 shows the free text in place of a coin amount, so a free trade of 16 items
     * reads as bought 16 × the item name for free.
     */
    public static class_2561 describe(class_1799 goods, int items, long total) {
        return Messages.tr("tradery.vending.bought", "Bought %s × %s for %s", items, goods.method_7964(),
                total == 0 ? Messages.tr("tradery.vending.free", "free") : Messages.coins(total));
    }

    /**
     * A failed Outcome is marked by zero trades, zero items and zero total, plus the message.
     */
    private static VendingTrades.Outcome fail(class_2561 message) {
        return new VendingTrades.Outcome(0, 0, 0, message);
    }

    /**
     * Builds the transfer reason text from the item count and the item's registry id, for example
     * 48x followed by the id.
     */
    private static String note(class_1799 goods, int items) {
        return items + "x " + class_7923.field_41178.method_10221(goods.method_7909());
    }

    /** Logs an error when an item move came back short; the trade is not rolled back. */
    private static void warnIfShort(String what, int moved, int expected) {
        // Equal counts log nothing. Only a mismatch is reported.
        if (moved != expected) {
            Tradery.LOGGER.error("Market counter {} moved {} of {} items; please report this",
                    what, moved, expected);
        }
    }
}
