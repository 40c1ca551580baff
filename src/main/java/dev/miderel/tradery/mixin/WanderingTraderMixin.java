package dev.miderel.tradery.mixin;

import dev.miderel.tradery.village.Caravans;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_3989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Opens the Tradery trade window for a caravan's trader. Any other wandering trader is left to
 * vanilla.
 */
@Mixin(class_3989.class)
public abstract class WanderingTraderMixin {

	/**
	 * Runs at the head of the injected method, before vanilla handles the click. Setting a return
	 * value cancels the rest of that method, so a caravan's trader never reaches vanilla's trade
	 * handling.
	 */
	@Inject(method = "method_5992(Lnet/minecraft/class_1657;Lnet/minecraft/class_1268;)Lnet/minecraft/class_1269;",
			at = @At("HEAD"), cancellable = true)
	private void tradery$caravanTrade(class_1657 player, class_1268 hand, CallbackInfoReturnable<class_1269> cir) {
		class_1269 result = Caravans.interact((class_3989) (Object) this, player, hand);
		// Null means the trader is no caravan (or the click is not the caravan's), so vanilla goes on.
		if (result != null) {
			// Only a non-null result cancels; vanilla keeps every other click.
			cir.setReturnValue(result);
		}
	}
}
