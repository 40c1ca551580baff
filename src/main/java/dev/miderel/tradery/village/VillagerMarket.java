/*
 * Loads two kinds of datapack JSON, villager buy-lists and fair prices, through reload listeners.
 * Each file is decoded by a codec that rejects malformed lines, then compiled into immutable
 * lookup tables held in volatile static fields. Readers copy a field into a local once and query
 * that snapshot, so a reload replaces whole tables instead of mutating them. Each compile also
 * bumps a shared generation counter. Both tables stay empty until registerReloadListeners has run
 * and the server has loaded its data.
 */
package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.config.ConfigCodecs;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.CodecJsonReloadListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_3852;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7654;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * Datapack-editable knowledge about the villagers: what each profession wants
 * to <em>buy</em>, and what fair prices for goods are. Both are reloaded with
 * the server's data.
 *
 * <ul>
 *   <li>{@code data/<namespace>/tradery/villager_wants/<name>.json} — one
 *       buy-list per file; split them however you like. {@code "profession"}
 *       is a profession id like {@code "minecraft:librarian"} or
 *       {@link #ANY} (every profession). Weight 1–100; the highest matching
 *       weight counts.</li>
 *   <li>{@code data/<namespace>/tradery/prices/<name>.json} — the fair prices
 *       of items and tags.</li>
 * </ul>
 */
public final class VillagerMarket {

    /** The profession key matching every villager. */
    public static final String ANY = "any";

    /**
     * Ids under which the two loaders are registered with the platform.
     */
    static final class_2960 WANTS_LISTENER = Tradery.id("villager_wants");
    static final class_2960 PRICES_LISTENER = Tradery.id("prices");

    private VillagerMarket() {
    }

    // ---------------------------------------------------------------------------------------
    // File codecs
    // ---------------------------------------------------------------------------------------

    /** One buy-list line: exactly one of {@code item} / {@code tag} plus a weight. */
    public record Want(Optional<class_2960> item, Optional<class_2960> tag, int weight) {
        /**
         * The decode check rejects a line with both item and tag as well as one with neither,
         * since both cases make the two isPresent values equal. Encoding passes values through
         * unchecked. A missing weight becomes 1, and 0 or 101 fail the range check.
         */
        static final Codec<Want> CODEC = RecordCodecBuilder.<Want>create(i -> i.group(
                class_2960.field_25139.optionalFieldOf("item").forGetter(Want::item),
                class_2960.field_25139.optionalFieldOf("tag").forGetter(Want::tag),
                Codec.intRange(1, 100).optionalFieldOf("weight", 1).forGetter(Want::weight))
                .apply(i, Want::new))
                .flatXmap(
                        w -> w.item.isPresent() == w.tag.isPresent()
                                ? DataResult.error(() -> "A want needs exactly one of \"item\" or \"tag\"")
                                : DataResult.success(w),
                        DataResult::success);
    }

    /** A whole {@code villager_wants} file: one profession's buy-list. */
    public record WantsFile(String profession, List<Want> wants) {
        /**
         * The profession string is accepted only if it is exactly "any" or method_12829 yields
         * non-null for it. Whether such a profession actually exists is not checked here.
         */
        static final Codec<WantsFile> CODEC = RecordCodecBuilder.<WantsFile>create(i -> i.group(
                Codec.STRING.fieldOf("profession").forGetter(WantsFile::profession),
                Want.CODEC.listOf().fieldOf("wants").forGetter(WantsFile::wants))
                .apply(i, WantsFile::new))
                .flatXmap(f -> f.profession.equals(ANY) || class_2960.method_12829(f.profession) != null
                                ? DataResult.success(f)
                                : DataResult.error(() -> "\"profession\" must be \"" + ANY
                                        + "\" or a profession id, not " + f.profession),
                        DataResult::success);
    }

    /** One price line: exactly one of {@code item} / {@code tag} plus a fair price. */
    public record Price(Optional<class_2960> item, Optional<class_2960> tag, BigDecimal price) {
        /**
         * The item/tag check runs before the price check, so a line with both fields and a
         * negative price reports only the item/tag error. A price of zero fails signum() <= 0.
         */
        static final Codec<Price> CODEC = RecordCodecBuilder.<Price>create(i -> i.group(
                class_2960.field_25139.optionalFieldOf("item").forGetter(Price::item),
                class_2960.field_25139.optionalFieldOf("tag").forGetter(Price::tag),
                ConfigCodecs.DECIMAL.fieldOf("price").forGetter(Price::price))
                .apply(i, Price::new))
                .flatXmap(
                        p -> p.item.isPresent() == p.tag.isPresent()
                                ? DataResult.error(() -> "A price needs exactly one of \"item\" or \"tag\"")
                                : p.price.signum() <= 0
                                        ? DataResult.error(() -> "A fair price must be above zero")
                                        : DataResult.success(p),
                        DataResult::success);
    }

    /** A whole {@code prices} file. */
    public record PricesFile(List<Price> prices) {
        /**
         * No extra validation at file level: an empty prices list decodes fine and adds nothing.
         */
        static final Codec<PricesFile> CODEC = RecordCodecBuilder.<PricesFile>create(i -> i.group(
                Price.CODEC.listOf().fieldOf("prices").forGetter(PricesFile::prices))
                .apply(i, PricesFile::new));
    }

    // ---------------------------------------------------------------------------------------
    // Runtime structures
    // ---------------------------------------------------------------------------------------

    private record Matcher(@Nullable class_1792 item, @Nullable class_6862<class_1792> tag) {

        /**
         * of() sets exactly one of item or tag, so a null item means the tag is present.
         */
        boolean matches(class_1799 goods) {
            return item != null ? goods.method_31574(item) : goods.method_31573(tag);
        }

        @Nullable
        static Matcher of(Optional<class_2960> item, Optional<class_2960> tag, class_2960 file) {
            // A tag line becomes a tag key without any registry lookup, so it is never skipped
            // here.
            if (tag.isPresent()) {
                return new Matcher(null, class_6862.method_40092(class_7924.field_41197, tag.get()));
            }
            // orElseThrow cannot fail because the codecs guarantee that item is present whenever
            // tag is absent. An unknown item yields null, and the caller drops that line instead
            // of failing the whole reload.
            Optional<class_1792> resolved = class_7923.field_41178.method_17966(item.orElseThrow());
            if (resolved.isEmpty()) {
                Tradery.LOGGER.warn("Unknown item {} in {}; skipped", item.get(), file);
                return null;
            }
            return new Matcher(resolved.get(), null);
        }
    }

    private record WeightedWant(Matcher matcher, int weight) {
    }

    private record TagPrice(class_6862<class_1792> tag, BigDecimal price) {
    }

    /** Compiled fair prices: exact-item table plus tag fallbacks (later files win). */
    private record Prices(Map<class_1792, BigDecimal> items, List<TagPrice> tags) {
        /**
         * Shared empty table used before the first price load.
         */
        static final Prices EMPTY = new Prices(Map.of(), List.of());
    }

    /**
     * Keyed by "any" or by the profession's identifier string, and swapped as a whole by
     * applyWants.
     */
    private static volatile Map<String, List<WeightedWant>> wants = Map.of();
    private static volatile Prices prices = Prices.EMPTY;
    /**
     * Incremented by both applyWants and applyPrices.
     */
    private static volatile int generation;

    public static void registerReloadListeners() {
        Platform.get().registerServerReloadListener(WANTS_LISTENER, new WantsLoader());
        Platform.get().registerServerReloadListener(PRICES_LISTENER, new PricesLoader());
    }

    /** Bumps on every (re)load of either table. */
    public static int generation() {
        return generation;
    }

    /** The fair price of one item of {@code goods}, or empty when none is listed. */
    public static Optional<BigDecimal> fairPrice(class_1799 goods) {
        // Reading the volatile once keeps the item and tag lookups on the same snapshot even if a
        // reload swaps it mid-call.
        Prices table = prices;
        // An exact item entry beats every tag: an item priced 5 that is also in a tag priced 3
        // returns 5.
        BigDecimal exact = table.items().get(goods.method_7909());
        if (exact != null) {
            return Optional.of(exact);
        }
        // The first matching tag wins, and applyPrices orders this list newest-first.
        for (TagPrice byTag : table.tags()) {
            if (goods.method_31573(byTag.tag())) {
                return Optional.of(byTag.price());
            }
        }
        return Optional.empty();
    }

    /**
     * The best purchase weight {@code profession} assigns to {@code goods}
     * (0 = not on its list). Profession and {@code any} entries match at the same
     * strength; the highest matching weight wins.
     */
    public static int weight(class_6880<class_3852> profession, class_1799 goods) {
        // Single read of the volatile, as in fairPrice.
        Map<String, List<WeightedWant>> table = wants;
        // "any" entries always count. If method_40230 is empty, only they count. Example: "any"
        // lists a tag at 10 and the librarian list has the item at 40, so a librarian gets 40.
        int best = weightIn(table.get(ANY), goods);
        // This string form must equal the key applyWants stores, or profession lists would never
        // be found.
        String key = profession.method_40230().map(registryKey -> registryKey.method_29177().toString()).orElse(null);
        if (key != null) {
            best = Math.max(best, weightIn(table.get(key), goods));
        }
        return best;
    }

    /** Does any profession buy {@code goods}? */
    public static boolean anyoneWants(class_1799 goods) {
        // Also scans the "any" list, since it is one of the map's values.
        for (List<WeightedWant> entries : wants.values()) {
            if (weightIn(entries, goods) > 0) {
                return true;
            }
        }
        return false;
    }

    private static int weightIn(@Nullable List<WeightedWant> entries, class_1799 goods) {
        if (entries == null) {
            return 0;
        }
        // Starting at 0 makes "no match" and "null list" both return 0, the not-wanted value.
        int best = 0;
        for (WeightedWant entry : entries) {
            // The weight test comes first, so entries that could not raise the best skip the
            // matcher check.
            if (entry.weight() > best && entry.matcher().matches(goods)) {
                best = entry.weight();
            }
        }
        return best;
    }

    // ---------------------------------------------------------------------------------------
    // Freezing
    // ---------------------------------------------------------------------------------------

    /** Freeze merged buy-lists into the immutable snapshot (files in identifier order). */
    static void applyWants(Map<class_2960, WantsFile> files) {
        Map<String, List<WeightedWant>> byProfession = new HashMap<>();
        int lines = 0;
        // The TreeMap sorts files by identifier, so the order of entries in each list does not
        // depend on how the incoming map iterates.
        for (Map.Entry<class_2960, WantsFile> entry : new TreeMap<>(files).entrySet()) {
            WantsFile file = entry.getValue();
            // The profession is re-serialised through class_2960, so its key has the same string
            // form that weight() derives from the registry key.
            String key = file.profession().equals(ANY) ? ANY : new class_2960(file.profession()).toString();
            // Several files naming one profession append to one list. Duplicate lines are harmless
            // because only the maximum weight is used.
            List<WeightedWant> list = byProfession.computeIfAbsent(key, k -> new ArrayList<>());
            for (Want want : file.wants()) {
                Matcher matcher = Matcher.of(want.item(), want.tag(), entry.getKey());
                if (matcher != null) {
                    list.add(new WeightedWant(matcher, want.weight()));
                    lines++;
                }
            }
        }
        // List.copyOf and Map.copyOf freeze everything before the single volatile write publishes
        // it.
        Map<String, List<WeightedWant>> frozen = new HashMap<>();
        byProfession.forEach((k, list) -> frozen.put(k, List.copyOf(list)));
        wants = Map.copyOf(frozen);
        // Bumped after the new table is published.
        generation++;
        Tradery.LOGGER.debug("Loaded {} villager wants for {} professions", lines, frozen.size());
    }

    /**
     * Freeze merged price lines: later files override earlier ones per item; tag
     * entries keep file order (later wins overlaps, like the item table).
     */
    static void applyPrices(Map<class_2960, PricesFile> files) {
        // A later put overwrites an earlier one: file a:x prices an item at 2 and b:y at 3, so the
        // item costs 3.
        Map<class_1792, BigDecimal> items = new HashMap<>();
        Map<class_6862<class_1792>, BigDecimal> tagRows = new LinkedHashMap<>();
        // Same identifier ordering as applyWants; it decides which file is "later".
        List<Map.Entry<class_2960, PricesFile>> ordered = new ArrayList<>(new TreeMap<>(files).entrySet());
        for (Map.Entry<class_2960, PricesFile> entry : ordered) {
            for (Price row : entry.getValue().prices()) {
                Matcher matcher = Matcher.of(row.item(), row.tag(), entry.getKey());
                if (matcher == null) {
                    continue;
                }
                if (matcher.item() != null) {
                    items.put(matcher.item(), row.price());
                } else {
                    // A LinkedHashMap keeps a key's first position on re-put. Example: file a
                    // prices tags T then U, and file b prices T again; after removal and put the
                    // order is U, T.
                    tagRows.remove(matcher.tag()); // put-again keeps later files' overlaps last
                    tagRows.put(matcher.tag(), row.price());
                }
            }
        }
        List<TagPrice> tagPrices = new ArrayList<>();
        // Inserting at index 0 reverses the order, so the example becomes T, U and fairPrice
        // checks file b's T first.
        tagRows.forEach((tag, price) -> tagPrices.add(0, new TagPrice(tag, price))); // newest first
        // Immutable copies, published in one volatile write.
        prices = new Prices(Map.copyOf(items), List.copyOf(tagPrices));
        generation++;
        Tradery.LOGGER.debug("Loaded fair prices for {} items and {} tags", items.size(), tagPrices.size());
    }

    /**
     * Decodes every JSON under tradery/villager_wants with the WantsFile codec and hands the
     * resulting id-to-file map to applyWants.
     */
    private static final class WantsLoader extends CodecJsonReloadListener<WantsFile> {
        WantsLoader() {
            super(WantsFile.CODEC, class_7654.method_45114("tradery/villager_wants"));
        }

        /**
         * Receives the decoded files and rebuilds the wants table from scratch.
         */
        @Override
        protected void method_18788(Map<class_2960, WantsFile> files,
                class_3300 resourceManager, class_3695 profiler) {
            VillagerMarket.applyWants(files);
        }
    }

    /**
     * Same wiring as WantsLoader, but for tradery/prices and applyPrices.
     */
    private static final class PricesLoader extends CodecJsonReloadListener<PricesFile> {
        PricesLoader() {
            super(PricesFile.CODEC, class_7654.method_45114("tradery/prices"));
        }

        /**
         * Rebuilds both price tables from the full set of files on every reload.
         */
        @Override
        protected void method_18788(Map<class_2960, PricesFile> files,
                class_3300 resourceManager, class_3695 profiler) {
            VillagerMarket.applyPrices(files);
        }
    }
}
