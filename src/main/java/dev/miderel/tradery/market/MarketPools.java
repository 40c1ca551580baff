package dev.miderel.tradery.market;

import com.mojang.datafixers.util.Pair;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.mixin.SinglePoolElementAccessor;
import dev.miderel.tradery.mixin.StructureTemplatePoolAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3781;
import net.minecraft.class_3784;
import net.minecraft.class_3785;
import net.minecraft.class_5321;
import net.minecraft.class_5497;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Adds the {@linkplain #STALLS stall structures} to the village house pools at runtime, with
 * the configured weight. Injecting again adds nothing that is already there.
 */
public final class MarketPools {
    private MarketPools() {
    }

    /** The vanilla village types whose house pools get the stalls. */
    public static final List<String> VILLAGE_TYPES =
            List.of("plains", "desert", "savanna", "taiga", "snowy");

    /** The stall templates added to each pool. */
    public static final String STALL = "market_stall";
    public static final String CHANGER = "market_changer";
    public static final List<String> STALLS = List.of(STALL, CHANGER);

    /** The processor list applied to every stall. */
    public static final class_5321<class_5497> PROCESSORS =
            class_5321.method_29179(class_7924.field_41247, Tradery.id("market_stock"));

    /** Adds the stalls per the market config loaded from disk. */
    public static void onServerStarting(MinecraftServer server) {
        inject(server, TraderyConfig.loadServer().market());
    }

    /**
     * Adds the stalls to the houses pools per the given market config, and returns the number
     * added: zero when the market is off, or when the processor list backing it is missing.
     */
    public static int inject(MinecraftServer server, ServerConfig.MarketSection market) {
        // A non-positive weight would add no resolved entries, so it is treated like the market
        // being off.
        if (!market.enabled() || market.weight() <= 0) {
            Tradery.LOGGER.info("Village markets are off (market.enabled = {}, market.weight = {})",
                    market.enabled(), market.weight());
            return 0;
        }
        Optional<class_6880.class_6883<class_5497>> processors = server.method_30611()
                .method_46762(class_7924.field_41247).method_46746(PROCESSORS);
        // Every stall element references this processor list, so without it no stall is added at
        // all.
        if (processors.isEmpty()) {
            Tradery.LOGGER.warn("Processor list {} is missing; no village markets",
                    PROCESSORS.method_29177());
            return 0;
        }
        class_2378<class_3785> pools =
                server.method_30611().method_30530(class_7924.field_41249);
        int added = 0;
        for (String type : VILLAGE_TYPES) {
            Optional<class_3785> pool = pools.method_17966(housesPool(type));
            if (pool.isEmpty()) {
                Tradery.LOGGER.warn("Template pool {} is missing; no market there", housesPool(type));
                continue;
            }
            for (String stall : STALLS) {
                class_2960 template = template(type, stall);
                // A template missing from the structure manager is skipped so the pool never picks
                // an element that cannot be placed.
                if (server.method_27727().method_15094(template).isEmpty()) {
                    Tradery.LOGGER.warn("Structure {} is missing; not added to {}", template,
                            housesPool(type));
                    continue;
                }
                if (add(pool.get(), element(template, processors.get()), market.weight())) {
                    added++;
                }
            }
        }
        Tradery.LOGGER.info("Village markets: {} stall templates added to the village house pools with weight {}",
                added, market.weight());
        // ChoiceTheorem's Overhauled Village: its house pools get the stalls only where they
        // exist, so the pack is not required.
        int ctov = 0;
        // Copied into a TreeMap so the kinds are visited in sorted order, keeping the order of
        // additions the same on every start.
        for (Map.Entry<String, String> kind : new TreeMap<>(CTOV_TYPES).entrySet()) {
            Optional<class_3785> pool = pools.method_17966(ctovHousesPool(kind.getKey()));
            if (pool.isEmpty()) {
                continue;
            }
            for (String stall : STALLS) {
                class_2960 template = template(kind.getValue(), stall);
                if (server.method_27727().method_15094(template).isEmpty()) {
                    continue;
                }
                if (add(pool.get(), element(template, processors.get()), market.weight())) {
                    ctov++;
                }
            }
        }
        if (ctov > 0) {
            Tradery.LOGGER.info("Village markets: {} stall templates added to ChoiceTheorem's Overhauled Village house pools", ctov);
        }
        return added + ctov;
    }

    /** How many entries of {@code template} the pool builds with. */
    public static int weightOf(class_3785 pool, class_2960 template) {
        int count = 0;
        // The resolved list holds one entry per unit of weight, so this count is the effective
        // weight.
        for (class_3784 element : ((StructureTemplatePoolAccessor) pool).tradery$templates()) {
            if (isTemplate(element, template)) {
                count++;
            }
        }
        return count;
    }

    private static boolean add(class_3785 pool, class_3784 element,
            int weight) {
        // Elements built by element() always reference a template by id, so the left side is
        // present.
        class_2960 template = ((SinglePoolElementAccessor) element).tradery$template().left().orElseThrow();
        StructureTemplatePoolAccessor accessor = (StructureTemplatePoolAccessor) pool;
        // A template already in the raw list means it was injected before; skipping keeps repeated
        // injection from adding it twice.
        for (Pair<class_3784, Integer> entry : accessor.tradery$rawTemplates()) {
            if (isTemplate(entry.getFirst(), template)) {
                return false;
            }
        }
        // The raw list is copied before adding, since the pool's own list may not be modifiable.
        List<Pair<class_3784, Integer>> raw =
                new ArrayList<>(accessor.tradery$rawTemplates());
        raw.add(Pair.of(element, weight));
        accessor.tradery$setRawTemplates(raw);
        // The resolved list is what builds: one entry per unit of weight.
        for (int i = 0; i < weight; i++) {
            accessor.tradery$templates().add(element);
        }
        return true;
    }

    private static boolean isTemplate(class_3784 element, class_2960 template) {
        return element instanceof class_3781 single
                && ((SinglePoolElementAccessor) single).tradery$template().left()
                        .map(template::equals).orElse(false);
    }

    public static class_2960 housesPool(String villageType) {
        return new class_2960("village/" + villageType + "/houses");
    }

    /** Overhauled Village's house pool for one building kind. */
    public static class_2960 ctovHousesPool(String kind) {
        return new class_2960("ctov", "village/" + kind + "/house");
    }

    /** Maps Overhauled Village building kinds to the village type whose stalls they get. */
    public static final Map<String, String> CTOV_TYPES = Map.ofEntries(
            Map.entry("plains", "plains"),
            Map.entry("plains_fortified", "plains"),
            Map.entry("beach", "plains"),
            Map.entry("mushroom", "plains"),
            Map.entry("jungle", "plains"),
            Map.entry("jungle_tree", "plains"),
            Map.entry("desert", "desert"),
            Map.entry("desert_oasis", "desert"),
            Map.entry("savanna", "savanna"),
            Map.entry("savanna_na", "savanna"),
            Map.entry("mesa", "savanna"),
            Map.entry("mesa_fortified", "savanna"),
            Map.entry("taiga", "taiga"),
            Map.entry("taiga_fortified", "taiga"),
            Map.entry("mountain", "taiga"),
            Map.entry("swamp", "taiga"),
            Map.entry("swamp_fortified", "taiga"),
            Map.entry("halloween", "taiga"),
            Map.entry("snowy_igloo", "snowy"),
            Map.entry("mountain_alpine", "snowy"),
            Map.entry("christmas", "snowy"));

    public static class_2960 template(String villageType, String stall) {
        return Tradery.id("village/" + villageType + "/" + stall);
    }

    public static class_3784 element(class_2960 template,
            class_6880<class_5497> processors) {
        return class_3784
                .method_30426(template.toString(), processors)
                .apply(class_3785.class_3786.field_16687);
    }
}
