package dev.miderel.tradery.mixin;

import dev.miderel.tradery.village.VillagerTrading;

import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces a villager's normal trade screen with the Tradery one when villager trading is enabled, for server
 * players only. Otherwise vanilla trading is left alone.
 */
@Mixin(class_1646.class)
public abstract class VillagerMixin {

	/**
	 * Body is never run; Mixin binds this to the target's own method.
	 */
	@Shadow
	private void method_19192(class_1657 player) {
		throw new AssertionError();
	}

	@Inject(method = "method_19191(Lnet/minecraft/class_1657;)V", at = @At("HEAD"), cancellable = true)
	private void tradery$tradeForMoney(class_1657 player, CallbackInfo ci) {
		// Non-server players or disabled trading fall through to vanilla.
		if (!(player instanceof class_3222 serverPlayer) || !VillagerTrading.enabled()) {
			return;
		}

		// Runs the villager's own player-related step first so its state matches what vanilla
		// trading would leave.
		this.method_19192(player);
		VillagerTrading.open(serverPlayer, (class_1646) (Object) this);
		// Cancelling stops the vanilla trade screen opening on top of the Tradery one.
		ci.cancel();
	}
}
