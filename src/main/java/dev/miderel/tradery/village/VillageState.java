/*
 * Holds one village's saved state as mutable fields, grouped on disk into nested records for
 * census, orders, timers, daily flow, growth and council, each with its own Codec. Optional fields
 * with defaults let a save that lacks a block or field still decode. On encode, the top-level
 * CODEC rebuilds the Growth and Council records from the loose fields. On decode, the constructor
 * copies every collection into a mutable one and trims the flow history. Public accessors hand out
 * copies of collections, so callers can read but not change the live state; mutation goes through
 * the package-private fields.
 */
package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_4844;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/** One village's persistent state. Mutable, owned by {@link VillageEconomy}. */
public final class VillageState {

    /** Day records each village's flow history keeps. */
    public static final int HISTORY_DAYS = 7;

    /** The village's census; a negative day means it has not been taken yet. */
    public record Census (
            int population, int employed, Map<String, Integer> professions, String type, long day ) {
        /**
         * A day of -1 makes known() false until a census has been taken.
         */
        public static final Census EMPTY = new Census (0, 0, Map.of(), "", -1L);

        /**
         * Every field is optional, so a partial census block still decodes, with zero counts, no
         * professions and day -1 for whatever is missing.
         */
        static final Codec<Census> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.INT.optionalFieldOf("population", 0).forGetter(Census::population),
                        Codec.INT.optionalFieldOf("employed", 0).forGetter(Census::employed),
                        Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("professions", Map.of())
                                .forGetter(Census::professions),
                        Codec.STRING.optionalFieldOf("type", "").forGetter(Census::type),
                        Codec.LONG.optionalFieldOf("day", -1L).forGetter(Census::day)).apply(instance, Census::new));

        /**
         * Day 0 counts as taken; only a negative day, such as EMPTY's -1, means no census yet.
         */
        public boolean known() {
            return day >= 0;
        }
    }

    /** A collective shopping list: the village wants `count` of an item, paying reward each. */
    public record Order (
            int id, class_2960 item, int count, int delivered, long rewardPerItem,
            long expiresDay, boolean restoration ) {

        /**
         * id, item, count, reward_per_item and expires_day use fieldOf and so are required. An
         * entry missing one of them does not decode. delivered and restoration fall back to 0 and
         * false.
         */
        static final Codec<Order> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.INT.fieldOf("id").forGetter(Order::id),
                        class_2960.field_25139.fieldOf("item").forGetter(Order::item),
                        Codec.INT.fieldOf("count").forGetter(Order::count),
                        Codec.INT.optionalFieldOf("delivered", 0).forGetter(Order::delivered),
                        Codec.LONG.fieldOf("reward_per_item").forGetter(Order::rewardPerItem),
                        Codec.LONG.fieldOf("expires_day").forGetter(Order::expiresDay),
                        Codec.BOOL.optionalFieldOf("restoration", false).forGetter(Order::restoration))
                .apply(instance, Order::new));

        /**
         * Clamped so an over-filled order reads as done rather than negative: count 10 with
         * delivered 12 gives 0.
         */
        public int remaining() {
            return Math.max(0, count - delivered);
        }

        /**
         * Records are immutable, so the caller must put the returned copy back into the village's
         * orders list in place of the old entry.
         */
        public Order withDelivered(int newDelivered) {
            return new Order (id, item, count, newDelivered, rewardPerItem, expiresDay, restoration);
        }
    }

    /** What the village's own day timers remember. */
    public record Events (
            long ordersDay, int nextOrderId, long nextMarketDay, long caravanDay,
            long restorationUntil, boolean raidActive ) {

        /**
         * -1 marks each day timer as unset. Order ids start at 1.
         */
        static final Events EMPTY = new Events (-1L, 1, -1L, -1L, -1L, false);

        /**
         * The field defaults match EMPTY, so a missing events block and one with every field
         * missing decode to the same value.
         */
        static final Codec<Events> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.LONG.optionalFieldOf("orders_day", -1L).forGetter(Events::ordersDay),
                        Codec.INT.optionalFieldOf("next_order_id", 1).forGetter(Events::nextOrderId),
                        Codec.LONG.optionalFieldOf("next_market_day", -1L).forGetter(Events::nextMarketDay),
                        Codec.LONG.optionalFieldOf("caravan_day", -1L).forGetter(Events::caravanDay),
                        Codec.LONG.optionalFieldOf("restoration_until", -1L).forGetter(Events::restorationUntil),
                        Codec.BOOL.optionalFieldOf("raid_active", false).forGetter(Events::raidActive))
                .apply(instance, Events::new));
    }

    /** One day's flow in and out of the village. */
    public record DayFlow (long day, long in, long out) {

        /**
         * Only day is required; a day with no recorded in or out flow decodes to 0 for each.
         */
        static final Codec<DayFlow> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.LONG.fieldOf("day").forGetter(DayFlow::day),
                        Codec.LONG.optionalFieldOf("in", 0L).forGetter(DayFlow::in),
                        Codec.LONG.optionalFieldOf("out", 0L).forGetter(DayFlow::out)).apply(instance, DayFlow::new));

        /**
         * Network form: the three fields as var-longs in the order day, in, out. Both ends use
         * this same codec, so that order must not change.
         */
        public static final StreamCodec<class_2540, DayFlow> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_LONG, DayFlow::day,
                        ByteBufCodecs.VAR_LONG, DayFlow::in,
                        ByteBufCodecs.VAR_LONG, DayFlow::out,
                        DayFlow::new);
    }

    /** The village's growth: its savings and what it has built. */
    record Growth (long savings, List<String> buildings, long buildDay, long festivalDay) {
        /**
         * No savings, no buildings, and -1 for both day stamps.
         */
        static final Growth NONE = new Growth (0L, List.of(), -1L, -1L);

        /**
         * Buildings are saved as a list; the constructor turns it into an insertion-ordered set,
         * so a duplicate id in a save is dropped on load.
         */
        static final Codec<Growth> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.LONG.optionalFieldOf("savings", 0L).forGetter(Growth::savings),
                        Codec.STRING.listOf().optionalFieldOf("buildings", List.of()).forGetter(Growth::buildings),
                        Codec.LONG.optionalFieldOf("build_day", -1L).forGetter(Growth::buildDay),
                        Codec.LONG.optionalFieldOf("festival_day", -1L).forGetter(Growth::festivalDay))
                .apply(instance, Growth::new));
    }

    /** One contributor's ledger entry: their name and the total. */
    public record Contribution (String name, long amount) {

        static final Codec<Contribution> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.STRING.optionalFieldOf("name", "").forGetter(Contribution::name),
                        Codec.LONG.optionalFieldOf("amount", 0L).forGetter(Contribution::amount))
                .apply(instance, Contribution::new));
    }

    /** The council's shape: contribution ledger, patron and specialization. */
    record Council (
            Map<UUID, Contribution> contributions, Optional<UUID> patron, String specialization, long specializationDay ) {

        /**
         * Empty ledger, no patron, no specialization id, and -1 for the specialization day.
         */
        static final Council NONE = new Council (Map.of(), Optional.empty(), "", -1L);

        /**
         * patron uses optionalFieldOf without a default, so it decodes to Optional.empty when
         * absent and is left out of the save when empty.
         */
        static final Codec<Council> CODEC = RecordCodecBuilder.create(instance -> instance
                .group(
                        Codec.unboundedMap(class_4844.field_41525, Contribution.CODEC)
                                .optionalFieldOf("contributions", Map.of())
                                .forGetter(Council::contributions),
                        class_4844.field_25122.optionalFieldOf("patron").forGetter(Council::patron),
                        Codec.STRING.optionalFieldOf("specialization", "")
                                .forGetter(Council::specialization),
                        Codec.LONG.optionalFieldOf("specialization_day", -1L)
                                .forGetter(Council::specializationDay))
                .apply(instance, Council::new));
    }

    /**
     * Only dimension and bell are required; every other field falls back to the defaults of a
     * fresh village. Encoding copies projects and buildings into lists in set order, and wraps the
     * nullable patron in an Optional.
     */
    static final Codec<VillageState> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    class_5321.method_39154(class_7924.field_41223).fieldOf("dimension").forGetter(village -> village.dimension),
                    class_2338.field_25064.fieldOf("bell").forGetter(village -> village.bell),
                    Codec.STRING.optionalFieldOf("name", "").forGetter(village -> village.name),
                    Census.CODEC.optionalFieldOf("census", Census.EMPTY).forGetter(village -> village.census),
                    Codec.DOUBLE.optionalFieldOf("prosperity", 0.0).forGetter(village -> village.prosperity),
                    Codec.LONG.optionalFieldOf("prosperity_day", -1L).forGetter(village -> village.prosperityDay),
                    Codec.LONG.optionalFieldOf("treasury", 0L).forGetter(village -> village.treasury),
                    Codec.LONG.optionalFieldOf("treasury_day", -1L).forGetter(village -> village.treasuryDay),
                    Codec.STRING.listOf().optionalFieldOf("projects", List.of())
                            .forGetter(village -> List.copyOf(village.projects)),
                    Order.CODEC.listOf().optionalFieldOf("orders", List.of())
                            .forGetter(village -> village.orders),
                    Codec.unboundedMap(class_4844.field_41525, Codec.LONG).optionalFieldOf("licences", Map.of())
                            .forGetter(village -> village.licences),
                    Events.CODEC.optionalFieldOf("events", Events.EMPTY).forGetter(village -> village.events),
                    Codec.LONG.optionalFieldOf("seen_day", 0L).forGetter(village -> village.seenDay),
                    DayFlow.CODEC.listOf().optionalFieldOf("history", List.of())
                            .forGetter(village -> village.history),
                    Growth.CODEC.optionalFieldOf("growth", Growth.NONE)
                            .forGetter(village -> new Growth (village.savings, List.copyOf(village.buildings), village.buildDay, village.festivalDay)),
                    Council.CODEC.optionalFieldOf("council", Council.NONE)
                            .forGetter(village -> new Council (Map.copyOf(village.contributions), Optional.ofNullable(village.patron), village.specialization, village.specializationDay)) )
            .apply(instance, VillageState::new));

    final class_5321<class_1937> dimension;
    final class_2338 bell;
    String name;
    Census census;
    double prosperity;
    long prosperityDay;
    long treasury;
    long treasuryDay;
    /**
     * Insertion-ordered set of project id strings, kept in saved order.
     */
    final Set<String> projects;
    final List<Order> orders;
    /**
     * Long value per UUID, restored from the "licences" map.
     */
    final Map<UUID, Long> licences;
    Events events;
    /** Day the village was last seen. */
    long seenDay;
    /** Rolling window of flow records, newest last. */
    final List<DayFlow> history;
    /**
     * Never negative after construction; see the clamp in the constructor.
     */
    long savings;
    final Set<String> buildings;
    long buildDay;
    long festivalDay;
    final Map<UUID, Contribution> contributions;
    /**
     * Null means no patron; patron() exposes it as an Optional and the codec as an optional field.
     */
    @Nullable UUID patron;
    String specialization;
    long specializationDay;

    /**
     * Each collection from the codec or from create is copied into a mutable one, so later code
     * can add and remove entries in place.
     */
    VillageState( class_5321<class_1937> dimension, class_2338 bell, String name, Census census,
            double prosperity, long prosperityDay, long treasury, long treasuryDay,
            List<String> projects, List<Order> orders, Map<UUID, Long> licences,
            Events events, long seenDay, List<DayFlow> history, Growth growth, Council council ) {
        this.dimension = dimension;
        // Takes a fixed copy of the position, so a mutable position passed in cannot move the
        // bell, and with it key(), later.
        this.bell = bell.method_10062();
        this.name = name;
        this.census = census;
        this.prosperity = prosperity;
        this.prosperityDay = prosperityDay;
        this.treasury = treasury;
        this.treasuryDay = treasuryDay;
        // Insertion order is kept, and a duplicate id in the save collapses to one entry.
        this.projects = new LinkedHashSet<>(projects);
        this.orders = new ArrayList<>(orders);
        this.licences = new HashMap<>(licences);
        this.events = events;
        this.seenDay = seenDay;
        // Keeps only the newest HISTORY_DAYS records. With 10 saved, subList(3, 10) keeps the last
        // 7. The view is copied into a new ArrayList, so the trimmed list does not depend on the
        // source list.
        this.history = new ArrayList<>(history.size() > HISTORY_DAYS
                ? history.subList(history.size() - HISTORY_DAYS, history.size())
                : history);
        // A negative saved balance is clamped to 0 on load.
        this.savings = Math.max(0L, growth.savings());
        this.buildings = new LinkedHashSet<>(growth.buildings());
        this.buildDay = growth.buildDay();
        this.festivalDay = growth.festivalDay();
        this.contributions = new HashMap<>(council.contributions());
        this.patron = council.patron().orElse(null);
        this.specialization = council.specialization();
        this.specializationDay = council.specializationDay();
    }

    /**
     * A brand-new village has its prosperity day, treasury day and seen day stamped with today.
     * Everything else is empty or unset.
     */
    static VillageState create( class_5321<class_1937> dimension, class_2338 bell, long today) {
        return new VillageState ( dimension, bell, "", Census.EMPTY, 0.0D, today, 0L, today,
                List.of(), List.of(), Map.of(), Events.EMPTY, today, List.of(), Growth.NONE, Council.NONE);
    }

    public class_5321<class_1937> dimension() {
        return dimension;
    }

    public class_2338 bell() {
        return bell;
    }

    /**
     * Recomputed on every call from the two final fields, so the key stays stable for the life of
     * this state.
     */
    public String key() {
        return Villages.key(dimension, bell);
    }

    public String name() {
        return name;
    }

    public Census census() {
        return census;
    }

    public double prosperity() {
        return prosperity;
    }

    public long treasury() {
        return treasury;
    }

    /**
     * Set.copyOf returns an unmodifiable set with no defined iteration order, so callers lose the
     * insertion order kept internally.
     */
    public Set<String> projects() {
        return Set.copyOf(projects);
    }

    public List<Order> orders() {
        return List.copyOf(orders);
    }

    public Map<UUID, Long> licences() {
        return Map.copyOf(licences);
    }

    public Events events() {
        return events;
    }

    /** The village's short flow history, oldest first. */
    public List<DayFlow> history() {
        // The field is kept newest last, so a list copy preserves oldest-first order.
        return List.copyOf(history);
    }

    public long savings() {
        return savings;
    }

    public Set<String> buildings() {
        // Like projects(), the copy does not keep insertion order.
        return Set.copyOf(buildings);
    }

    public long festivalDay() {
        return festivalDay;
    }

    public Map<UUID, Contribution> contributions() {
        return Map.copyOf(contributions);
    }

    public Optional<UUID> patron() {
        return Optional.ofNullable(patron);
    }

    /** This village's specialization, if it has chosen one. */
    public Optional<VillageSpecialization> specialization() {
        // Only the string id is stored; it is resolved through VillageSpecialization.byId on every
        // call.
        return VillageSpecialization.byId(specialization);
    }

    public long specializationDay() {
        return specializationDay;
    }
}
