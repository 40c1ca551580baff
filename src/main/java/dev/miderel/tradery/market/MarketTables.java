package dev.miderel.tradery.market;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.vending.VendingConfigurator;

import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_111;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5819;
import net.minecraft.class_6903;
import net.minecraft.class_7654;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Market offer tables, one per village type, read from {@code tradery/market/<type>.json} in the server's data resources. Offers that fail to parse or
 * check are left out of their table and recorded as problems, which are logged and can be listed.
 *
 * <p>Offers are rolled on demand by weight, skipping those whose item can't be traded.
 */
public final class MarketTables {
    /**
     * Offers are listed from every namespace under this folder, with ids reduced to the file's
     * path inside it.
     */
    private static final class_7654 FILES = class_7654.method_45114("tradery/market");
    private static final Object LOCK = new Object();

    /** Which resources {@link #tables} were parsed from, so a change of resources rereads them. */
    private static WeakReference<class_3300> loadedFrom = new WeakReference<>(null);
    /**
     * Replaced as a whole under LOCK and never mutated, so a returned map stays consistent while a
     * reload swaps in a new one.
     */
    private static Map<String, Table> tables = Map.of();
    private static List<String> problems = List.of();

    private MarketTables() {
    }

    /** The offers loaded for one village type. */
    public record Table(List<MarketOffer> offers) {
        public Table {
            // The copy keeps the table immutable even if the loader's list is changed afterwards.
            offers = List.copyOf(offers);
        }

        /**
         * Weighted-draw one tradeable offer and build its goods. {@link Optional#empty()} when no offer is tradeable, the built goods aren't, or
         * building them failed.
         */
        public Optional<Rolled> roll(class_3218 level, class_2338 pos, class_5819 random, int decimals) {
            // only offers whose item can be traded take part in the draw
            List<MarketOffer> candidates = new ArrayList<>(offers.size());
            // Summed as long so many large weights can't overflow int; zero or negative totals
            // mean nothing can be drawn.
            long totalWeight = 0;
            for (MarketOffer offer : offers) {
                if (VendingConfigurator.isTradeable(offer.item())) {
                    candidates.add(offer);
                    totalWeight += offer.weight();
                }
            }
            if (totalWeight <= 0) {
                return Optional.empty();
            }

            // floorMod keeps the draw in [0, totalWeight) even for negative random longs. With
            // weights 3 and 1, rolls 0 to 2 pick the first offer and 3 picks the second.
            long roll = Math.floorMod(random.method_43055(), totalWeight);
            // Fallback only; since roll is below the total, the loop always breaks before reaching
            // the end with positive weights.
            MarketOffer picked = candidates.get(candidates.size() - 1);
            for (MarketOffer offer : candidates) {
                if ((roll -= offer.weight()) < 0) {
                    picked = offer;
                    break;
                }
            }

            try {
                class_1799 goods = picked.createGoods(level, pos, random);
                // The built stack is checked again, because building can change the item compared
                // with the offer's declared item.
                if (!VendingConfigurator.isTradeable(goods)) {
                    return Optional.empty();
                }
                return Optional.of(new Rolled(goods, picked.price().roll(random, decimals)));
            } catch (RuntimeException e) {
                // one failing offer must not take the caller down with it
                Tradery.LOGGER.warn("Market offer {} failed at {}: {}", picked.item(), pos, e.toString());
                return Optional.empty();
            }
        }
    }

    /** One rolled offer: a freshly built stack and its price. */
    public record Rolled(class_1799 goods, long price) {
    }

    /** The table of a village type, if any file defined one. */
    public static Optional<Table> get(MinecraftServer server, String villageType) {
        // Null when no file named this village type, which becomes an empty Optional.
        return Optional.ofNullable(all(server).get(villageType));
    }

    /**
     * Compares resources by identity, so a reload that yields a new manager triggers a reparse on
     * the next call. The weak reference keeps an old manager from being held only by this cache.
     */
    public static Map<String, Table> all(MinecraftServer server) {
        class_3300 resources = server.method_34864();
        synchronized (LOCK) {
            if (loadedFrom.get() != resources) {
                load(server, resources);
                loadedFrom = new WeakReference<>(resources);
            }
            return tables;
        }
    }

    /** Load problems from the most recent parse. */
    public static List<String> problems(MinecraftServer server) {
        // Must run before reading problems, or the list could belong to resources already
        // replaced.
        all(server); // make sure the current resources are parsed
        synchronized (LOCK) {
            return problems;
        }
    }

    private static void load(MinecraftServer server, class_3300 resources) {
        // registry-aware ops, so offers can reference the server's registries
        DynamicOps<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, server.method_30611());
        Map<String, List<MarketOffer>> parsed = new HashMap<>();
        List<String> found = new ArrayList<>();
        for (Map.Entry<class_2960, class_3298> entry : FILES.method_45113(resources).entrySet()) {
            class_2960 file = FILES.method_45115(entry.getKey());
            // the file's path names the village type of its table
            String villageType = file.method_12832();
            // Created before parsing, so a file with no valid offers still yields an empty table
            // for its type.
            List<MarketOffer> offers = parsed.computeIfAbsent(villageType, id -> new ArrayList<>());

            try (Reader reader = entry.getValue().method_43039()) {
                JsonElement root = JsonParser.parseReader(reader);
                JsonElement list = root.isJsonObject() ? root.getAsJsonObject().get("offers") : null;
                // Covers a missing key, a non-object root and a non-array value alike.
                if (!(list instanceof JsonArray array)) {
                    found.add(file + ": no \"offers\" list");
                    continue;
                }
                for (int i = 0; i < array.size(); i++) {
                    // A final copy of i, because the lambdas below can't capture the loop
                    // variable.
                    int index = i;
                    DataResult<MarketOffer> result = MarketOffer.CODEC.parse(ops, array.get(i));
                    // A partial result can carry both an error and a value; the error is recorded
                    // and the value is still checked.
                    result.error().ifPresent(e -> found.add(file + " offer " + index + ": " + e.message()));
                    result.result().ifPresent(offer -> {
                        @Nullable String problem = check(offer);
                        if (problem != null) {
                            found.add(file + " offer " + index + ": " + problem);
                        } else {
                            offers.add(offer);
                        }
                    });
                }
            } catch (Exception e) {
                // A read or JSON syntax failure drops the rest of that file, but offers it already
                // added stay in its table.
                found.add(file + ": " + e.getMessage());
            }
        }

        Map<String, Table> result = new HashMap<>();
        parsed.forEach((villageType, offers) -> result.put(villageType, new Table(offers)));
        // Both fields are assigned while the caller holds LOCK, so readers see them change
        // together.
        tables = Map.copyOf(result);
        problems = List.copyOf(found);
        found.forEach(p -> Tradery.LOGGER.warn("Market table {}", p));
        Tradery.LOGGER.debug("Loaded market tables {}", tables.keySet());
    }

    /**
     * Checked once at load: a problem here leaves the offer out of its table. Returns the problem, or {@code null} if the offer is usable.
     */
    @Nullable
    private static String check(MarketOffer offer) {
        if (offer.item().method_7960()) {
            return "empty item";
        }
        // Offers are rolled where exploration maps can't be made, so such a modifier rejects the
        // whole offer at load.
        if (offer.modifier().stream().anyMatch(modifier -> modifier instanceof class_111)) {
            return "exploration_map can't run during world generation";
        }
        return null;
    }
}
