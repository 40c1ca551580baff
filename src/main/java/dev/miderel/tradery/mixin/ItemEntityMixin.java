package dev.miderel.tradery.mixin;

import dev.miderel.tradery.ore.CoinPickup;

import java.util.UUID;

import net.minecraft.class_1542;
import net.minecraft.class_1657;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link CoinPickup} deposit an item a player touches instead of the normal pickup. Runs at the head, and the
 * pickup delay and owner checks still apply.
 */
@Mixin(class_1542.class)
public abstract class ItemEntityMixin {

	@Shadow private int field_7202;
	@Shadow @Nullable private UUID field_41893;

	@Inject(method = "method_5694(Lnet/minecraft/class_1657;)V", at = @At("HEAD"), cancellable = true)
	private void tradery$depositCoins(class_1657 player, CallbackInfo ci) {
		// Mirrors the vanilla pickup guards so a coin still on its pickup delay, or owned by
		// another player, is never deposited early.
		if (this.field_7202 == 0
			&& (this.field_41893 == null || this.field_41893.equals(player.method_5667()))
			&& CoinPickup.tryDeposit((class_1542) (Object) this, player)) {
			// Cancelling only after a successful deposit leaves the normal pickup in place
			// whenever tryDeposit declines.
			ci.cancel();
		}
	}
}
