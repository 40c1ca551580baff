package dev.miderel.tradery.ore;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.event.CoinPickedUpEvent;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.platform.Platform;

import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * Deposits a coin pickup straight into a player's balance instead of the inventory. Only the
 * coin's value crosses into currency; the item entity is discarded on success. The server
 * config's {@code ore.directToBalance} flag gates it.
 */
public final class CoinPickup {
    private CoinPickup() {}

    /**
     * Try to send {@code entity}'s coin value to {@code player}'s balance and discard the entity.
     * Returns {@code true} on success (the entity is gone),
     * {@code false} to fall back to the normal item pickup (feature off, no coin value, or a deposit
     * failure — the latter leaves the coin on the ground rather than voiding it).
     */
    public static boolean tryDeposit(class_1542 entity, class_1657 player) {
        // Only server-side players can hold a balance; client calls always fall back.
        if (!(player instanceof class_3222 serverPlayer)) return false;
        // A removed entity has already been picked up or discarded, so depositing again would
        // double-count.
        if (entity.method_31481() || serverPlayer.method_7325()) return false;
        if (!TraderyConfig.server().ore().directToBalance()
            || Platform.get().isFakePlayer(serverPlayer)
            || !EconomyService.INSTANCE.isReady()) return false;

        class_1799 stack = entity.method_6983();
        long amount = Coins.value(stack);
        if (amount <= 0L) return false;

        // Listeners may change or zero the amount; zero still consumes the coin without a deposit.
        CoinPickedUpEvent event = CoinPickedUpEvent.EVENT.post(new CoinPickedUpEvent(serverPlayer, stack, amount));
        if (event.isCancelled()) return false;

        EconomyService economy = EconomyService.INSTANCE;
        // A failed deposit returns before discarding, so the coin stays on the ground.
        if (event.amount() > 0L
            && !economy.deposit(economy.account(player.method_5667()), event.amount(), Reason.of(Reasons.COIN_DEPOSIT)).isSuccess())
            return false;

        // The value sits in the balance now; play the pickup and discard the entity.
        player.method_6103(entity, stack.method_7947());
        // Discarded only after the deposit succeeds, so the value is never lost.
        entity.method_31472();
        return true;
    }
}
