/*
 * Defines a directional counter block whose placement, use and breaking rules depend on its
 * MarketCounterBlockEntity and on VendorsData. Placement has two steps. First, method_9605 asks
 * mayPlace, which checks a per-player limit and then a VendingPlacedEvent veto, before any state
 * is built. Then method_9567 records the placing player as owner and registers the position with
 * VendorsData. Use sends a VendorKeyItem holder to the admin owner menu, the non-sneaking owner to
 * the owner menu, and everyone else to the buyer menu. Replacing it with a different block runs
 * the entity's removedForGood.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.event.VendingPlacedEvent;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.TraderyConfig;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2754;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

public class MarketCounterBlock extends class_2237 {
    /**
     * This is the only property the block registers. It selects the entry in SHAPES and is the
     * only thing rotation and mirroring change.
     */
    public static final class_2754<class_2350> FACING = class_2741.field_12481;
    /**
     * These measurements use the same 0 to 16 coordinates as the shapes below. The front surface
     * is 10 high and the back shelf rises to 14. The shelf leaves a lower strip 8 deep at the
     * front.
     */
    public static final int FRONT_HEIGHT = 10;
    public static final int BACK_HEIGHT = 14;
    public static final int FRONT_DEPTH = 8;
    /**
     * Holds one shape per direction, filled once in the static block, so method_9530 only does a
     * map lookup.
     */
    private static final Map<class_2350, class_265> SHAPES = new EnumMap<>(class_2350.class);

    static {
        // Each shape joins the full-width base, from 0 up to FRONT_HEIGHT, with that direction's
        // back shelf.
        for (class_2350 facing : class_2350.class_2353.field_11062) {
            SHAPES.put(
                    facing,
                    class_259.method_1084(
                            class_2248.method_9541(0.0, 0.0, 0.0, 16.0, FRONT_HEIGHT, 16.0),
                            backShelf(facing)));
        }
    }

    // Raised shelf covering the back half of the counter, above the front surface.
    private static class_265 backShelf(class_2350 facing) {
        // For field_11035 the shelf spans z 0 to 8 (16 - FRONT_DEPTH), so the low strip is z 8 to
        // 16. field_11039 puts the shelf at x 8 to 16 and field_11034 at x 0 to 8. Every other
        // direction falls to the default, with the shelf at z 8 to 16.
        return switch (facing) {
            case field_11035 -> class_2248.method_9541(0.0, FRONT_HEIGHT, 0.0, 16.0, BACK_HEIGHT, 16.0 - FRONT_DEPTH);
            case field_11039 -> class_2248.method_9541(16.0 - FRONT_DEPTH, FRONT_HEIGHT, 0.0, 16.0, BACK_HEIGHT, 16.0);
            case field_11034 -> class_2248.method_9541(0.0, FRONT_HEIGHT, 0.0, FRONT_DEPTH, BACK_HEIGHT, 16.0);
            default -> class_2248.method_9541(0.0, FRONT_HEIGHT, FRONT_DEPTH, 16.0, BACK_HEIGHT, 16.0);
        };
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    /**
     * removedForGood runs only when the new state belongs to another block, so a change of this
     * block's own properties such as FACING keeps the stock and the index entry. The lookup and
     * call happen before delegating to the superclass.
     */
    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        if (!state.method_27852(newState.method_26204())
                && level.method_8321(pos) instanceof MarketCounterBlockEntity counter) {
            counter.removedForGood();
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    public MarketCounterBlock(class_4970.class_2251 properties) {
        super(properties);
        // The default state faces field_11043 until method_9605 picks a real direction.
        method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        // The shape depends only on FACING, not on position or collision context.
        return SHAPES.get(state.method_11654(FACING));
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 context) {
        // Only placement on a server level by a server player is checked. If mayPlace refuses,
        // null is returned. Otherwise the counter faces the opposite (method_10153) of
        // context.method_8042().
        if (context.method_8045() instanceof class_3218 level
                && context.method_8036() instanceof class_3222 player
                && !mayPlace(level, context.method_8037(), player)) {
            return null;
        }
        return this.method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    /**
     * The checks run in order and the first failure messages the player and returns false. A limit
     * of 0 or less turns off the count check, and admins skip it. With a limit of 3 and 3 counters
     * already owned, owned >= limit holds and placement is refused.
     */
    private static boolean mayPlace(class_3218 level, class_2338 pos, class_3222 player) {
        int limit = TraderyConfig.server().vending().maxPerPlayer();
        if (limit > 0 && !VendingProtection.isAdmin(player)) {
            int owned = VendorsData.get(level.method_8503())
                    .countOwnedBy(AccountId.player(player.method_5667()));
            if (owned >= limit) {
                player.method_7353(Messages.tr("tradery.counter.limit", "You already own %s shops", limit), true);
                return false;
            }
        }
        // The event is posted only after the limit check passes, and it is posted for admins too.
        // A cancellation without its own message falls back to the place_denied text.
        var veto = VendingPlacedEvent.EVENT
                .post(new VendingPlacedEvent(player, level, pos));
        if (veto.isCancelled()) {
            class_2561 message = veto.cancelMessage() != null
                    ? veto.cancelMessage()
                    : Messages.tr("tradery.counter.place_denied", "You can't place a market counter here");
            player.method_7353(message, true);
            return false;
        }
        return true;
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 by, class_1799 itemStack) {
        // super runs first. Ownership is set only when a server player placed the block onto a
        // counter entity. VendorsData.add gets true here, whereas method_31662 passes false.
        // setOwner must come before refreshIndex, because refreshIndex does nothing while owner is
        // null.
        super.method_9567(level, pos, state, by, itemStack);
        if (level instanceof class_3218 serverLevel
                && by instanceof class_3222 player
                && level.method_8321(pos) instanceof MarketCounterBlockEntity counter) {
            AccountId owner = AccountId.player(player.method_5667());
            counter.setOwner(owner, player.method_7334().getName());
            VendorsData.get(serverLevel.method_8503()).add(serverLevel, pos, owner, true);
            counter.refreshIndex();
        }
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hitResult) {
        // The key is checked before the hand filter, so it works from either hand. Only the server
        // acts on it, and non-admins get a message instead of a menu. The result depends only on
        // level.method_8608().
        if (player.method_5998(hand).method_7909() instanceof VendorKeyItem) {
            if (level instanceof class_3218
                    && player instanceof class_3222 serverPlayer
                    && level.method_8321(pos) instanceof MarketCounterBlockEntity counter) {
                if (VendingProtection.isAdmin(serverPlayer)) {
                    CounterMenus.openOwner(serverPlayer, counter, true);
                } else {
                    serverPlayer.method_7353(Messages.tr("tradery.vending.not_admin", "Only admins can use the vendor key"), true);
                }
            }
            return class_1269.method_29236(level.method_8608());
        }
        // Past this point only hand field_5808 is handled; any other hand gets field_5811.
        if (hand != class_1268.field_5808) return class_1269.field_5811;
        if (level instanceof class_3218
                && player instanceof class_3222 serverPlayer
                && level.method_8321(pos) instanceof MarketCounterBlockEntity counter) {
            // A sneaking owner (method_5715) gets the buyer menu, so an owner can reach the buyer
            // view by sneaking. Anyone who is not the owner always gets it.
            if (counter.isOwner(serverPlayer) && !serverPlayer.method_5715()) {
                CounterMenus.openOwner(serverPlayer, counter, false);
            } else {
                CounterMenus.openBuyer(serverPlayer, counter);
            }
        }
        return class_1269.field_5812;
    }

    @Override
    public float method_9594(class_2680 state, class_1657 player, class_1922 level, class_2338 pos) {
        // Returns 0 when VendingProtection.canBreak refuses for a counter at pos. Otherwise it
        // returns the superclass value, and does the same when no counter entity is found.
        if (level.method_8321(pos) instanceof MarketCounterBlockEntity counter
                && !VendingProtection.canBreak(player, counter)) {
            return 0.0F;
        }
        return super.method_9594(state, player, level, pos);
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new MarketCounterBlockEntity(pos, state);
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Rotation maps FACING through the rotation. The mirror case hands the mirrored direction
        // to method_26186. Either way SHAPES then yields the matching shape.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }
}
