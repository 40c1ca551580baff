/*
 * Keeps, for each owner UUID, pending counts of sales, villager sales, earnings, supply fills and
 * supply spending, plus a bounded queue of message lines. It is stored as named server data
 * through CodecSavedData. add and addSupply build up a Pending created on first use, trim its
 * queue and call method_80. take removes the whole Pending at once, so each batch is handed out
 * only once. Counts stop at their type's maximum instead of wrapping.
 */
package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.config.ConfigCodecs;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.util.CodecSavedData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_4844;
import net.minecraft.server.MinecraftServer;

/**
 * Saved per-owner queue of pending sale and supply notifications.
 * <p>
 * Each owner's queue keeps at most {@link #MAX_LINES} lines; the oldest are dropped first.
 */
public final class NotificationsData extends class_18 {
    public static final int MAX_LINES = 100;

    public record Line(TraderyPayloads.NotificationKind kind, String key, List<String> args) {
        static final Codec<Line> CODEC = RecordCodecBuilder.create(i -> i.group(
                ConfigCodecs.enumCodec(TraderyPayloads.NotificationKind.class).fieldOf("kind").forGetter(Line::kind),
                Codec.STRING.fieldOf("key").forGetter(Line::key),
                Codec.STRING.listOf().fieldOf("args").forGetter(Line::args)
        ).apply(i, Line::new));
    }

    public static final class Pending {
        /**
         * Every field is optional with a zero or empty default, so an entry missing any field
         * still loads. lines is copied into an ArrayList for encoding because the stored field is
         * a Deque.
         */
        static final Codec<Pending> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("sales", 0).forGetter(p -> p.sales),
                Codec.INT.optionalFieldOf("villager_sales", 0).forGetter(p -> p.villagerSales),
                Codec.LONG.optionalFieldOf("earned", 0L).forGetter(p -> p.earned),
                Line.CODEC.listOf().optionalFieldOf("lines", List.<Line>of())
                        .forGetter(p -> new ArrayList<>(p.lines)),
                Codec.INT.optionalFieldOf("supplies", 0).forGetter(p -> p.supplies),
                Codec.LONG.optionalFieldOf("supply_spent", 0L).forGetter(p -> p.supplySpent)
        ).apply(i, (sales, villagerSales, earned, lines, supplies, supplySpent)
                -> new Pending(sales, villagerSales, earned, lines, supplies, supplySpent)));

        int sales;
        int villagerSales;
        long earned;
        /**
         * The oldest line is at the head and the newest at the tail. The reference is final, so
         * only the contents change.
         */
        final Deque<Line> lines;
        int supplies;
        long supplySpent;

        Pending() {
            this(0, 0, 0L, List.of(), 0, 0L);
        }

        private Pending(int sales, int villagerSales, long earned, List<Line> lines,
                        int supplies, long supplySpent) {
            this.sales = sales;
            this.villagerSales = villagerSales;
            this.earned = earned;
            // Copying into a fresh ArrayDeque gives a mutable queue even from the List.of() the
            // no-argument constructor passes.
            this.lines = new ArrayDeque<>(lines);
            this.supplies = supplies;
            this.supplySpent = supplySpent;
        }

        public int sales() {
            return sales;
        }

        public int villagerSales() {
            return villagerSales;
        }

        public long earned() {
            return earned;
        }

        public int supplies() {
            return supplies;
        }

        public long supplySpent() {
            return supplySpent;
        }

        public List<Line> lines() {
            // Returns an unmodifiable copy; lines queued after this call don't appear in it.
            return List.copyOf(lines);
        }
    }

    /**
     * Stores the map under "pending", with UUID keys encoded by class_4844.field_41525. A missing
     * key loads as an empty map, which the private constructor copies into the mutable HashMap.
     */
    static final Codec<NotificationsData> CODEC = Codec.unboundedMap(class_4844.field_41525, Pending.CODEC)
            .optionalFieldOf("pending", java.util.Map.<UUID, Pending>of())
            .xmap(NotificationsData::new, d -> d.pending)
            .codec();

    public static final String NAME = "tradery_notifications";

    public static final CodecSavedData.Factory<NotificationsData> FACTORY =
            CodecSavedData.factory(NAME, NotificationsData.CODEC, NotificationsData::new);

    private final Map<UUID, Pending> pending = new HashMap<>();

    public NotificationsData() {
    }

    private NotificationsData(Map<UUID, Pending> loaded) {
        pending.putAll(loaded);
    }

    public static NotificationsData get(MinecraftServer server) {
        return CodecSavedData.get(server, FACTORY, NAME);
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        return CodecSavedData.save(CODEC, this, tag);
    }

    /**
     * Queues one line for {@code owner}. When {@code sale} is true the line also counts as a
     * sale and {@code earned} (negative amounts count as zero) is added to the tally.
     */
    public void add(UUID owner, Line line, boolean sale, long earned) {
        add(owner, line, sale, earned, false);
    }

    /** As above; {@code villager} marks a sale that is also tallied as a villager sale. */
    public void add(UUID owner, Line line, boolean sale, long earned, boolean villager) {
        // Entries exist from their first add until take. villager counts only when sale is true,
        // and a call with sale false just queues the line. With MAX_LINES 100, the 101st line
        // pushes out the oldest.
        Pending p = pending.computeIfAbsent(owner, ignored -> new Pending());
        if (sale) {
            p.sales = saturatedIncrement(p.sales);
            if (villager) p.villagerSales = saturatedIncrement(p.villagerSales);
            // Negative earned is clamped to 0, so the tally never drops. For example, earned -5
            // adds nothing, but the sale still counts.
            p.earned = saturatedAdd(p.earned, Math.max(0, earned));
        }
        p.lines.addLast(line);
        while (p.lines.size() > MAX_LINES) {
            p.lines.pollFirst();
        }
        method_80();
    }

    /**
     * Queues a supply fill: a line plus the amount spent, tallied separately from sales.
     */
    public void addSupply(UUID owner, Line line, long spent) {
        Pending p = pending.computeIfAbsent(owner, ignored -> new Pending());
        // Supply fills never touch the sale counts, and a negative spent is clamped to 0 like
        // earned.
        p.supplies = saturatedIncrement(p.supplies);
        p.supplySpent = saturatedAdd(p.supplySpent, Math.max(0, spent));
        p.lines.addLast(line);
        while (p.lines.size() > MAX_LINES) {
            p.lines.pollFirst();
        }
        method_80();
    }

    private static int saturatedIncrement(int value) {
        // Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
        return value == Integer.MAX_VALUE ? value : value + 1;
    }

    /** Adds a non-negative amount, stopping at {@link Long#MAX_VALUE} instead of overflowing. */
    private static long saturatedAdd(long a, long b) {
        long sum = a + b;
        // An overflowing sum wraps below a; for example, Long.MAX_VALUE + 1 becomes negative, so
        // the result is pinned at Long.MAX_VALUE. This only holds for a non-negative b.
        return sum < a ? Long.MAX_VALUE : sum;
    }

    /** Removes and returns everything pending for {@code owner}, if any. */
    public Optional<Pending> take(UUID owner) {
        // A second take for the same owner returns empty until more is added. method_80 runs only
        // when an entry was actually removed.
        Pending p = pending.remove(owner);
        if (p != null) method_80();
        return Optional.ofNullable(p);
    }
}
