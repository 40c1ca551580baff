package dev.miderel.tradery.village;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.LedgerAccount;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.TradePersistence;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_4139;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Villager trading at trade crates: a villager trades an offer whose result matches one of the crate's
 * <em>wanted</em> items, paid from the crate's payment items. The net money is settled on the ledger, with
 * emerald cost/payout counted in coins when emeralds count as money (and as physical emeralds in the crate
 * otherwise).
 *
 * <p>The offer is chosen in the crate's wanted-slot order: {@link #findOffer} picks it, {@link #visit}
 * performs the trades, repeating that offer while it can still be filled.
 */
public final class TradeCrates {
    private TradeCrates() {
    }

    public static boolean enabled() {
        return TraderyConfig.server().tradeCrates().enabled() && EconomyService.INSTANCE.isReady();
    }

    /** Follows the villager-trading money toggle so one value controls both interactions. */
    public static boolean emeraldsAsMoney() {
        return VillagerTrading.enabled();
    }

    public static boolean wants(class_1799 want, class_1799 cost) {
        if (want.method_7960() || cost.method_7960()) {
            return false;
        }
        // Without NBT on the wanted stack only the item type must match; with NBT item and
        // components must match exactly.
        return !want.method_7985() ? cost.method_31574(want.method_7909()) : class_1799.method_31577(want, cost);
    }

    /**
     * Offer the villager should trade at the crate: the first wanted slot, in slot order, matching one of
     * its offers that the crate can fill, else {@code -1}.
     */
    public static int findOffer(class_1646 villager, TradeCrateBlockEntity crate) {
        UUID owner = owner(crate);
        // Only player-owned crates trade, because the owner's UUID keys both reputation and the
        // ledger account.
        if (owner == null || crate.wanted().isEmpty() || villager.method_18009()) {
            return -1;
        }
        class_1916 offers = villager.method_8264();
        MinecraftServer server = ((class_3218) villager.method_37908()).method_8503();
        VillagerTrading.VillagerPartner partner = new VillagerTrading.VillagerPartner(villager, server);
        long today = VillagerPurchases.today(server);
        // The discount must be applied before checking offers so canTrade sees the prices the
        // owner would really pay, and it is reset in finally so an exception cannot leave it on
        // the villager's shared offers.
        applyDiscount(villager, offers, owner);
        try {
            return firstOffer(crate, owner, offers, partner, today);
        } finally {
            resetDiscount(offers);
        }
    }

    /** The index of the first offer that a crate slot wants and that the crate can fill, in slot order, or {@code -1}. */
    private static int firstOffer(TradeCrateBlockEntity crate, UUID owner, class_1916 offers,
            VillagerTrading.Partner partner, long today) {
        for (class_1799 want : crate.wanted()) { // slot order
            for (int i = 0; i < offers.size(); i++) {
                class_1914 offer = offers.get(i);
                // The outer loop over wanted slots makes slot order, not offer order, decide which
                // offer wins.
                if (wants(want, offer.method_8250()) && canTrade(crate, owner, partner, offer, terms(offer), today)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** What a trade {@code offer} costs and pays, resolved to coins when emeralds count as money. */
    private static TradeTerms terms(class_1914 offer) {
        // When emeralds are not money the price and payout are zero and emeralds stay as plain
        // items in the cost and result stacks.
        return emeraldsAsMoney()
            ? TradeTerms.of(offer, VillagerTrading.emeraldValue())
            : new TradeTerms(
                0,
                0,
                offer.method_19272(),
                offer.method_8247(),
                0,
                offer.method_8250()
            );
    }

    /**
     * Trades the crate's offer with the villager up to the per-visit cap, returning how many trades it
     * made (and adding villager gossip). The {@code targetKey} offer is tried first; if the crate can't
     * fill it, the first offer it can fill is traded instead.
     */
    public static int visit(class_1646 villager, TradeCrateBlockEntity crate, int targetKey) {
        UUID owner = owner(crate);
        if (!enabled() || owner == null || villager.method_18009()
            || !(villager.method_37908() instanceof class_3218 level)) {
            return 0;
        }
        class_1916 offers = villager.method_8264();
        MinecraftServer server = level.method_8503();
        VillagerTrading.VillagerPartner partner = new VillagerTrading.VillagerPartner(villager, server);
        long today = VillagerPurchases.today(server);
        int cap = TraderyConfig.server().tradeCrates().maxTradesPerVisit();
        int done = 0;
        applyDiscount(villager, offers, owner);
        try {
            // Prefer the requested offer; otherwise fall back to the first one the crate can fill.
            boolean canFill = targetKey >= 0 && targetKey < offers.size()
                && crate.wanted().stream().anyMatch(want -> wants(want, offers.get(targetKey).method_8250()))
                && canTrade(crate, owner, partner, offers.get(targetKey),
                                terms(offers.get(targetKey)), today);
            // The target index is only trusted when it is in range, still wanted and fillable,
            // since offers can change between choosing and visiting.
            int offerIndex = canFill ? targetKey : firstOffer(crate, owner, offers, partner, today);
            if (offerIndex < 0) {
                return 0;
            }
            class_1914 offer = offers.get(offerIndex);
            // The same offer object is repeated until the cap or until it can no longer be filled;
            // each tradeOnce re-checks, so stock, uses and balances running out stop the loop.
            while (done < cap && tradeOnce(level, villager, crate, owner, partner, offer, today)) {
                done++;
            }
        } finally {
            resetDiscount(offers);
        }
        if (done > 0) {
            crate.method_5431();
            // Gossip grows by two per trade made, so a visit of three trades adds six.
            villager.method_21651().method_19072(owner, class_4139.field_18428, 2 * done);
            level.method_43128(null, villager.method_23317(), villager.method_23318(), villager.method_23321(),
                villager.method_18010(), villager.method_5634(), 1.0F, 1.0F);
            TradePersistence.traded(level, crate.method_11016());
        }
        return done;
    }

    private static @Nullable UUID owner(TradeCrateBlockEntity crate) {
        return crate.owner() instanceof AccountId.Player player ? player.uuid() : null;
    }

    /**
     * Whether the crate can fulfil {@code offer} once right now: it holds both payment costs, has room for
     * the result, the villager can pay out and the crate owner can pay.
     */
    private static boolean canTrade(TradeCrateBlockEntity crate, UUID owner, VillagerTrading.Partner partner,
        class_1914 offer, TradeTerms terms, long today) {
        if (offer.method_8255()) {
            return false; // out of uses
        }
        if (!terms.valid()) {
            return false; // a price overflowed to an unspendable amount
        }
        List<class_1799> storage = crate.payment();

        // Payment: the crate must hold both costs.
        java.util.function.Predicate<class_1799> first = terms.costA().method_7960() ? null : ItemCost.primary(offer)::test;
        // A second cost that is not an emerald is matched through its own ItemCost; a null
        // predicate means that cost is skipped entirely.
        java.util.function.Predicate<class_1799> second = terms.costB().method_7960() ? null
            : ItemCost.secondary(offer).<java.util.function.Predicate<class_1799>>map(c -> c::test).orElse(null);
        int firstWant = first == null ? 0 : terms.costA().method_7947();
        int secondWant = second == null ? 0 : terms.costB().method_7947();
        if (first != null && StackMath.countMatching(storage, first) < firstWant) {
            return false;
        }
        if (second != null && StackMath.countMatching(storage, second) < secondWant) {
            return false;
        }
        // When both costs are the same item each count alone can pass while the pool is too small,
        // e.g. 3 and 2 wanted from 4 held, so the combined total is checked too.
        if (first != null && second != null && VillagerTrading.sameItem(ItemCost.primary(offer), ItemCost.secondary(offer).orElseThrow())
            && StackMath.countMatching(storage, first.or(second)) < (long) firstWant + secondWant) {
            return false;
        }

        // Result: the goods must fit and both sides must be able to pay.
        class_1799 goods = terms.result();
        if (!goods.method_7960() && StackMath.space(crate.received(), goods) < goods.method_7947()) {
            return false;
        }
        // The villager only needs to cover what exceeds the part of the price it keeps, so a price
        // received can fund a payout.
        if (terms.payout() - partner.keeps(terms.price()) > partner.money(today)) {
            return false; // villager can't pay out
        }
        long crateNet = terms.payout() - terms.price();
        EconomyService economy = EconomyService.INSTANCE;
        // A crate that earns or breaks even needs no balance; one that pays must hold at least the
        // net amount.
        return crateNet >= 0 || economy.account(owner).balance(economy.defaultCurrency()) >= -crateNet;
    }

    /**
     * One trade: settle the money, take the payment items, settle the villager's side, store the goods and
     * let the villager record the trade. Re-checks {@link #canTrade} first; shortfalls while moving items
     * are only warned about.
     */
    private static boolean tradeOnce(class_3218 level, class_1646 villager, TradeCrateBlockEntity crate,
        UUID owner, VillagerTrading.VillagerPartner partner, class_1914 offer, long today) {
        TradeTerms terms = terms(offer);
        if (!canTrade(crate, owner, partner, offer, terms, today)) {
            return false;
        }
        long crateNet = terms.payout() - terms.price(); // >0 the crate earns; <0 the crate pays
        if (crateNet != 0) {
            EconomyService economy = EconomyService.INSTANCE;
            LedgerAccount crateAccount = economy.account(owner);
            Reason reason = Reason.of(partner.reason(), "crate");
            // The ledger moves first so a failed transfer aborts before any item is moved; after
            // it succeeds the trade goes ahead even if items come up short.
            TransactionResult moved = crateNet < 0
                ? economy.transfer(crateAccount, economy.serverAccount(), -crateNet, 0, reason)
                : economy.transfer(economy.serverAccount(), crateAccount, crateNet, 0, reason);
            if (moved instanceof TransactionResult.Failure) {
                return false;
            }
        }

        // Payment: remove the cost items from the crate. The ledger transfer already succeeded, so a
        // shortfall here is only warned about.
        List<class_1799> storage = crate.payment();
        if (!terms.costA().method_7960()) {
            VillagerTrading.warnIfShort(
                "crate cost",
                StackMath.takeMatching(storage, ItemCost.primary(offer)::test, terms.costA().method_7947()),
                terms.costA().method_7947()
            );
        }
        if (!terms.costB().method_7960()) {
            java.util.function.Predicate<class_1799> second =
                ItemCost.secondary(offer).<java.util.function.Predicate<class_1799>>map(c -> c::test).orElse(s -> false);
            VillagerTrading.warnIfShort(
                "crate cost",
                StackMath.takeMatching(storage, second, terms.costB().method_7947()),
                terms.costB().method_7947()
            );
        }

        // Settle the villager's side of the money.
        partner.settle(terms.price(), terms.payout(), today);

        // Gains: add the goods to the crate.
        if (!terms.result().method_7960()) {
            // The result is copied from the offer so the stored goods carry the full stack, not
            // the terms' view of it.
            class_1799 result = offer.method_18019();
            VillagerTrading.warnIfShort("crate result", StackMath.insert(crate.received(), result, result.method_7947()),
                result.method_7947());
        }

        // Let the villager record the trade (uses, experience).
        villager.method_8262(offer);
        return true;
    }

    /**
     * Applies the reputation-based price change the villager gives the crate owner to its offers for the
     * duration of a visit.
     */
    private static void applyDiscount(class_1646 villager, class_1916 offers, UUID owner) {
        int reputation = villager.method_21651().method_19073(owner, type -> true);
        if (reputation == 0) {
            return;
        }
        for (class_1914 offer : offers) {
            // Higher reputation lowers prices: the special price is minus floor(reputation times
            // the offer's price multiplier), e.g. 10 at 0.05 gives -0.
            offer.method_8245(-class_3532.method_15375(reputation * offer.method_19278()));
        }
    }

    /** Restore offered prices after a visit so the change never leaks into the shared offer list. */
    private static void resetDiscount(class_1916 offers) {
        for (class_1914 offer : offers) {
            // Clears the special price set by applyDiscount on every offer, including ones never
            // traded.
            offer.method_19276();
        }
    }
}
