package dev.miderel.tradery.ore;

import dev.miderel.tradery.api.event.CoinOreMinedEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_181;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4970;
import net.minecraft.class_8567;

/**
 * Coin ore: when its loot table rolls a coin item, that rolled value is
 * converted into coin-as-currency rather than dropped as an item.
 *
 * <p>The mechanism is {@link #method_9560}: it runs the loot table and takes the result.
 * We pull every {@link Coins#isCoin coin item}, sum its {@link CoinTier#value() value}, and keep
 * only the <em>other</em> items as drops.
 */
public class CoinOreBlock extends class_2248 {

    private final CoinTier tier;

    public CoinOreBlock(CoinTier tier, class_4970.class_2251 properties) {
        super(properties);
        this.tier = tier;
    }

    public CoinTier tier() {
        return tier;
    }

    @Override
    public List<class_1799> method_9560(class_2680 state, class_8567.class_8568 params) {
        // Coin items are summed into one value; every other drop passes through unchanged in the
        // other list.
        List<class_1799> drops = super.method_9560(state, params);
        long value = 0L;
        List<class_1799> other = new ArrayList<>();
        for (class_1799 stack : drops) {
            if (Coins.isCoin(stack)) {
                value += Coins.value(stack);
            } else {
                other.add(stack);
            }
        }
        // With no coin value the original list is returned untouched, including any zero-valued
        // entries.
        if (value <= 0L) return drops; // no coin rolled — behave like a normal ore

        // Dampen the rolled value, post CoinOreMinedEvent (listeners may change the amount, cancel it
        // or flip the payout), then credit the breaker's balance or drop minted coin items.
        class_3218 level = params.method_51870();
        class_243 origin = params.method_51876(class_181.field_24424);
        // Without a loot origin the event falls back to the origin block position.
        class_2338 pos = origin != null ? class_2338.method_49638(origin) : class_2338.field_10980;
        class_1297 breaker = params.method_51876(class_181.field_1226);
        // Balance payout needs a server player who passes paysToBalance; anyone else, or no
        // breaker, gets minted coin items.
        class_3222 payee = breaker instanceof class_3222 sp
            && CoinMining.paysToBalance(sp) ? sp : null;

        long base = CoinMining.damp(value, level.method_8409());
        CoinOreMinedEvent event = CoinOreMinedEvent.EVENT.post(
            new CoinOreMinedEvent(
                breaker instanceof class_3222 sp ? sp : null, level, pos, state, base,
                payee != null
                    ? CoinOreMinedEvent.Payout.BALANCE
                    : CoinOreMinedEvent.Payout.ITEMS));
        if (!event.isCancelled() && event.amount() > 0L) {
            // Balance payout needs a player on the event too; if a listener clears the player, the
            // amount is minted as items instead.
            if (event.payout() == CoinOreMinedEvent.Payout.BALANCE && event.player() != null) {
                CoinMining.payToBalance(event.player(), event.amount());
            } else {
                other.addAll(CoinMining.mintCoins(event.amount(), level.method_8409()));
            }
        }
        // A cancelled event or a non-positive amount drops the coin value entirely; only the
        // non-coin drops remain.
        return other;
    }
}
