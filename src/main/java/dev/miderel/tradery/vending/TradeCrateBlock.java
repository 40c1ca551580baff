/*
 * Block for a player-owned trade crate with a horizontal facing. On the server, placement is
 * refused when it exceeds the per-player shop limit or a placement listener cancels it. Otherwise
 * the placing player becomes the owner and the crate is registered in the vendor index.
 * Right-clicking opens the crate's menu for its owner, or for an admin holding a vendor key. Break
 * speed drops to zero where protection forbids breaking. Removal to a different block hands
 * cleanup to the block entity.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.api.event.VendingPlacedEvent;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.menu.TradeCrateMenu;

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
import net.minecraft.class_2754;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/**
 * <i>Trade Crate</i> — a personal barter shop owned by the player who placed it.
 */
public class TradeCrateBlock extends class_2237 {


	@Override
	public class_2464 method_9604(class_2680 state) {
		// Returns a model render shape so the block is drawn with its block model.
		return class_2464.field_11458;
	}
	public static final class_2754<class_2350> FACING = class_2741.field_12481;

	public TradeCrateBlock(class_4970.class_2251 properties) {
		super(properties);
		// New crates face north until placement picks a direction.
		method_9590(this.field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(FACING);
	}

	@Override
	public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
		// Cleanup runs only when the block turns into a different block, not on a state change
		// such as rotation. It happens before super so the block entity is still present to drop
		// its contents and unregister.
		if (!state.method_27852(newState.method_26204()) && level.method_8321(pos) instanceof TradeCrateBlockEntity crate) {
			crate.removedForGood();
		}
		super.method_9536(state, level, pos, newState, movedByPiston);
	}

	@Nullable
	@Override
	public class_2680 method_9605(class_1750 context) {
		// Server-side placement check: shop limit and the placement event.
		if (context.method_8045() instanceof class_3218 level
				&& context.method_8036() instanceof class_3222 player
				&& !mayPlace(level, context.method_8037(), player)) {
			// Returning null refuses the placement.
			return null;
		}
		// The crate faces opposite the player's look direction, so its front points at the placer.
		return method_9564().method_11657(FACING, context.method_8042().method_10153());
	}

	/** Allow trade crate placement only within the {@code maxPerPlayer} limit and if no listener cancels it. */
	private static boolean mayPlace(class_3218 level, class_2338 pos, class_3222 player) {
		int limit = TraderyConfig.server().vending().maxPerPlayer();
		// A limit of zero or less means no limit, and admins are exempt. With a limit of 3, a
		// player who already owns 3 shops is refused.
		if (limit > 0 && !VendingProtection.isAdmin(player)) {
			int owned = VendorsData.get(level.method_8503())
					.countOwnedBy(AccountId.player(player.method_5667()));
			if (owned >= limit) {
				player.method_7353(Messages.tr(
						"tradery.counter.limit", "You already own %s shops", limit), true);
				return false;
			}
		}
		// The event is posted only after the limit check passes, so listeners never see placements
		// the limit already refused.
		VendingPlacedEvent event = VendingPlacedEvent.EVENT.post(
				new VendingPlacedEvent(player, level, pos));
		if (event.isCancelled()) {
			// A listener's own message is preferred over the generic denial.
			player.method_7353(event.cancelMessage() != null ? event.cancelMessage()
					: Messages.tr("tradery.crate.place_denied", "You can't place a trade crate here"), true);
			return false;
		}
		return true;
	}

	// Claim by placement: the placing player becomes the owner.
	@Override
	public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
		// Ownership is set only on the server and only when the placer is a server player. Any
		// other placer leaves the crate without an owner.
		super.method_9567(level, pos, state, placer, stack);
		if (level instanceof class_3218 serverLevel
				&& placer instanceof class_3222 player
				&& level.method_8321(pos) instanceof TradeCrateBlockEntity crate) {
			AccountId owner = AccountId.player(player.method_5667());
			crate.setOwner(owner, player.method_7334().getName());
			VendorsData.get(serverLevel.method_8503()).add(serverLevel, pos, owner, true);
			// Republishes the snapshot after the crate is added to the index, since the refresh
			// triggered inside setOwner ran before registration.
			crate.refreshIndex();
		}
	}

	@Override
	public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
		// A vendor key lets admins open any trade crate to configure it.
		if (player.method_5998(hand).method_7909() instanceof VendorKeyItem) {
			if (level instanceof class_3218 && player instanceof class_3222 serverPlayer
					&& level.method_8321(pos) instanceof TradeCrateBlockEntity crate) {
				if (VendingProtection.isAdmin(serverPlayer)) {
					TradeCrateMenu.open(serverPlayer, crate, true);
				} else {
					serverPlayer.method_7353(
							Messages.tr("tradery.vending.not_admin", "Only admins can use the vendor key"), true);
				}
			}
			// Succeeds on the client and consumes on the server, whether or not a menu opened.
			return class_1269.method_29236(level.method_8608());
		}
		// Only the main hand opens the shop, which avoids handling the same click twice.
		if (hand != class_1268.field_5808) {
			return class_1269.field_5811;
		}
		if (level instanceof class_3218 && player instanceof class_3222 serverPlayer
				&& level.method_8321(pos) instanceof TradeCrateBlockEntity crate) {
			if (crate.isOwner(serverPlayer)) {
				TradeCrateMenu.open(serverPlayer, crate, false);
			} else {
				// Without a stored owner name, the generic "not yours" message is shown.
				serverPlayer.method_7353(crate.ownerName().isEmpty()
						? Messages.tr("tradery.crate.not_yours", "This trade crate isn't yours")
						: Messages.tr("tradery.crate.owned_by", "%s's trade crate", crate.ownerName()), true);
			}
		}
		return class_1269.field_5812;
	}

	// Breaking is restricted by VendingProtection.canBreak.
	@Override
	public float method_9594(class_2680 state, class_1657 player, class_1922 level, class_2338 pos) {
		if (level.method_8321(pos) instanceof TradeCrateBlockEntity crate && !VendingProtection.canBreak(player, crate)) {
			// Zero progress makes the block unbreakable for this player.
			return 0.0F;
		}
		return super.method_9594(state, player, level, pos);
	}

	@Override
	public boolean method_9498(class_2680 state) {
		return true;
	}

	@Override
	public int method_9572(class_2680 state, class_1937 level, class_2338 pos) {
		if (level.method_8321(pos) instanceof TradeCrateBlockEntity crate) {
			float fill = 0f;
			for (var stack : crate.received()) {
				if (!stack.method_7960()) {
					// Each received stack counts as a fraction of the smaller of the crate's and
					// the item's stack limit. The fractions are then averaged over all nine slots.
					// For example, one slot holding 32 of 64 gives fill 0.5/9 ≈ 0.056, and 1 +
					// round(0.78) = 2.
					fill += (float) stack.method_7947() / Math.min(crate.method_5444(), stack.method_7914());
				}
			}
			fill /= TradeCrateBlockEntity.STORE_SIZE;
			// Any received item yields at least 1, and fully stocked slots yield 15.
			return fill <= 0f ? 0 : 1 + Math.round(fill * 14f);
		}
		return 0;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new TradeCrateBlockEntity(pos, state);
	}

	@Override
	public class_2680 method_9598(class_2680 state, class_2470 rotation) {
		// Only the facing changes under rotation, which keeps structures and rotated placements
		// consistent.
		return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
	}

	@Override
	public class_2680 method_9569(class_2680 state, class_2415 mirror) {
		return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
	}
}
