package dev.miderel.tradery.ore;

import dev.miderel.tradery.Tradery;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1959;
import net.minecraft.class_5321;
import net.minecraft.class_6796;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/** The coin ore placed features (one per tier, {@code tradery:<tier>_coin_ore}) and the biomes they are added to. */
public final class CoinOreGeneration {

    /**
     * There is one key per tier, for example tradery:copper_coin_ore. Renaming a tier changes
     * these keys.
     */
    public static final List<class_5321<class_6796>> ALL = Arrays.stream(CoinTier.values())
        .map(tier -> class_5321.method_29179(class_7924.field_41245, Tradery.id(tier.id() + "_coin_ore")))
        .toList();

    /**
     * The biome tag tradery:has_coin_ore selects which biomes get the features.
     */
    public static final class_6862<class_1959> BIOMES =
        class_6862.method_40092(class_7924.field_41236, Tradery.id("has_coin_ore"));

    private CoinOreGeneration() {}
}
