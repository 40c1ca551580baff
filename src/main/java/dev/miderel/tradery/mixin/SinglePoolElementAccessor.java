package dev.miderel.tradery.mixin;

import com.mojang.datafixers.util.Either;

import net.minecraft.class_2960;
import net.minecraft.class_3499;
import net.minecraft.class_3781;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a single-pool element's template, either as its location or as the template itself. */
@Mixin(class_3781.class)
public interface SinglePoolElementAccessor {

	/**
	 * Either side may be present: Left holds the location, Right an already built template, so
	 * callers must handle both.
	 */
	@Accessor("field_24015")
	Either<class_2960, class_3499> tradery$template();
}
