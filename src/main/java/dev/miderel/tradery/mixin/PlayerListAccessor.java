package dev.miderel.tradery.mixin;

import net.minecraft.class_3222;
import net.minecraft.class_3324;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the player list's save method so a player's data can be written to disk on demand.
 */
@Mixin(class_3324.class)
public interface PlayerListAccessor {

	/**
	 * Calls the list's own save so a single player's data is written without waiting for the next
	 * autosave.
	 */
	@Invoker("method_14577")
	void tradery$save(class_3222 player);
}
