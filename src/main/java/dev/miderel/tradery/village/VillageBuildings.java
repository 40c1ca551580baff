package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.ConfigCodecs;
import dev.miderel.tradery.market.MarketPools;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.CodecJsonReloadListener;
import dev.miderel.tradery.vending.TradePersistence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_1767;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3300;
import net.minecraft.class_3341;
import net.minecraft.class_3695;
import net.minecraft.class_5497;
import net.minecraft.class_6880;
import net.minecraft.class_7654;
import net.minecraft.class_7924;
import net.minecraft.class_8242;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Village buildings loaded from {@code data/<namespace>/tradery/village_buildings/*.json}. A village with
 * {@code buildings.enabled} set and enough savings raises its next building, at most once a day.
 */
public final class VillageBuildings {
    static final class_2960 LISTENER = Tradery.id("village_buildings");
    /** How often villages are checked for a building they can afford, in ticks. */
    static final int CHECK_TICKS = 200;
    /** Radius around the bell within which players are told about a new building. */
    static final int ANNOUNCE_RADIUS = 64;

    /**
     * Longest sign line in characters; longer words are cut to this length rather than wrapped.
     */
    private static final int SIGN_LINE = 15;

    /**
     * One building rung. {@code level} is the lowest village level it needs, {@code cost} its price drawn
     * from village savings, {@code structure} the template piece that raises it, {@code market} whether it
     * is placed with the market processors.
     */
    public record Building(class_2960 id, int level, BigDecimal cost, String structure, boolean market) {}

    /** On-disk shape. The path is the building's stable id in the register. */
    record BuildingFile(int level, BigDecimal cost, String structure, boolean market) {
        static final Codec<BuildingFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.intRange(1, 16).optionalFieldOf("level", 2).forGetter(BuildingFile::level),
                ConfigCodecs.NON_NEGATIVE.fieldOf("cost").forGetter(BuildingFile::cost),
                Codec.STRING.fieldOf("structure").forGetter(BuildingFile::structure),
                Codec.BOOL.optionalFieldOf("market", false).forGetter(BuildingFile::market)
        ).apply(i, BuildingFile::new));
    }

    /**
     * Replaced whole on each reload and never mutated, so tick code can read it without locking;
     * empty until the first reload.
     */
    private static volatile List<Building> buildings = List.of();

    private VillageBuildings() {
    }

    public static void registerReloadListeners() {
        Platform.get().registerServerReloadListener(LISTENER, new Loader());
    }

    /** The register, level ascending — the order in which levelling brings the buildings. */
    public static List<Building> all() {
        return buildings;
    }

    public static Optional<Building> get(class_2960 id) {
        for (Building building : buildings) {
            if (building.id().equals(id)) {
                return Optional.of(building);
            }
        }
        return Optional.empty();
    }

    /** The building this village is saving for — the first rung it qualifies for and has not raised — or {@code null} when none is due. */
    @Nullable
    public static Building next(VillageState village) {
        if (!Villages.config().buildings().enabled()) {
            return null;
        }
        int level = Villages.level(village);
        for (Building building : buildings) {
            // Ids are compared as strings because the village stores raised buildings by id text;
            // a rung above the village's level blocks nothing, later low rungs still qualify.
            if (building.level() <= level && !village.buildings.contains(building.id().toString())) {
                return building;
            }
        }
        return null;
    }

    /** Whether savings are accumulating for a building. */
    public static boolean savingUp(VillageState village) {
        return next(village) != null;
    }

    /** The cost in coin's base unit, {@link Long#MAX_VALUE} for a price beyond range. */
    public static long costMinor(Building building) {
        return VillagerPurchases.toMinor(building.cost());
    }

    public static class_2561 name(class_2960 building) {
        return class_2561.method_48321("tradery.building." + building.method_12836() + "."
                + building.method_12832(), building.method_12832());
    }

    /** Checks every loaded village in this dimension that can afford its next building. */
    public static void onLevelTick(class_3218 level) {
        // Runs only on ticks that are multiples of 200, so each dimension checks villages roughly
        // every ten seconds.
        if (level.method_8510() % CHECK_TICKS != 0L || !Villages.config().buildings().enabled()) {
            return;
        }
        for (VillageState village : VillageEconomy.get(level.method_8503()).all()) {
            // Only villages in this dimension with a known census and a loaded bell chunk are
            // considered, so building never forces chunks to load.
            if (village.dimension() == level.method_27983()
                    && village.census().known()
                    && level.method_8477(village.bell())) {
                Building next = next(village);
                if (next != null && village.savings >= costMinor(next)) {
                    // The tick path searches 24 blocks around the village with no area limit.
                    tryBuild(level, village, VillageFunding.STALL_RADIUS, null);
                }
            }
        }
    }

    /**
     * Raises the village's next building when it can afford it and a spot is free within {@code radius},
     * optionally limited to {@code area}. At most one attempt a day; without a spot, tomorrow decides again.
     *
     * @return what was raised, or {@code null} for no attempt, no fit spot, a failed placement or insufficient savings
     */
    @Nullable
    public static Building tryBuild(class_3218 level, VillageState village, int radius, @Nullable class_3341 area) {
        MinecraftServer server = level.method_8503();
        Building next = next(village);
        long today = VillagerPurchases.today(server);
        // The day is claimed before any spot search, so a failed search or placement still uses up
        // today's attempt.
        if (next == null || village.buildDay == today) {
            return null;
        }
        long cost = costMinor(next);
        // Long.MAX_VALUE marks a price beyond range and can never be paid, even with full savings.
        if (cost == Long.MAX_VALUE || village.savings < cost) {
            return null;
        }
        village.buildDay = today;
        // Saved right away so the claimed day survives a restart even if placement fails below.
        VillageEconomy.get(server).method_80();
        class_6880<class_5497> processors = VillageFunding.NO_PROCESSORS;
        if (next.market()) {
            // Market buildings use the market processors when registered, otherwise none.
            Optional<class_6880.class_6883<class_5497>> market = level.method_30349()
                    .method_30530(class_7924.field_41247).method_40264(MarketPools.PROCESSORS);
            if (market.isPresent()) {
                processors = market.get();
            }
        }
        // The template is resolved against the village's own pool, so the same structure name can
        // give different pieces per village.
        class_2960 template = MarketPools.template(VillageFunding.pool(village), next.structure());
        VillageFunding.BuildSpot spot = VillageFunding.findSpot(level, village, template, processors, radius, area);
        if (spot == null) {
            Tradery.LOGGER.debug("No spot for {} in {}; again tomorrow", next.id(), village.key());
            return null;
        }
        if (!VillageFunding.place(level, spot)) {
            Tradery.LOGGER.warn("{} could not be placed at {} for {}", next.id(), spot.origin(), village.key());
            return null;
        }
        // Savings are only spent once the building stands; it is then joined to the streets and its signs named.
        village.savings -= cost;
        village.buildings.add(next.id().toString());
        VillageEconomy.get(server).method_80();
        TradePersistence.traded(level, spot.origin());
        VillageStreets.connect(level, village, spot.box());
        nameSigns(level, spot.box(), village);
        // Prosperity grows by points worth half the cost.
        Villages.addProsperity(server, village, Villages.points(cost, 0.5));
        announce(level, village, next);
        return next;
    }

    /**
     * Writes the village's name on every sign inside the finished building's box.
     */
    static void nameSigns(class_3218 level, class_3341 box, VillageState village) {
        List<class_2561> lines = nameLines(village);
        class_2561[] front = lines.toArray(class_2561[]::new);
        // The same lines go on the back face, from a copy of the array.
        class_8242 text = new class_8242(front, front.clone(), class_1767.field_7963, false);
        for (class_2338 pos : class_2338.method_10094(
                box.method_35415(), box.method_35416(), box.method_35417(),
                box.method_35418(), box.method_35419(), box.method_35420())) {
            if (level.method_8321(pos) instanceof class_2625 sign) {
                // Both faces, then waxed.
                sign.method_49840(text, true);
                sign.method_49840(text, false);
                // Waxing keeps players from editing the named signs.
                sign.method_49849(true);
                sign.method_5431();
                class_2680 state = level.method_8320(pos);
                // Flag 3 notifies neighbours and sends the update to clients so the new text
                // shows.
                level.method_8413(pos, state, state, 3);
            }
        }
    }

    /**
     * A village name laid out over a sign's four lines. A part starting with " (" begins a new line; words
     * wrap at {@link #SIGN_LINE} characters and longer words are cut. Missing lines are left empty, extra
     * lines dropped.
     */
    static List<class_2561> nameLines(VillageState village) {
        String name = Villages.displayName(village).getString();
        List<String> parts = new ArrayList<>();
        int paren = name.indexOf(" (");
        // Only a " (" after the first character splits; a name starting with " (" stays one part.
        // The second part keeps the parenthesis, e.g. "Oakvale (North)" gives "Oakvale" and
        // "(North)".
        if (paren > 0) {
            parts.add(name.substring(0, paren));
            parts.add(name.substring(paren + 1));
        } else {
            parts.add(name);
        }
        List<class_2561> lines = new ArrayList<>();
        for (String part : parts) {
            StringBuilder line = new StringBuilder();
            for (String word : part.split(" ")) {
                // Wraps before a word that would overflow, e.g. "Little Oak" (10) plus "Meadow"
                // would be 17 > 15, so "Meadow" starts a new line.
                if (!line.isEmpty() && line.length() + 1 + word.length() > SIGN_LINE) {
                    lines.add(class_2561.method_43470(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                // A word longer than the line is cut to its first 15 characters, not spread over
                // lines.
                line.append(word.length() > SIGN_LINE ? word.substring(0, SIGN_LINE) : word);
            }
            if (!line.isEmpty()) {
                lines.add(class_2561.method_43470(line.toString()));
            }
        }
        while (lines.size() < 4) {
            lines.add(class_2561.method_43473());
        }
        // Always exactly four lines: short names are padded with empty text, longer ones lose
        // their tail lines.
        return List.copyOf(lines.subList(0, 4));
    }

    private static void announce(class_3218 level, VillageState village, Building building) {
        double radiusSqr = (double) ANNOUNCE_RADIUS * ANNOUNCE_RADIUS;
        class_2338 bell = village.bell();
        for (class_3222 player : level.method_18456()) {
            // Distance is measured to the centre of the bell block's bottom face at its base height.
            if (player.method_5649(bell.method_10263() + 0.5, bell.method_10264(),
                    bell.method_10260() + 0.5) <= radiusSqr) {
                player.method_43496(Messages.tr("tradery.village.built", "%s built %s",
                        Villages.displayName(village), name(building.id())));
            }
        }
    }

    /** Builds the register from the parsed buildings. */
    static void apply(Map<class_2960, BuildingFile> files) {
        Map<class_2960, Building> loaded = new LinkedHashMap<>();
        // The TreeMap gives id order, so rungs of equal level come out the same on every reload.
        for (Map.Entry<class_2960, BuildingFile> entry : new TreeMap<>(files).entrySet()) {
            BuildingFile file = entry.getValue();
            loaded.put(entry.getKey(), new Building(entry.getKey(), file.level(), file.cost(),
                    file.structure(), file.market()));
        }
        List<Building> sorted = new ArrayList<>(loaded.values());
        // Level first, then id text, so next() takes the cheapest-level rung first and ties are
        // stable.
        sorted.sort(Comparator.comparingInt(Building::level).thenComparing(b -> b.id().toString()));
        buildings = List.copyOf(sorted);
        Tradery.LOGGER.debug("Loaded {} village buildings", sorted.size());
    }

    private static final class Loader extends CodecJsonReloadListener<BuildingFile> {
        Loader() {
            super(BuildingFile.CODEC, class_7654.method_45114("tradery/village_buildings"));
        }

        @Override
        protected void method_18788(Map<class_2960, BuildingFile> prepared, class_3300 manager,
                                    class_3695 profiler) {
            VillageBuildings.apply(prepared);
        }
    }
}
