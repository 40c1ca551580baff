package dev.miderel.tradery.mixin;

import dev.miderel.tradery.rewards.Rewards;

import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports a block to the rewards once it has actually been placed on the server. Placements without a placing
 * player are skipped.
 */
@Mixin(class_1747.class)
public abstract class BlockItemMixin {

	/**
	 * Injecting at RETURN rather than HEAD means the block is already in the world when the
	 * rewards see it.
	 */
	@Inject(method = "method_7708(Lnet/minecraft/class_1750;Lnet/minecraft/class_2680;)Z", at = @At("RETURN"))
	private void tradery$markPlaced(class_1750 context, class_2680 state, CallbackInfoReturnable<Boolean> cir) {
		// The return value is read at RETURN, so a failed placement reports nothing; the level
		// check also keeps client-side calls out.
		if (cir.getReturnValueZ() && context.method_8045() instanceof class_3218 level && context.method_8036() != null) {
			Rewards.onBlockPlaced(level, context.method_8037(), state);
		}
	}
}
