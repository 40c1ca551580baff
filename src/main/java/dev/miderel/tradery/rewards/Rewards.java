package dev.miderel.tradery.rewards;

import dev.miderel.tradery.api.event.CoinOreMinedEvent;
import dev.miderel.tradery.ore.CoinOreBlock;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/**
 * The world's reward, the coins in coin ore, is granted once: for ore the world generated. The mixins report what
 * players make on the server. A coin ore block a player places is remembered, and mining it pays no coins (its
 * {@link CoinOreMinedEvent} is cancelled; the listener is registered when a placement first loads this class).
 * Crafting is reported too, but nothing in the mod rewards a crafted stack.
 */
public final class Rewards {

    /** Player-placed coin ore by level, kept while the server runs. */
    private static final Map<class_3218, Set<class_2338>> PLACED = new WeakHashMap<>();

    static {
        // The listener is registered only when this class first loads. Before any placement no
        // position is stored, so no event needs cancelling.
        CoinOreMinedEvent.EVENT.register(event -> {
            // remove both tests and forgets the position, so each placement cancels one payout.
            // Ore placed again at the same position is added again.
            if (placed(event.level()).remove(event.pos())) event.setCancelled(true);
        });
    }

    private Rewards() {
    }

    /** A player placed {@code state} at {@code pos} (the block is in the world already). */
    public static void onBlockPlaced(class_3218 level, class_2338 pos, class_2680 state) {
        // Only coin ore blocks are tracked. Other placements are ignored.
        if (state.method_26204() instanceof CoinOreBlock) placed(level).add(pos.method_10062());
    }

    /** A player took {@code count} of {@code carried} from a crafting result slot: no reward is defined for it. */
    public static void onCrafted(class_1657 player, class_1799 carried, int count) {
    }

    /**
     * The level's set is created on first use. Lookup and creation happen under the class lock.
     */
    private static synchronized Set<class_2338> placed(class_3218 level) {
        return PLACED.computeIfAbsent(level, ignored -> new HashSet<>());
    }
}
