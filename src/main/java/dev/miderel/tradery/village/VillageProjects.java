package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.config.ConfigCodecs;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.CodecJsonReloadListener;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_7654;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * What a village can build, as data loaded from {@code tradery/village_projects}.
 *
 * <p>Each project has a cost, a required level, an icon, the effects it adds to the village,
 * an optional action in the world and an optional specialization it depends on.</p>
 */
public final class VillageProjects {

    static final class_2960 LISTENER = Tradery.id("village_projects");

    /** What building a project does in the world. */
    public enum Action {
        /** Nothing built; the project is effects alone. */
        NONE,
        /** A market stall. */
        MARKET_STALL,
        /** An iron golem for the square. */
        IRON_GOLEM,
        /** A pack structure, by name. */
        STRUCTURE,
        /** Street lamps. */
        STREET_LAMPS,
        /** Paved streets. */
        PAVE_STREETS;

        static final Codec<Action> CODEC = ConfigCodecs.enumCodec(Action.class);
    }

    /**
     * Every number a project can change.
     *
     * @param visitChance     added to the base visit odds
     * @param wageMultiplier  multiplies wages
     * @param treasuryCap     added to the treasury cap
     * @param walletDays      wallet size, in days of wages
     * @param raidLoss        part of a raid's losses that still reach the village
     * @param caravanDaysLess days off the caravan cycle
     * @param marketDayEarlier days off the market cycle
     * @param supplies        supplies added
     * @param rentMultiplier  multiplies rent
     */
    public record Effects(double visitChance, double wageMultiplier, double treasuryCap,
                          int walletDays, double raidLoss, int caravanDaysLess,
                          int marketDayEarlier, double supplies, double rentMultiplier) {

        /** Changes nothing; also the total for a village without projects. */
        public static final Effects NONE = new Effects(0, 1, 0, 0, 1, 0, 0, 0, 1);

        /**
         * Every field is optional, and the defaults equal Effects.NONE, so a file may list only
         * the effects it changes.
         */
        static final Codec<Effects> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.doubleRange(0, 10).optionalFieldOf("visit_chance", 0.0).forGetter(Effects::visitChance),
                Codec.doubleRange(0, 10).optionalFieldOf("wage_multiplier", 1.0).forGetter(Effects::wageMultiplier),
                Codec.doubleRange(0, 10).optionalFieldOf("treasury_cap", 0.0).forGetter(Effects::treasuryCap),
                Codec.intRange(0, 30).optionalFieldOf("wallet_days", 0).forGetter(Effects::walletDays),
                Codec.doubleRange(0, 1).optionalFieldOf("raid_loss", 1.0).forGetter(Effects::raidLoss),
                Codec.intRange(0, 30).optionalFieldOf("caravan_days_less", 0).forGetter(Effects::caravanDaysLess),
                Codec.intRange(0, 30).optionalFieldOf("market_day_earlier", 0).forGetter(Effects::marketDayEarlier),
                Codec.doubleRange(0, 10).optionalFieldOf("supplies", 0.0).forGetter(Effects::supplies),
                Codec.doubleRange(0, 10).optionalFieldOf("rent_multiplier", 1.0).forGetter(Effects::rentMultiplier)
        ).apply(i, Effects::new));

        /** Combines two sets of effects: additive values add, multipliers multiply. */
        Effects plus(Effects other) {
            // NONE is the identity here: adding 0 or multiplying by 1 leaves the other side
            // unchanged. Two projects with raid loss 0.5 each give 0.25.
            return new Effects(visitChance + other.visitChance,
                    wageMultiplier * other.wageMultiplier,
                    treasuryCap + other.treasuryCap,
                    walletDays + other.walletDays,
                    raidLoss * other.raidLoss,
                    caravanDaysLess + other.caravanDaysLess,
                    marketDayEarlier + other.marketDayEarlier,
                    supplies + other.supplies,
                    rentMultiplier * other.rentMultiplier);
        }
    }

    /** One project, already checked: its icon is a real item and its action a real enum. */
    public record Project(class_2960 id, BigDecimal cost, int level, class_1792 icon,
                          Effects effects, Action action, String structure,
                          @Nullable VillageSpecialization specialization) {

        /** The specialization this project's effects depend on, or null for none. */
        public @Nullable VillageSpecialization specialization() {
            return specialization;
        }
    }

    /**
     * The raw shape of one project file, before its icon and specialization are resolved.
     */
    record ProjectFile(BigDecimal cost, int level, class_2960 icon, Effects effects,
                       Action action, String structure, String specialization) {
        static final Codec<ProjectFile> CODEC = RecordCodecBuilder.create(i -> i.group(
                ConfigCodecs.NON_NEGATIVE.fieldOf("cost").forGetter(ProjectFile::cost),
                Codec.intRange(1, 16).optionalFieldOf("level", 1).forGetter(ProjectFile::level),
                class_2960.field_25139
                        .optionalFieldOf("icon",
                                class_7923.field_41178.method_10221(class_1802.field_8687))
                        .forGetter(ProjectFile::icon),
                Effects.CODEC.optionalFieldOf("effects", Effects.NONE)
                        .forGetter(ProjectFile::effects),
                Action.CODEC.optionalFieldOf("action", Action.NONE)
                        .forGetter(ProjectFile::action),
                Codec.STRING.optionalFieldOf("structure", "")
                        .forGetter(ProjectFile::structure),
                Codec.STRING.optionalFieldOf("specialization", "")
                        .forGetter(ProjectFile::specialization)
        ).apply(i, ProjectFile::new));
    }

    /**
     * Replaced whole on reload and never changed in place, so readers on other threads see either
     * the old table or the new one.
     */
    private static volatile Map<class_2960, Project> projects = Map.of();

    private VillageProjects() {}

    public static void registerReloadListeners() {
        Platform.get().registerServerReloadListener(LISTENER, new Loader());
    }

    public static List<Project> all() {
        // A copy, so callers cannot hold on to or change the live table.
        return List.copyOf(projects.values());
    }

    public static Optional<Project> get(class_2960 id) {
        return Optional.ofNullable(projects.get(id));
    }

    /**
     * Sums the effects of every project the village has built. Computed afresh on each call,
     * so editing a project changes every village that has it.
     */
    public static Effects effects(VillageState village) {
        // Starting from NONE means a village with no known projects gets effects that change
        // nothing.
        Effects total = Effects.NONE;
        // Looked up lazily, at most once per call.
        VillageSpecialization active = null;
        boolean activeKnown = false;
        for (String id : village.projects) {
            class_2960 parsed = class_2960.method_12829(id);
            // Ids that do not parse, or that name a project no longer loaded, are skipped quietly,
            // so removing a project file does not break villages that built it.
            Project project = parsed == null ? null : projects.get(parsed);
            // Projects tied to a specialization count only while it is the village's active one.
            if (project != null && project.specialization() != null) {
                if (!activeKnown) {
                    active = VillageCouncil.active(village).orElse(null);
                    activeKnown = true;
                }
                // Compared by identity, which is safe for enum constants; with no active
                // specialization, every tied project is left out.
                if (project.specialization() != active) continue;
            }
            if (project != null) total = total.plus(project.effects());
        }
        return total;
    }

    // ---------------------------------------------------------------------
    // Reloading
    // ---------------------------------------------------------------------

    /**
     * Builds the project table from parsed files, in id order.
     */
    static void apply(Map<class_2960, ProjectFile> files) {
        Map<class_2960, Project> loaded = new LinkedHashMap<>();
        // Sorted by id so the table's order, and so the order of all(), stays the same across
        // reloads whatever order the files came in.
        for (Map.Entry<class_2960, ProjectFile> entry : new TreeMap<>(files).entrySet()) {
            ProjectFile file = entry.getValue();
            class_1792 icon = class_7923.field_41178.method_17966(file.icon())
                    .orElse(class_1802.field_8687);
            Action action = file.action();
            // A structure action without a name would build nothing: treat it as
            // effects-only, loudly.
            if (action == Action.STRUCTURE && file.structure().isEmpty()) {
                Tradery.LOGGER.warn(
                        "Village project {} has action \"structure\" but no \"structure\" name; it builds nothing",
                        entry.getKey());
                action = Action.NONE;
            }
            // An unknown specialization name skips the project with a warning.
            VillageSpecialization specialization = null;
            if (!file.specialization().isEmpty()) {
                specialization = VillageSpecialization.byId(file.specialization())
                        .orElse(null);
                if (specialization == null) {
                    Tradery.LOGGER.warn(
                            "Village project {} needs an unknown specialization \"{}\" (farming, crafts, trade); skipped",
                            entry.getKey(), file.specialization());
                    continue;
                }
            }
            loaded.put(entry.getKey(), new Project(entry.getKey(), file.cost(), file.level(),
                    icon, file.effects(), action, file.structure(), specialization));
        }
        // Published only once fully built, so no reader sees a half-loaded table.
        projects = Collections.unmodifiableMap(loaded);
        Tradery.LOGGER.debug("Loaded {} village projects", loaded.size());
    }

    private static final class Loader
            extends CodecJsonReloadListener<ProjectFile> {
        Loader() {
            super(ProjectFile.CODEC, class_7654.method_45114("tradery/village_projects"));
        }

        @Override
        protected void method_18788(Map<class_2960, ProjectFile> files,
                                           class_3300 manager, class_3695 profiler) {
            VillageProjects.apply(files);
        }
    }
}
