package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.CodecJsonReloadListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7654;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/**
 * <b>Regional settlement types.</b> Per village type, a set of price shifts loaded from
 * {@code tradery/village_types} data files.
 *
 * An entry names an item or a tag and a factor below ({@code cheap}) or above ({@code dear}) 1.
 */
public final class VillageTypes {
    static final class_2960 LISTENER = Tradery.id("village_types");

    /** Caravan trades when a file omits {@code caravan_trades}. */
    static final int DEFAULT_CARAVAN_TRADES = 8;
    /** A shift's lot when the file leaves {@code lot} out. */
    static final int DEFAULT_LOT = 16;

    private VillageTypes() {
    }

    /** One regional shift: an item or a tag, its price factor and its lot. */
    public record Shift(Optional<class_2960> item, Optional<class_2960> tag,
            double factor, int lot) {
        static final Codec<Shift> CODEC = RecordCodecBuilder.<Shift>create(i -> i.group(
                class_2960.field_25139.optionalFieldOf("item").forGetter(Shift::item),
                class_2960.field_25139.optionalFieldOf("tag").forGetter(Shift::tag),
                Codec.doubleRange(0.01, 10.0).fieldOf("factor").forGetter(Shift::factor),
                Codec.intRange(1, 64).optionalFieldOf("lot", DEFAULT_LOT).forGetter(Shift::lot))
                .apply(i, Shift::new))
                .flatXmap(s -> s.item.isPresent() != s.tag.isPresent()
                        ? DataResult.success(s)
                        : DataResult.error(() -> "A regional price needs exactly one of \"item\" or \"tag\""),
                        DataResult::success);
    }

    /** The on-disk shape of one {@code village_types/<name>.json}. */
    public record TypeFile(Optional<class_2960> type, int caravanTrades,
            List<Shift> cheap, List<Shift> dear) {
        static final Codec<TypeFile> CODEC = RecordCodecBuilder.<TypeFile>create(i -> i.group(
                class_2960.field_25139.optionalFieldOf("type").forGetter(TypeFile::type),
                Codec.intRange(1, 64).optionalFieldOf("caravan_trades", DEFAULT_CARAVAN_TRADES)
                        .forGetter(TypeFile::caravanTrades),
                Shift.CODEC.listOf().optionalFieldOf("cheap", List.of()).forGetter(TypeFile::cheap),
                Shift.CODEC.listOf().optionalFieldOf("dear", List.of()).forGetter(TypeFile::dear))
                .apply(i, TypeFile::new))
                .flatXmap(f -> check(f), DataResult::success);

        /** A {@code cheap} shift discounts by definition, a {@code dear} one raises. */
        private static DataResult<TypeFile> check(TypeFile f) {
            for (Shift s : f.cheap)
                if (s.factor >= 1.0)
                    return DataResult.error(() -> "A \"cheap\" factor must be below 1, not " + s.factor);
            for (Shift s : f.dear)
                if (s.factor <= 1.0)
                    return DataResult.error(() -> "A \"dear\" factor must be above 1, not " + s.factor);
            return DataResult.success(f);
        }
    }

    /** One resolved shift: an item or an item tag, with its factor and lot. */
    public record Entry(@Nullable class_1792 item, @Nullable class_6862<class_1792> tag, double factor, int lot) {
        boolean matches(class_1799 stack) {
            // Exactly one of item and tag is non-null, so tag is used only when item is null.
            return item != null ? stack.method_31574(item) : stack.method_31573(tag);
        }

        /** Whether this entry makes things cheaper. */
        public boolean cheap() {
            return factor < 1.0;
        }

        /**
         * The shift's icon: its item, or the first item of its tag. Empty for an empty tag.
         */
        public class_1799 icon() {
            if (item != null)
                return new class_1799(item);
            // Returns on the first holder; the loop only serves to reach the first element of the
            // tag.
            for (var holder : class_7923.field_41178.method_40286(tag))
                return new class_1799(holder);
            return class_1799.field_8037;
        }

        /**
         * The one item this shift means: itself for an exact entry, one drawn at random for a tagged
         * one. {@code null} for an empty tag.
         */
        @Nullable
        public class_1792 pick(class_5819 random) {
            if (item != null)
                return item;
            var pool = new ArrayList<class_1792>();
            for (var holder : class_7923.field_41178.method_40286(tag))
                pool.add(holder.comp_349());
            // A tag entry may give a different item on each call.
            return pool.isEmpty() ? null : pool.get(random.method_43048(pool.size()));
        }
    }

    /**
     * A type's shifts resolved against the item registry once per {@code /reload}.
     */
    public record Region(Map<class_1792, Entry> items, List<Entry> tags, List<Entry> all, int caravanTrades) {
        /**
         * Shared default for unknown types: no shifts and the default caravan trade count.
         */
        static final Region NONE = new Region(Map.of(), List.of(), List.of(), DEFAULT_CARAVAN_TRADES);

        /** The factor for {@code stack}: an exact item outranks any tag, later tags outrank earlier ones. */
        double factor(class_1799 stack) {
            var exact = items.get(stack.method_7909());
            if (exact != null)
                return exact.factor();
            for (var tag : tags)
                if (tag.matches(stack))
                    return tag.factor();
            // No shift for this stack means par pricing.
            return 1.0;
        }
    }

    private static volatile Map<String, Region> regions = Map.of();

    /** Register the reload listener. */
    public static void registerReloadListeners() {
        Platform.get().registerServerReloadListener(LISTENER, new Loader());
    }

    /** The region for a type — {@link Region#NONE} for an unknown one. */
    public static Region region(String type) {
        return regions.getOrDefault(type, Region.NONE);
    }

    /** The short form of {@link Region#factor}: type-less villagers and empty stacks trade at par. */
    public static double factor(String type, class_1799 stack) {
        // The empty-type check skips the lookup; an unknown non-empty type still yields 1.0 via
        // Region.NONE.
        return type.isEmpty() || stack.method_7960() ? 1.0 : region(type).factor(stack);
    }

    static void apply(Map<class_2960, TypeFile> files) {
        var items = new HashMap<String, Map<class_1792, Entry>>();
        // Insertion order doubles as priority inside a type: later tags win.
        var tags = new HashMap<String, LinkedHashMap<class_6862<class_1792>, Entry>>();
        var trades = new HashMap<String, Integer>();

        // Files are walked in sorted id order, so when two files name the same type the later id's
        // caravan trades win and its shifts override earlier ones for the same item or tag.
        for (var entry : new TreeMap<>(files).entrySet()) {
            var f = entry.getValue();
            // Without an explicit type, key by the file's own path.
            var type = f.type().orElse(new class_2960(entry.getKey().method_12832())).toString();
            trades.put(type, f.caravanTrades());
            // Cheap shifts first, then dear ones; a later shift for the same item or tag wins.
            var shifts = new ArrayList<Shift>(f.cheap());
            shifts.addAll(f.dear());
            for (var shift : shifts) {
                if (shift.tag().isPresent()) {
                    var tag = class_6862.method_40092(class_7924.field_41197, shift.tag().get());
                    var set = tags.computeIfAbsent(type, $ -> new LinkedHashMap<>());
                    // Removing before putting moves a re-declared tag to the end of the insertion
                    // order, so its last declaration also takes the highest priority.
                    set.remove(tag);
                    set.put(tag, new Entry(null, tag, shift.factor(), shift.lot()));
                } else {
                    // The codec guarantees that a shift without a tag has an item, so orElseThrow
                    // cannot fire here.
                    Optional<class_1792> item = class_7923.field_41178.method_17966(shift.item().orElseThrow());
                    // Unknown ids and air are skipped
                    if (item.isEmpty() || item.get() == class_1802.field_8162) {
                        Tradery.LOGGER.warn("Unknown item {} in {}; skipped", shift.item().get(), entry.getKey());
                        continue;
                    }
                    items.computeIfAbsent(type, $ -> new HashMap<>())
                            .put(item.get(), new Entry(item.get(), null, shift.factor(), shift.lot()));
                }
            }
        }

        var built = new HashMap<String, Region>();
        // Only types seen in some file get a region; sorted order makes the build order
        // repeatable.
        for (var type : new TreeSet<>(trades.keySet())) {
            var exact = Map.copyOf(items.getOrDefault(type, Map.of()));
            // Highest priority first, so lookups walk the list and return the first hit.
            var ranked = new ArrayList<>(tags.getOrDefault(type, new LinkedHashMap<>()).values());
            // Reversing puts the last-declared tag first, matching Region.factor, which returns
            // the first matching tag.
            Collections.reverse(ranked);
            // Every shift, cheapest first; equal factors are ordered by id for a stable list.
            var stock = new ArrayList<>(exact.values());
            stock.addAll(ranked);
            // Example: factors 0.5 and 0.5 for minecraft:wheat and #minecraft:logs sort by key,
            // and "#" sorts before letters, so tags come ahead of items at equal factors.
            stock.sort(Comparator.comparingDouble(Entry::factor).thenComparing(VillageTypes::sortKey));
            built.put(type, new Region(exact, List.copyOf(ranked), List.copyOf(stock), trades.get(type)));
        }
        // One volatile write publishes the whole rebuilt map, so readers see either the old set of
        // regions or the new one, never a mix.
        regions = Map.copyOf(built);
        Tradery.LOGGER.debug("Loaded regional prices for {} village types", built.size());
    }

    /** Tie-break key for equal factors: the item id, or the tag id after {@code #}. */
    private static String sortKey(Entry e) {
        // Used only to break ties between equal factors, so any two distinct entries must get
        // distinct keys.
        return e.item() != null ? class_7923.field_41178.method_10221(e.item()).toString() : "#" + e.tag().comp_327();
    }

    private static final class Loader extends CodecJsonReloadListener<TypeFile> {
        Loader() {
            super(TypeFile.CODEC, class_7654.method_45114("tradery/village_types"));
        }

        @Override
        protected void method_18788(Map<class_2960, TypeFile> files, class_3300 manager, class_3695 profiler) {
            VillageTypes.apply(files);
        }
    }
}
