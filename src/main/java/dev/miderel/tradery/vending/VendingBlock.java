/*
 * A one-offer shop block that faces its placer and shows STOCKED while trading is possible.
 * Placement first runs mayPlace, which checks the per-player limit and then a cancellable event;
 * once placed, the player becomes owner of the VendingBlockEntity and the machine is registered in
 * VendorsData. Use opens the owner or buyer menu, and VendingProtection gates breaking. When a
 * different block replaces this one, the entity drops its contents and leaves the index, while
 * state-only changes keep it intact.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.event.VendingPlacedEvent;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.TraderyConfig;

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
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2754;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/**
 * The vending machine: a one-offer shop facing its placer. STOCKED lights the front while it can trade; the
 * {@link VendingBlockEntity} holds stock, takings and settings, and is registered in {@link VendorsData}.
 */
public class VendingBlock extends class_2237 {
    /**
     * Horizontal facing; placement sets it opposite to the direction the placer looks, so the
     * front faces them.
     */
    public static final class_2754<class_2350> FACING = class_2741.field_12481;
    /**
     * Kept in step by VendingBlockEntity.onContentsChanged, which lights it while the machine can
     * trade.
     */
    public static final class_2746 STOCKED = class_2746.method_11825("stocked");

    public VendingBlock(class_4970.class_2251 properties) {
        super(properties);
        // Default state faces north and is unlit; the real facing comes from method_9605 at
        // placement.
        method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043).method_11657(STOCKED, false));
    }

    /**
     * Blocks of class_2237 are not drawn from their model unless this override picks the model
     * render type.
     */
    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Both properties must be registered here, or method_11657 with them fails on this block's
        // states.
        builder.method_11667(FACING, STOCKED);
    }

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // a state change such as STOCKED or a rotation keeps stock and index entry
        if (!state.method_27852(newState.method_26204()) && level.method_8321(pos) instanceof VendingBlockEntity vendor) {
            // Runs only when a different block takes the place, so stock is not dropped by a
            // STOCKED toggle or a rotation.
            vendor.removedForGood();
        }
        // Super comes after removedForGood because it removes the block entity, which
        // removedForGood still needs to read.
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 context) {
        // Only server-side placement by a real player is checked; returning null makes the game
        // refuse the placement.
        if (context.method_8045() instanceof class_3218 level
                && context.method_8036() instanceof class_3222 player
                && !mayPlace(level, context.method_8037(), player)) {
            return null;
        }
        // method_10153 flips the player's horizontal facing: a player looking north places a
        // machine facing south, toward them.
        return method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    /** The shop limit (admins exempt), then the placement event; each refusal has its action-bar message. */
    private static boolean mayPlace(class_3218 level, class_2338 pos, class_3222 player) {
        // A limit of zero or less disables the cap. Example: with limit 3, a non-admin who already
        // owns 3 indexed shops is refused.
        int limit = TraderyConfig.server().vending().maxPerPlayer();
        if (limit > 0 && !VendingProtection.isAdmin(player)
                && VendorsData.get(level.method_8503()).countOwnedBy(AccountId.player(player.method_5667())) >= limit) {
            player.method_7353(Messages.tr("tradery.counter.limit", "You already own %s shops", limit), true);
            return false;
        }
        // The event fires only after the limit has passed, so listeners never see a placement the
        // limit already blocks.
        VendingPlacedEvent event = VendingPlacedEvent.EVENT.post(new VendingPlacedEvent(player, level, pos));
        if (event.isCancelled()) {
            // A listener's own message is shown if it gave one; otherwise the default denial text
            // appears on the action bar.
            player.method_7353(event.cancelMessage() != null ? event.cancelMessage()
                    : Messages.tr("tradery.vending.place_denied", "You can't place a vending machine here"), true);
            return false;
        }
        return true;
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 by, class_1799 stack) {
        super.method_9567(level, pos, state, by, stack);
        // Ownership is taken only from a server player; any other placer leaves the owner null,
        // and refreshIndex skips ownerless machines.
        if (level instanceof class_3218 serverLevel && by instanceof class_3222 player
                && level.method_8321(pos) instanceof VendingBlockEntity vendor) {
            AccountId owner = AccountId.player(player.method_5667());
            // The owner must be set before refreshIndex, which does nothing while the owner is
            // null.
            vendor.setOwner(owner, player.method_7334().getName());
            VendorsData.get(serverLevel.method_8503()).add(serverLevel, pos, owner, true);
            vendor.refreshIndex();
        }
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // The vendor key opens any machine's owner menu for admins, from either hand.
        if (player.method_5998(hand).method_7909() instanceof VendorKeyItem) {
            if (level instanceof class_3218 && player instanceof class_3222 serverPlayer
                    && level.method_8321(pos) instanceof VendingBlockEntity vendor) {
                if (VendingProtection.isAdmin(serverPlayer)) {
                    VendingMenus.openOwner(serverPlayer, vendor, true);
                } else {
                    serverPlayer.method_7353(Messages.tr("tradery.vending.not_admin", "Only admins can use the vendor key"), true);
                }
            }
            // Returned for either hand and even without a vendor entity, so the key never falls
            // through to the normal menus below.
            return class_1269.method_29236(level.method_8608());
        }
        // Only the main hand goes on; otherwise the off hand would run a second interaction and
        // open a menu twice.
        if (hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }
        if (level instanceof class_3218 && player instanceof class_3222 serverPlayer
                && level.method_8321(pos) instanceof VendingBlockEntity vendor) {
            // Owners configure; sneaking owners and everyone else trade.
            if (vendor.isOwner(serverPlayer) && !serverPlayer.method_5715()) {
                VendingMenus.openOwner(serverPlayer, vendor, false);
            } else {
                VendingMenus.openBuyer(serverPlayer, vendor);
            }
        }
        // Success is returned on both sides; the client does nothing itself, and only the server
        // opens a screen.
        return class_1269.field_5812;
    }

    @Override
    public float method_9594(class_2680 state, class_1657 player, class_1922 level, class_2338 pos) {
        // Zero progress per tick means this player can never break the machine; everyone else gets
        // the normal hardness.
        if (level.method_8321(pos) instanceof VendingBlockEntity vendor && !VendingProtection.canBreak(player, vendor)) {
            return 0.0F;
        }
        return super.method_9594(state, player, level, pos);
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new VendingBlockEntity(pos, state);
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Only FACING turns; STOCKED is left as it is.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // A mirror is applied as the rotation it maps the current facing to.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }
}
