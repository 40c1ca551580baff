package dev.miderel.tradery.mixin;

import dev.miderel.tradery.rewards.Rewards;

import net.minecraft.class_1657;
import net.minecraft.class_1734;
import net.minecraft.class_1799;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires when a player takes items from a crafting result slot and reports the crafted stack and the amount taken to
 * the rewards, on the server side only.
 */
@Mixin(class_1734.class)
public abstract class ResultSlotMixin {

	@Shadow @Final private class_1657 field_7868;
	@Shadow private int field_7869;

	/**
	 * At HEAD the count is read before vanilla handling of the take, which may reset it.
	 */
	@Inject(method = "method_7669(Lnet/minecraft/class_1799;)V", at = @At("HEAD"))
	private void tradery$craftReward(class_1799 carried, CallbackInfo ci) {
		// Zero or negative counts mean nothing was taken, and client-side levels are skipped so
		// rewards are granted only once, on the server.
		if (this.field_7869 <= 0 || this.field_7868.method_37908().method_8608()) {
			return;
		}

		// The count is passed separately because the carried stack alone may not reflect how many
		// were crafted.
		Rewards.onCrafted(this.field_7868, carried, this.field_7869);
	}
}
