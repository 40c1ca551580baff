/*
 * Runs every trade at a vending machine, whether with a player or a villager, and the per-player
 * action limit that guards player shop actions. Player trades enter through execute, which checks
 * the machine and then branches to sale or buyback. Both branches keep the same order: cap the
 * trade count by stock, room, items and balance; post the cancellable Pre event; move money; move
 * items; record the trade; post the Post event. Villager trades enter through sellToVillager and
 * buyFromVillager, which are gated by servesVillagers and buysFromVillagers. RATE is static state
 * keyed by player UUID: allow fills it and forget clears it.
 */
package dev.miderel.tradery.vending;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Trades at a {@link VendingBlockEntity}: players buying (or selling into a buyback machine), villagers buying and
 * supplying, and the rate limit every shop action of a player passes first.
 */
public final class VendingTrades {
    /** Shop actions a player may make per {@link #WINDOW_TICKS}. */
    public static final int ACTIONS_PER_WINDOW = 10;
    /**
     * Length in ticks of one rate window; allow opens a fresh window once the current tick is this
     * many ticks past the window's start.
     */
    public static final int WINDOW_TICKS = 20;

    /** Per player: the tick the current window opened and the actions spent in it. */
    private static final Map<UUID, int[]> RATE = new HashMap<>();

    /**
     * Holds only static members and shared static state, so it is never instantiated.
     */
    private VendingTrades() {
    }

    /** What a trade did: trades and items moved and the money total, or a refusal (no trades) with its reason. */
    public record Outcome(int trades, int goods, long price, class_2561 message) {
        /**
         * Every refusal built by fail has zero trades, and a completed trade has at least one, so
         * a positive count alone marks success.
         */
        public boolean success() {
            return trades > 0;
        }
    }

    /** Spends one action of the player's allowance; false once {@link #ACTIONS_PER_WINDOW} are spent this window. */
    public static boolean allow(class_3222 player) {
        // now is the tick number the window arithmetic works in; windows are measured in these
        // ticks, not in wall-clock time.
        int now = player.field_13995.method_3780();
        // A player seen for the first time gets a window opening now with nothing spent. The array
        // is changed in place below, so the map entry never needs a second put.
        int[] window = RATE.computeIfAbsent(player.method_5667(), id -> new int[] {now, 0});
        // Once WINDOW_TICKS have passed since the window opened, a new window starts now and the
        // count resets. Example: a window opened at tick 100 still holds a call at tick 119, but a
        // call at tick 120 resets it.
        if (now - window[0] >= WINDOW_TICKS) {
            window[0] = now;
            window[1] = 0;
        }
        // The count goes up before the comparison, so refused calls are counted too. Within one
        // window the first ten calls return true and the eleventh and later return false until the
        // window rolls over.
        return ++window[1] <= ACTIONS_PER_WINDOW;
    }

    /** Drops the player's rate state, as when the player leaves. */
    public static void forget(class_3222 player) {
        // Without this, the map keeps one entry per player ever seen. A player who comes back
        // afterwards starts with a fresh window.
        RATE.remove(player.method_5667());
    }

    /** A player makes {@code lots} trades: buys the goods, or sells them into a buyback machine. */
    public static Outcome execute(class_3222 player, VendingBlockEntity vendor, int lots) {
        // Refuses a machine with no owner, one not in a class_3218 level, one flagged by
        // method_11015, or one whose settings are not configured. The level bound here is handed
        // to both branches.
        if (vendor.owner() == null || !(vendor.method_10997() instanceof class_3218 level) || vendor.method_11015()
                || !vendor.settings().isConfigured()) {
            return fail(Messages.tr("tradery.vending.not_configured", "This vending machine isn't set up yet"));
        }
        // Zero or negative requests are refused before any counting, because every cap below takes
        // a minimum with lots.
        if (lots <= 0) {
            return fail(Messages.failure(FailReason.INVALID_AMOUNT));
        }
        // An owner's own machine is refused before any item or money moves.
        if (vendor.isOwner(player)) {
            return fail(Messages.tr("tradery.vending.own", "You can't trade with your own vending machine"));
        }
        // A buyback machine takes goods from the player; any other machine sells goods to the
        // player.
        return vendor.settings().isBuyback() ? buyback(player, level, vendor, lots) : sale(player, level, vendor, lots);
    }

    /**
     * Narrows the trade count step by step: stock, the player's free room, payment items, revenue
     * room, the event and finally the balance. Nothing moves until every cap is applied and
     * payment has gone through. Example: lots 5, stock for 3 trades and room for 2 trades gives 2.
     */
    private static Outcome sale(class_3222 player, class_3218 level, VendingBlockEntity vendor, int lots) {
        VendingSettings cfg = vendor.settings();
        AdminFlags admin = vendor.admin();
        List<class_1799> inventory = player.method_31548().field_7547;
        class_1799 goods = cfg.goods();
        boolean itemPrice = cfg.priceMode() == PriceMode.ITEM;

        // tradesInStock counts the whole trades the machine can fill, and the request is capped by
        // it first.
        int trades = Math.min(lots, vendor.tradesInStock());
        if (trades <= 0) {
            return fail(Messages.tr("tradery.vending.empty", "Out of stock"));
        }
        // space gives the number of items that fit, and dividing by perTrade turns it into whole
        // trades. Example: room for 50 items at perTrade 16 allows 3 trades.
        trades = (int) Math.min(trades, StackMath.space(inventory, goods) / cfg.perTrade());
        if (trades <= 0) {
            return fail(Messages.tr("tradery.vending.no_space", "Not enough room in your inventory"));
        }
        // An item-priced sale also needs the payment items on the player and, unless the payment
        // is burned, room for them in the revenue inventory.
        if (itemPrice) {
            // The payment items the player holds, turned into whole trades. Example: 7 items at 3
            // per trade allow 2 trades.
            trades = (int) Math.min(trades, StackMath.count(inventory, cfg.priceItem()) / cfg.pricePerTrade());
            if (trades <= 0) {
                return fail(Messages.tr("tradery.vending.not_enough_items", "You don't have enough %s",
                        cfg.priceItem().method_7964()));
            }
            // A burned payment is not stored anywhere, so revenue room is checked only when the
            // payment is kept.
            if (!admin.burnPayment()) {
                trades = (int) Math.min(trades, StackMath.space(vendor.revenue().getItems(), cfg.priceItem()) / cfg.pricePerTrade());
                if (trades <= 0) {
                    return fail(Messages.tr("tradery.vending.full", "This vending machine has no room for more payment"));
                }
            }
        }

        // Listeners see the capped count and may cancel or lower it. The currency price passed is
        // 0 for item pricing, and the price actually charged is read back from the event
        // afterwards.
        VendingPurchaseEvent.Pre pre = VendingPurchaseEvent.Pre.EVENT.post(new VendingPurchaseEvent.Pre(
                player, level, vendor.method_11016(), vendor.owner(), TradeDirection.SALE, goods,
                cfg.priceMode(), cfg.priceItem(), itemPrice ? 0L : cfg.price(), trades));
        // A cancel, or a count cut to zero, ends the trade before anything moves. A listener's own
        // message is shown in place of the default one.
        if (pre.isCancelled() || pre.trades() <= 0) {
            return fail(pre.cancelMessage() != null ? pre.cancelMessage()
                    : Messages.tr("tradery.vending.cancelled", "The trade was blocked"));
        }
        // Taking the minimum lets a listener lower the count but never raise it past the caps
        // above.
        trades = Math.min(trades, pre.trades());

        long total = 0;
        long tax = 0;
        // A currency sale whose event price is zero skips payment entirely, so total and tax stay
        // 0.
        if (!itemPrice && pre.price() > 0) {
            EconomyService economy = EconomyService.INSTANCE;
            Account payer = economy.account(player.method_5667());
            // Caps the count to the whole trades the balance covers. Example: a balance of 1000 at
            // price 300 gives 3.
            trades = (int) Math.min(trades, payer.balance(economy.defaultCurrency()) / pre.price());
            if (trades <= 0) {
                return fail(Messages.failure(FailReason.INSUFFICIENT_FUNDS));
            }
            try {
                // multiplyExact throws on long overflow instead of wrapping to a wrong or negative
                // total, and that case is refused as a limit.
                total = Math.multiplyExact(pre.price(), trades);
            } catch (ArithmeticException huge) {
                return fail(Messages.failure(FailReason.LIMIT_EXCEEDED));
            }
            // The fee is a percent of the gross total taken from the server config; noFee machines
            // charge none. The tax is passed to transfer, and the owner is later told total minus
            // tax.
            tax = admin.noFee() ? 0 : Money.percentOf(total, TraderyConfig.server().vending().feePercent());
            Reason reason = Reason.of(Reasons.VENDING_SALE, note(goods, cfg.perTrade() * trades));
            // a burned payment leaves the economy instead of reaching the owner
            TransactionResult paid = admin.burnPayment()
                    ? economy.withdraw(payer, total, reason)
                    : economy.transfer(payer, ownerAccount(vendor), total, tax, reason);
            // Payment is the last step here that reports failure. After it, items move without
            // further checks, relying on the caps computed above.
            if (paid instanceof TransactionResult.Failure failure) {
                return fail(Messages.failure(failure));
            }
        }

        // needed is the number of goods moved. Example: perTrade 16 × 2 trades = 32.
        int needed = cfg.perTrade() * trades;
        if (itemPrice) {
            // Payment items are taken from the player before the goods are inserted; with
            // burnPayment they are then not put anywhere.
            int payment = cfg.pricePerTrade() * trades;
            StackMath.take(inventory, cfg.priceItem(), payment);
            if (!admin.burnPayment()) {
                StackMath.insert(vendor.revenue().getItems(), cfg.priceItem(), payment);
                vendor.revenue().method_5431();
            }
        }
        // An infinite-stock machine hands out goods without drawing them from its stock inventory.
        if (!admin.infiniteStock()) {
            StackMath.take(vendor.stock().getItems(), goods, needed);
            vendor.stock().method_5431();
        }
        // The goods reach the player last. The room counted for them earlier was measured before
        // the payment items left the inventory.
        StackMath.insert(inventory, goods, needed);
        player.method_31548().method_5431();
        // Records this trade with the player; the villager paths use the two-argument form of the
        // same call.
        TradePersistence.traded(level, vendor.method_11016(), player);
        // The Post event carries the per-trade price actually charged and the fee.
        VendingPurchaseEvent.Post.EVENT.post(new VendingPurchaseEvent.Post(player, level, vendor.method_11016(),
                vendor.owner(), TradeDirection.SALE, goods, cfg.priceMode(), cfg.priceItem(), pre.price(), trades, tax));
        // The owner is told the net amount received. A burned payment reaches nobody, so 0 is
        // passed.
        VendingNotifier.sold(vendor, player, goods, needed, admin.burnPayment() ? 0 : total - tax);
        // Checked after the stock was taken, so the trade that leaves no whole trade in stock is
        // the one that sends the empty notice.
        if (vendor.tradesInStock() == 0) {
            VendingNotifier.empty(vendor, goods);
        }
        // The outcome's price is the gross total, fee included. For item pricing the total stays
        // 0, and the message names the payment count and the payment item instead.
        return new Outcome(trades, needed, total, itemPrice
                ? Messages.tr("tradery.vending.bought", "Bought %s × %s for %s", needed, goods.method_7964(),
                        class_2561.method_43470(cfg.pricePerTrade() * trades + " × ").method_10852(cfg.priceItem().method_7964()))
                : CounterTrades.describe(goods, needed, total));
    }

    /** The player hands over goods and the owner pays for them; buybacks always pay in currency. */
    private static Outcome buyback(class_3222 player, class_3218 level, VendingBlockEntity vendor, int lots) {
        // Caps by the player's goods, then the machine's room, then the event, then the owner's
        // balance; goods leave the player only after payment.
        VendingSettings cfg = vendor.settings();
        AdminFlags admin = vendor.admin();
        List<class_1799> inventory = player.method_31548().field_7547;
        class_1799 goods = cfg.goods();

        // The goods the player holds cap the request in whole trades. Example: 40 goods at
        // perTrade 16 allow 2.
        int trades = (int) Math.min(lots, StackMath.count(inventory, goods) / cfg.perTrade());
        if (trades <= 0) {
            return fail(Messages.tr("tradery.vending.not_enough_items", "You don't have enough %s", goods.method_7964()));
        }
        // With infinite stock the goods taken from the player are not stored, so no room check is
        // made.
        if (!admin.infiniteStock()) {
            trades = (int) Math.min(trades, StackMath.space(vendor.stock().getItems(), goods) / cfg.perTrade());
            if (trades <= 0) {
                return fail(Messages.tr("tradery.vending.machine_full", "This vending machine is full"));
            }
        }
        // Buybacks are always posted as currency with class_1799.field_8037 as the payment item,
        // whatever price mode the settings hold.
        VendingPurchaseEvent.Pre pre = VendingPurchaseEvent.Pre.EVENT.post(new VendingPurchaseEvent.Pre(
                player, level, vendor.method_11016(), vendor.owner(), TradeDirection.BUYBACK, goods,
                PriceMode.CURRENCY, class_1799.field_8037, cfg.price(), trades));
        if (pre.isCancelled() || pre.trades() <= 0) {
            return fail(pre.cancelMessage() != null ? pre.cancelMessage()
                    : Messages.tr("tradery.vending.cancelled", "The trade was blocked"));
        }
        trades = Math.min(trades, pre.trades());

        long total = 0;
        long tax = 0;
        // A zero price from the event makes the buyback free, so goods move with no payment.
        if (pre.price() > 0) {
            EconomyService economy = EconomyService.INSTANCE;
            // Here the owner pays, so the owner's balance caps the count, and a short balance gets
            // its own message.
            Account payer = ownerAccount(vendor);
            trades = (int) Math.min(trades, payer.balance(economy.defaultCurrency()) / pre.price());
            if (trades <= 0) {
                return fail(Messages.tr("tradery.vending.owner_broke", "The owner can't pay for this right now"));
            }
            try {
                total = Math.multiplyExact(pre.price(), trades);
            } catch (ArithmeticException huge) {
                return fail(Messages.failure(FailReason.LIMIT_EXCEEDED));
            }
            tax = admin.noFee() ? 0 : Money.percentOf(total, TraderyConfig.server().vending().feePercent());
            // Money goes from the owner to the player with the fee passed to transfer; the reason
            // type is VENDING_SALE, the same as for sales.
            TransactionResult paid = economy.transfer(payer, economy.account(player.method_5667()), total, tax,
                    Reason.of(Reasons.VENDING_SALE, note(goods, cfg.perTrade() * trades)));
            if (paid instanceof TransactionResult.Failure failure) {
                return fail(Messages.failure(failure));
            }
        }

        // needed is fixed only after the last cap, so the goods taken match the money paid.
        int needed = cfg.perTrade() * trades;
        StackMath.take(inventory, goods, needed);
        player.method_31548().method_5431();
        if (!admin.infiniteStock()) {
            StackMath.insert(vendor.stock().getItems(), goods, needed);
            vendor.stock().method_5431();
        }
        TradePersistence.traded(level, vendor.method_11016(), player);
        VendingPurchaseEvent.Post.EVENT.post(new VendingPurchaseEvent.Post(player, level, vendor.method_11016(),
                vendor.owner(), TradeDirection.BUYBACK, goods, PriceMode.CURRENCY, class_1799.field_8037,
                pre.price(), trades, tax));
        // Unlike sale, the outcome's price here is net of the fee, which is what the player
        // received. A gross total of 0 reads as free.
        return new Outcome(trades, needed, total - tax, Messages.tr("tradery.vending.sold", "Sold %s × %s for %s",
                needed, goods.method_7964(), total == 0 ? Messages.tr("tradery.vending.free", "free") : Messages.coins(total - tax)));
    }

    /** Whether villagers buy here: a live player-owned sale for a currency price, with villagers allowed. */
    public static boolean servesVillagers(VendingBlockEntity vendor) {
        // Villagers buy only from machines that sell.
        return villagerReady(vendor) && !vendor.settings().isBuyback();
    }

    /** Whether villagers sell their produce here: a player-owned buyback with real stock, suppliers enabled. */
    public static boolean buysFromVillagers(VendingBlockEntity vendor) {
        // Infinite-stock machines are excluded, and the server config's suppliers switch must be
        // on.
        return villagerReady(vendor) && vendor.settings().isBuyback() && !vendor.admin().infiniteStock()
                && TraderyConfig.server().villages().suppliers().enabled();
    }

    /**
     * Shared gate for both villager directions. The machine must not be flagged by method_11015,
     * must be in a class_3218 level and owned by a player account rather than a system one, and
     * must have villagers on, be configured, and be priced in currency above zero. The positive
     * price is what makes the division in buyFromVillager defined.
     */
    private static boolean villagerReady(VendingBlockEntity vendor) {
        VendingSettings cfg = vendor.settings();
        return !vendor.method_11015()
                && vendor.method_10997() instanceof class_3218
                && vendor.owner() instanceof AccountId.Player
                && cfg.villagers() && cfg.isConfigured()
                && cfg.priceMode() == PriceMode.CURRENCY && cfg.price() > 0;
    }

    /** A villager buys {@code lots} trades, paid by the server account; the owner gets the price less the fee. */
    public static Outcome sellToVillager(VendingBlockEntity vendor, String customer, int lots) {
        // The gate is checked again here, so callers need not check it first.
        if (!servesVillagers(vendor)) {
            return fail(Messages.tr("tradery.vending.not_for_villagers", "This vending machine doesn't trade with villagers"));
        }
        if (lots <= 0) {
            return fail(Messages.failure(FailReason.INVALID_AMOUNT));
        }
        VendingSettings cfg = vendor.settings();
        // Only stock limits a villager purchase; there is no inventory, balance or event cap.
        int trades = Math.min(lots, vendor.tradesInStock());
        if (trades <= 0) {
            return fail(Messages.tr("tradery.vending.empty", "Out of stock"));
        }
        long total;
        try {
            // An overflowing total is refused just as it is in player trades.
            total = Math.multiplyExact(cfg.price(), trades);
        } catch (ArithmeticException huge) {
            return fail(Messages.failure(FailReason.LIMIT_EXCEEDED));
        }
        EconomyService economy = EconomyService.INSTANCE;
        int needed = cfg.perTrade() * trades;
        AdminFlags admin = vendor.admin();
        long tax = admin.noFee() ? 0 : Money.percentOf(total, TraderyConfig.server().vending().feePercent());
        // The server account pays the gross total, and the owner receives it less the fee.
        TransactionResult paid = economy.transfer(economy.serverAccount(), ownerAccount(vendor), total, tax,
                Reason.of(Reasons.VILLAGER_PURCHASE, note(cfg.goods(), needed)));
        if (paid instanceof TransactionResult.Failure failure) {
            return fail(Messages.failure(failure));
        }
        if (!admin.infiniteStock()) {
            StackMath.take(vendor.stock().getItems(), cfg.goods(), needed);
            vendor.stock().method_5431();
        }
        // The cast holds because servesVillagers already required a class_3218 level.
        TradePersistence.traded((class_3218) vendor.method_10997(), vendor.method_11016());
        VendingNotifier.villagerBought(vendor, customer, cfg.goods(), needed, total - tax);
        if (vendor.tradesInStock() == 0) {
            VendingNotifier.empty(vendor, cfg.goods());
        }
        // The reported price is gross, as in sale.
        return new Outcome(trades, needed, total, CounterTrades.describe(cfg.goods(), needed, total));
    }

    /**
     * A villager sells {@code lots} trades into a buyback machine. The owner pays the whole price out of the
     * economy; the villager's wallet gets it less the fee, which is the outcome's price.
     */
    public static Outcome buyFromVillager(VendingBlockEntity vendor, String supplier, int lots) {
        if (!buysFromVillagers(vendor)) {
            return fail(Messages.tr("tradery.vending.not_for_villagers", "This vending machine doesn't trade with villagers"));
        }
        if (lots <= 0) {
            return fail(Messages.failure(FailReason.INVALID_AMOUNT));
        }
        VendingSettings cfg = vendor.settings();
        // Free room in the machine's stock caps how much the villager can supply.
        int trades = (int) Math.min(lots, StackMath.space(vendor.stock().getItems(), cfg.goods()) / cfg.perTrade());
        if (trades <= 0) {
            return fail(Messages.tr("tradery.vending.machine_full", "This vending machine is full"));
        }
        EconomyService economy = EconomyService.INSTANCE;
        Account owner = ownerAccount(vendor);
        // The owner's balance caps the count. Example: a balance of 500 at price 120 gives 4
        // trades.
        trades = (int) Math.min(trades, owner.balance(economy.defaultCurrency()) / cfg.price());
        if (trades <= 0) {
            return fail(Messages.failure(FailReason.INSUFFICIENT_FUNDS));
        }
        // trades is at most balance / price here, so price × trades cannot exceed the owner's
        // balance.
        long total = cfg.price() * trades;
        int needed = cfg.perTrade() * trades;
        // withdraw takes the whole total from the owner and takes no fee argument; no account in
        // this method receives it.
        TransactionResult paid = economy.withdraw(owner, total,
                Reason.of(Reasons.VILLAGER_SUPPLY, note(cfg.goods(), needed)));
        if (paid instanceof TransactionResult.Failure failure) {
            return fail(Messages.failure(failure));
        }
        // The villager's goods are added to stock without being taken out of any inventory.
        StackMath.insert(vendor.stock().getItems(), cfg.goods(), needed);
        vendor.stock().method_5431();
        TradePersistence.traded((class_3218) vendor.method_10997(), vendor.method_11016());
        VendingNotifier.villagerSupplied(vendor, supplier, cfg.goods(), needed, total);
        // earned is the total less the configured fee percent, while the message below still shows
        // the gross total.
        long earned = total - Money.percentOf(total, TraderyConfig.server().vending().feePercent());
        return new Outcome(trades, needed, earned, CounterTrades.describe(cfg.goods(), needed, total));
    }

    /** The account that takes a machine's proceeds and pays its buybacks: player or system. */
    public static Account ownerAccount(VendingBlockEntity vendor) {
        // A player owner maps to the account for its UUID. A system owner maps to the server
        // account when its id equals SERVER_ACCOUNT, and to its own system account otherwise.
        EconomyService economy = EconomyService.INSTANCE;
        if (vendor.owner() instanceof AccountId.Player player) {
            return economy.account(player.uuid());
        }
        if (vendor.owner() instanceof AccountId.System system) {
            return system.id().equals(EconomyService.SERVER_ACCOUNT)
                    ? economy.serverAccount() : economy.systemAccount(system.id());
        }
        // Any other owner, null included, throws. execute checks for a null owner and
        // villagerReady requires a player owner before either path reaches here.
        throw new IllegalStateException("Vending machine without owner at " + vendor.method_11016());
    }

    /**
     * A refusal carries zero trades, goods and price, so success() is false for it.
     */
    private static Outcome fail(class_2561 message) {
        return new Outcome(0, 0, 0, message);
    }

    /**
     * Builds a note of the item count, "x ", then the registry id of the goods' item as found in
     * class_7923.field_41178; for example 32 items gives "32x " followed by that id.
     */
    private static String note(class_1799 goods, int items) {
        return items + "x " + class_7923.field_41178.method_10221(goods.method_7909());
    }
}
