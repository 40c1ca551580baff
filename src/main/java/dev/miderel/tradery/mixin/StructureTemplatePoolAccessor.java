package dev.miderel.tradery.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.class_3784;
import net.minecraft.class_3785;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the internals of {@link class_3785}: the template list, the raw weighted entries, and a way to write a new
 * raw set back in.
 */
@Mixin(class_3785.class)
public interface StructureTemplatePoolAccessor {

	@Accessor("field_16680")
	ObjectArrayList<class_3784> tradery$templates();

	/**
	 * Each pair is an element with its weight, and may be unmodifiable, so callers should copy
	 * before editing.
	 */
	@Accessor("field_16864")
	List<Pair<class_3784, Integer>> tradery$rawTemplates();

	/**
	 * Mutable is needed because the field is final; the written list replaces the raw weighted
	 * entries wholesale.
	 */
	@Mutable
	@Accessor("field_16864")
	void tradery$setRawTemplates(List<Pair<class_3784, Integer>> rawTemplates);
}
