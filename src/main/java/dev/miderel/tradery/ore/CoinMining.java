package dev.miderel.tradery.ore;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyItems;
import dev.miderel.tradery.village.VillagerPurchases;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_5819;

/** The payout of mined coin ore: how much, and whether onto the balance or as coin items. */
public final class CoinMining {
    private CoinMining() {}

    /** Coins go onto the miner's balance when {@code ore.directToBalance} is on, for a real player, with the economy up. */
    public static boolean paysToBalance(class_3222 player) {
        // All three must hold. A fake player or an economy that is not ready means the coins do
        // not go onto the balance.
        return TraderyConfig.server().ore().directToBalance()
            && !Platform.get().isFakePlayer(player)
            && EconomyService.INSTANCE.isReady();
    }

    /**
     * The rolled value scaled by {@code ore.inflationDamping}, the factor villager wages get too. The fraction of a
     * minor unit is paid with that chance, so nothing rounds away.
     */
    public static long damp(long value, class_5819 random) {
        // For example, value 25 with factor 0.9 scales to 22.5. That pays 22, plus one more unit
        // half the time, so the payout averages 22.5.
        double scaled = value * VillagerPurchases.dampingFactor().doubleValue();
        // The cast drops the fraction. The comparison below turns that fraction into the chance of
        // one extra unit.
        long whole = (long) scaled;
        return whole + (random.method_43058() < scaled - whole ? 1L : 0L);
    }

    /** Deposits the payout; if the balance can't take it (over the maximum), the coins go to the inventory instead. */
    public static void payToBalance(class_3222 player, long amount) {
        EconomyService economy = EconomyService.INSTANCE;
        // A refused deposit falls back to coin items, so the payout reaches the player either way,
        // apart from mintCoins' chance rounding.
        if (!economy.deposit(economy.account(player.method_5667()), amount, Reason.of(Reasons.COIN_DEPOSIT)).isSuccess()) {
            mintCoins(amount, player.method_51469().method_8409()).forEach(player.method_31548()::method_7398);
        }
    }

    /** The fewest coins worth {@code amount}; a remainder below the smallest coin becomes one more with that chance. */
    public static Collection<class_1799> mintCoins(long amount, class_5819 random) {
        Coins.Split split = Coins.split(amount);
        List<class_1799> stacks = new ArrayList<>(split.stacks());
        // DESCENDING is sorted by value, so its last entry is the cheapest coin, COPPER at 10.
        CoinTier smallest = CoinTier.DESCENDING.get(CoinTier.DESCENDING.size() - 1);
        // For example, a remainder of 4 with a smallest coin of 10 adds one copper with chance
        // 4/10. The expected value still equals the amount.
        if (split.remainder() > 0L && random.method_43058() * smallest.value() < split.remainder()) {
            stacks.add(new class_1799(TraderyItems.coin(smallest)));
        }
        return stacks;
    }
}
