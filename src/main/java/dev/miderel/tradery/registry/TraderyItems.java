/*
 * Registers, for each CoinTier, a coin item plus a stone ore and a deepslate ore with their block
 * items, and also the ore_enabled placement filter type. The coin and ore suppliers are kept in
 * maps that coin() and ore() read. For GOLD the ids are gold_coin, gold_coin_ore and
 * deepslate_gold_coin_ore.
 */
package dev.miderel.tradery.registry;

import dev.miderel.tradery.ore.CoinItem;
import dev.miderel.tradery.ore.CoinOreBlock;
import dev.miderel.tradery.ore.CoinTier;
import dev.miderel.tradery.ore.OreEnabledFilter;
import dev.miderel.tradery.platform.Platform;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_4970;
import net.minecraft.class_6798;
import net.minecraft.class_7924;

/**
 * The coins, their ores (stone and deepslate, each with its block item) and the ore's placement filter type, all
 * registered when this class initialises: {@code tradery:<tier>_coin}, {@code <tier>_coin_ore},
 * {@code deepslate_<tier>_coin_ore} and {@code ore_enabled}.
 */
public final class TraderyItems {

    public static final Supplier<class_6798<OreEnabledFilter>> ORE_ENABLED_FILTER =
        Platform.get().register(class_7924.field_41246, "ore_enabled", () -> () -> OreEnabledFilter.CODEC);

    /**
     * These maps must be declared above the static block that fills them. The loop puts an entry
     * for every tier.
     */
    private static final Map<CoinTier, Supplier<class_1792>> COINS = new EnumMap<>(CoinTier.class);
    private static final Map<CoinTier, Supplier<class_2248>> ORES = new EnumMap<>(CoinTier.class);
    private static final Map<CoinTier, Supplier<class_2248>> DEEPSLATE_ORES = new EnumMap<>(CoinTier.class);

    static {
        for (CoinTier tier : CoinTier.values()) {
            COINS.put(tier, Platform.get().register(class_7924.field_41197, tier.id() + "_coin",
                () -> new CoinItem(tier, new class_1792.class_1793())));
            // Stone ore gets hardness 3.0 and deepslate ore 4.5; both have explosion resistance
            // 3.0.
            ORES.put(tier, ore(tier.id() + "_coin_ore", tier, 3.0F));
            DEEPSLATE_ORES.put(tier, ore("deepslate_" + tier.id() + "_coin_ore", tier, 4.5F));
        }
    }

    private TraderyItems() {
    }

    private static Supplier<class_2248> ore(String name, CoinTier tier, float hardness) {
        Supplier<class_2248> block = Platform.get().register(class_7924.field_41254, name,
            () -> new CoinOreBlock(tier, class_4970.class_2251.method_9637().method_9629(hardness, 3.0F)));
        // The block item's supplier is dropped; only the block supplier is kept, for ore().
        Platform.get().register(class_7924.field_41197, name, () -> new class_1747(block.get(), new class_1792.class_1793()));
        return block;
    }

    public static class_1792 coin(CoinTier tier) {
        return COINS.get(tier).get();
    }

    public static class_2248 ore(CoinTier tier, boolean deepslate) {
        return (deepslate ? DEEPSLATE_ORES : ORES).get(tier).get();
    }

    /** Loads this class so its registrations run; call once, after the platform is installed. */
    public static void init() {
    }
}
