package dev.miderel.tradery.mixin;

import dev.miderel.tradery.vending.TradePersistence;

import net.minecraft.class_2791;
import net.minecraft.class_3218;
import net.minecraft.class_3898;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tells {@link TradePersistence} that a chunk was saved, so the trades made in it have their data and traders saved
 * on the next flush. Fabric API has no chunk-save event.
 */
@Mixin(class_3898.class)
public abstract class ChunkMapMixin {

	/**
	 * The level this chunk map belongs to, passed on with the chunk position.
	 */
	@Shadow @Final class_3218 field_17214;

	/**
	 * At RETURN the body has run, so the return value says whether the chunk was written before
	 * trades are marked.
	 */
	@Inject(method = "method_17228(Lnet/minecraft/class_2791;)Z", at = @At("RETURN"))
	private void tradery$chunkSaved(class_2791 chunk, CallbackInfoReturnable<Boolean> cir) {
		// Only a chunk that was actually written counts; one skipped as unchanged saves nothing.
		if (cir.getReturnValueZ()) {
			TradePersistence.chunkSaved(this.field_17214, chunk.method_12004());
		}
	}
}
