package dev.miderel.tradery.api.event;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;

/** Fired when coin ore is mined, before the payout; listeners may cancel it or change the amount and form. */
public class CoinOreMinedEvent extends CancellableEvent {

    /**
     * One bus for every coin ore event; all listeners get the same event object, so later ones see
     * changes made by earlier ones.
     */
    public static final EventBus<CoinOreMinedEvent> EVENT = new EventBus<>();

    /** Where the coins go. */
    public enum Payout {
        /** Onto the miner's balance. */
        BALANCE,
        /** Dropped as coin items. */
        ITEMS
    }

    @Nullable
    private final class_3222 player;
    private final class_3218 level;
    private final class_2338 pos;
    private final class_2680 state;
    /**
     * Mutable so listeners can change the payout; the poster reads amount and payout back after
     * posting.
     */
    private long amount;
    private Payout payout;

    /**
     * A null player is allowed for ore broken without a miner, so listeners must check it.
     */
    public CoinOreMinedEvent(@Nullable class_3222 player, class_3218 level, class_2338 pos, class_2680 state,
            long amount, Payout payout) {
        this.player = player;
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.amount = amount;
        this.payout = payout;
    }

    /** The miner, or null when no player broke the ore. */
    @Nullable
    public class_3222 player() {
        return player;
    }

    public class_3218 level() {
        return level;
    }

    public class_2338 pos() {
        return pos;
    }

    public class_2680 state() {
        return state;
    }

    /** The value paid, in minor units. */
    public long amount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public Payout payout() {
        return payout;
    }

    public void setPayout(Payout payout) {
        this.payout = payout;
    }
}
