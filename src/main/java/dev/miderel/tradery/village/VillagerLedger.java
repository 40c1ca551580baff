package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.util.CodecSavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_4844;
import net.minecraft.server.MinecraftServer;

/**
 * <b>Settlement accounting</b>
 * <p>
 * Two stores, one save:
 * <ul>
 *   <li><b>Wallets</b>, keyed by the holder's UUID: a day-keyed balance that accrues a wage per Minecraft day up
 *       to a cap, plus a cooldown and a per-product stock.</li>
 *   <li><b>Villages</b>, keyed by village key: demand per product, recovering day by day toward 1.0, and the
 *       day's spending.</li>
 * </ul>
 */
public final class VillagerLedger extends class_18 {
    /** Wallets and villages unseen this many days are pruned. */
    static final long FORGET_AFTER_DAYS = 30L;
    /** A stock day meaning the holder has never produced. */
    static final long NEVER = -1L;

    /** A holder's balance as of a Minecraft day, its cooldown, and its stock keyed by product key. */
    static final class Wallet {
        static final Codec<Wallet> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.optionalFieldOf("balance", 0L).forGetter(w -> w.balance),
                Codec.LONG.optionalFieldOf("day", 0L).forGetter(w -> w.day),
                Codec.LONG.optionalFieldOf("seen_day", 0L).forGetter(w -> w.seenDay),
                Codec.LONG.optionalFieldOf("cooldown_until", 0L).forGetter(w -> w.cooldownUntil),
                // An absent stock decodes as empty, with a stock day of NEVER.
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("stock", Map.of()).forGetter(w -> w.stock),
                Codec.LONG.optionalFieldOf("stock_day", NEVER).forGetter(w -> w.stockDay))
                .apply(i, Wallet::new));

        long balance;
        long day;
        long seenDay;
        long cooldownUntil;
        final Map<String, Integer> stock;
        long stockDay;

        Wallet(long balance, long day, long seenDay, long cooldownUntil) {
            this(balance, day, seenDay, cooldownUntil, Map.of(), NEVER);
        }

        Wallet(long balance, long day, long seenDay, long cooldownUntil, Map<String, Integer> stock, long stockDay) {
            this.balance = balance;
            this.day = day;
            this.seenDay = seenDay;
            this.cooldownUntil = cooldownUntil;
            // A mutable copy: production and sales update it in place.
            this.stock = new HashMap<>(stock);
            this.stockDay = stockDay;
        }
    }

    /** One village economy's state: {@link #demand} per product key, where 1.0 is full demand. */
    static final class Village {
        static final Codec<Village> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.unboundedMap(Codec.STRING, Codec.DOUBLE).optionalFieldOf("demand", Map.of()).forGetter(v -> v.demand),
                Codec.LONG.optionalFieldOf("demand_day", 0L).forGetter(v -> v.demandDay),
                Codec.LONG.optionalFieldOf("spent", 0L).forGetter(v -> v.spent),
                Codec.LONG.optionalFieldOf("spent_day", 0L).forGetter(v -> v.spentDay),
                Codec.LONG.optionalFieldOf("seen_day", 0L).forGetter(v -> v.seenDay))
                .apply(i, Village::new));

        // Mutable: demand is lowered and recovered in place.
        final Map<String, Double> demand;
        long demandDay; // the day demand was last brought up to date
        long spent;     // the spending on spentDay
        long spentDay;
        long seenDay;

        Village(Map<String, Double> demand, long demandDay, long spent, long spentDay, long seenDay) {
            this.demand = new HashMap<>(demand);
            this.demandDay = demandDay;
            this.spent = spent;
            this.spentDay = spentDay;
            this.seenDay = seenDay;
        }
    }

    static final Codec<VillagerLedger> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(class_4844.field_41525, Wallet.CODEC).optionalFieldOf("wallets", Map.of()).forGetter(l -> l.wallets),
            Codec.unboundedMap(Codec.STRING, Village.CODEC).optionalFieldOf("villages", Map.of()).forGetter(l -> l.villages))
            .apply(i, VillagerLedger::new));

    static final String NAME = "tradery_villagers";

    public static final CodecSavedData.Factory<VillagerLedger> FACTORY =
            CodecSavedData.factory(NAME, CODEC, VillagerLedger::new);

    private final Map<UUID, Wallet> wallets = new HashMap<>();
    private final Map<String, Village> villages = new HashMap<>();

    public VillagerLedger() {
    }

    private VillagerLedger(Map<UUID, Wallet> wallets, Map<String, Village> villages) {
        this.wallets.putAll(wallets);
        this.villages.putAll(villages);
    }

    /** The server's ledger, created on first use. */
    public static VillagerLedger get(MinecraftServer server) {
        return CodecSavedData.get(server, FACTORY, NAME);
    }

    /**
     * Bring {@code holder}'s wallet up to {@code today}, paying {@code perDay} per elapsed day up to {@code cap}
     * (a new wallet starts with one day's pay, capped), and return the balance. Only whole days pay.
     */
    public long wallet(UUID holder, long today, long perDay, long cap) {
        var w = wallets.get(holder);
        if (w == null) {
            // A new wallet pays for today at once but never more than the cap; for example, perDay
            // 50 with cap 30 starts at 30.
            w = new Wallet(Math.min(perDay, cap), today, today, 0L);
            wallets.put(holder, w);
            method_80();
            return w.balance;
        }
        if (today > w.day) {
            // Saturating, so a long catch-up can't wrap negative.
            var earned = saturatedMultiply(perDay, today - w.day);
            // A balance already at or above the cap, for example after setWallet or receive, is
            // kept and not lowered to the cap.
            if (w.balance < cap)
                w.balance = Math.min(cap, saturatedAdd(w.balance, earned));
            w.day = today;
            method_80();
        } else if (today < w.day) {
            // The day went backwards: re-anchor, so wages don't stall until time catches back up.
            w.day = today;
            method_80();
        }
        touch(w, today);
        return w.balance;
    }

    /**
     * Set {@code holder}'s balance outright, never below zero.
     */
    public void setWallet(UUID holder, long coins, long today) {
        var w = wallets.computeIfAbsent(holder, $ -> new Wallet(0L, today, today, 0L));
        w.balance = Math.max(0L, coins);
        w.day = today;
        w.seenDay = today;
        method_80();
    }

    /** Pay {@code cost} out of an already-{@linkplain #wallet settled} balance, never below zero. */
    void pay(UUID holder, long cost) {
        var w = wallets.get(holder);
        if (w != null) {
            // Cost is not checked against the balance: overspending floors at zero.
            w.balance = Math.max(0L, w.balance - cost);
            method_80();
        }
    }

    /** Credit {@code earnings} to {@code holder}'s balance. Saturating. */
    void receive(UUID holder, long earnings, long today) {
        var w = wallets.computeIfAbsent(holder, $ -> new Wallet(0L, today, today, 0L));
        // Earnings ignore the cap, so receive can push a balance above it.
        w.balance = saturatedAdd(w.balance, earnings);
        touch(w, today);
        method_80();
    }

    /**
     * Is {@code holder} on cooldown at {@code gameTime}? Strict: a cooldown expires the instant its time comes,
     * and a wallet the ledger has never seen wears none.
     */
    public boolean onCooldown(UUID holder, long gameTime) {
        var w = wallets.get(holder);
        // A cooldown equal to gameTime has already expired.
        return w != null && gameTime < w.cooldownUntil;
    }

    /**
     * Put {@code holder} on cooldown until {@code until}, creating the wallet if need be and keeping every
     * balance as it stands.
     */
    public void setCooldown(UUID holder, long until, long today) {
        var w = wallets.computeIfAbsent(holder, $ -> new Wallet(0L, today, today, 0L));
        w.cooldownUntil = until;
        touch(w, today);
        method_80();
    }

    /** Drop {@code holder}'s wallet. */
    public void forget(UUID holder) {
        if (wallets.remove(holder) != null)
            method_80();
    }

    /** Does {@code holder} carry a wallet at all. */
    public boolean knows(UUID holder) {
        return wallets.containsKey(holder);
    }

    /** Mark {@code w} alive at {@code today}, for {@link #prune}. */
    private static void touch(Wallet w, long today) {
        w.seenDay = today;
    }

    /**
     * Bring {@code holder}'s stock up to {@code today} at the daily {@code production}, capped at
     * {@code stockDays} days of it. Products no longer in {@code production} are dropped; a first feed
     * starts with one day's production.
     */
    public void produce(UUID holder, long today, Map<String, Integer> production, int stockDays) {
        var w = wallets.computeIfAbsent(holder, $ -> new Wallet(0L, today, today, 0L));
        // Drop products no longer produced
        boolean mark = w.stock.keySet().removeIf(p -> !production.containsKey(p));

        if (w.stockDay == NEVER) {
            // First feed: one day's production.
            for (var e : production.entrySet())
                w.stock.put(e.getKey(), Math.max(0, e.getValue()));
            w.stockDay = today;
            mark = true;
        } else if (today > w.stockDay) {
            // Catch up at most stockDays days
            long owed = Math.min(today - w.stockDay, stockDays);
            for (var e : production.entrySet()) {
                long daily = Math.max(0, e.getValue());
                // daily and stockDays come from ints, so their product fits in a long without
                // overflow.
                long cap = daily * stockDays;
                long have = w.stock.getOrDefault(e.getKey(), 0);
                if (have < cap) // stock already at or above the cap is left as it is
                    w.stock.put(e.getKey(), (int) Math.min(cap, have + daily * owed));
            }
            w.stockDay = today;
            mark = true;
        } else if (today < w.stockDay) {
            // The day went backwards, like wallet()'s: re-anchor so production doesn't stall
            w.stockDay = today;
            mark = true;
        }
        touch(w, today);
        if (mark)
            method_80();
    }

    /** Holdings of {@code product} {@code holder} has to sell — 0 of an unknown one or a wallet-less holder. */
    public int stock(UUID holder, String product) {
        var w = wallets.get(holder);
        return w == null ? 0 : w.stock.getOrDefault(product, 0);
    }

    /** Take {@code amount} of {@code product} from {@code holder}'s stock, never below zero. */
    void takeStock(UUID holder, String product, int amount) {
        var w = wallets.get(holder);
        if (w != null && amount > 0) {
            // A product absent from stock stays absent; it is never created at zero.
            w.stock.computeIfPresent(product, ($, have) -> Math.max(0, have - amount));
            method_80();
        }
    }

    /**
     * Set {@code holder}'s {@code product} stock outright, never below zero, and restart its stock clock at
     * {@code today}. {@code today} also touches the wallet's seen-day, shielding it from the next
     * {@linkplain #prune prune}.
     */
    public void setStock(UUID holder, String product, int amount, long today) {
        var w = wallets.computeIfAbsent(holder, $ -> new Wallet(0L, today, today, 0L));
        w.stock.put(product, Math.max(0, amount));
        w.stockDay = today;
        touch(w, today);
        method_80();
    }

    /** {@code villageKey}'s economy, created now if need be and marked seen {@code today}. */
    private Village village(String villageKey, long today) {
        var v = villages.computeIfAbsent(villageKey,
                $ -> new Village(Map.of(), today, 0L, today, today));
        v.seenDay = today;
        return v;
    }

    /**
     * {@code villageKey}'s demand for {@code product} as of {@code today}, recovered toward 1.0 by
     * {@code recoveryPerDay} per day. 1.0 for an unknown village or an untouched product.
     */
    public double demand(String villageKey, String product, long today, double recoveryPerDay) {
        // Read-only lookup: asking about an unknown village does not create it or mark it seen.
        var v = villages.get(villageKey);
        if (v == null)
            return 1.0;
        recover(v, today, recoveryPerDay);
        return v.demand.getOrDefault(product, 1.0);
    }

    /** Lower {@code product}'s demand by {@code lots} lots' worth, after recovering it up to {@code today}. */
    void lowerDemand(String villageKey, String product, int lots, long today, double dropPerLot, double recoveryPerDay) {
        var v = village(villageKey, today);
        recover(v, today, recoveryPerDay);
        // Recovery runs first, so the drop applies to today's demand. Example: 0.8 less 3 lots at
        // 0.1 gives 0.5; the result floors at 0.
        double next = Math.max(0.0, v.demand.getOrDefault(product, 1.0) - lots * dropPerLot);
        v.demand.put(product, next);
        method_80();
    }

    /** Hard-set {@code product}'s demand, clamped to {@code [0, 1]}. */
    public void setDemand(String villageKey, String product, double value, long today) {
        var v = village(villageKey, today);
        v.demandDay = today; // restart the recovery clock
        v.demand.put(product, Math.max(0.0, Math.min(1.0, value)));
        method_80();
    }

    /** Recover {@code v}'s demand toward 1.0 up to {@code today}; entries that reach 1.0 are dropped. */
    private void recover(Village v, long today, double recoveryPerDay) {
        if (today == v.demandDay)
            return;
        if (today > v.demandDay) {
            double regrow = recoveryPerDay * (today - v.demandDay);
            for (var it = v.demand.entrySet().iterator(); it.hasNext();) {
                var e = it.next();
                double d = e.getValue() + regrow;
                // Dropping entries at full demand keeps the map small; a missing product reads as
                // 1.0.
                if (d >= 1.0)
                    it.remove();
                else
                    e.setValue(d);
            }
        }
        // Advance the recovery clock either way: a rewind re-anchors it, like {@link #wallet}.
        v.demandDay = today;
        // Even a plain read through demand() marks the ledger dirty whenever the day has changed.
        method_80();
    }

    /** {@code villageKey}'s spending so far {@code today}, else zero. */
    public long spentToday(String villageKey, long today) {
        var v = villages.get(villageKey);
        // A stored total from an earlier day counts as nothing spent today.
        return v != null && v.spentDay == today ? v.spent : 0L;
    }

    /** Add to {@code villageKey}'s spending for {@code today} — day-keyed and saturating like the wallets. */
    void addSpent(String villageKey, long amount, long today) {
        var v = village(villageKey, today);
        if (v.spentDay != today) {
            v.spentDay = today;
            v.spent = 0L;
        }
        v.spent = saturatedAdd(v.spent, amount);
        method_80();
    }

    /** Drop every wallet and village unseen for more than {@link #FORGET_AFTER_DAYS} days, as of {@code today}. */
    void prune(long today) {
        long cutoff = today - FORGET_AFTER_DAYS;
        // Example: today 100 gives cutoff 70, so anything last seen on day 69 or earlier is
        // dropped; day 70 stays.
        boolean dirty = wallets.values().removeIf(w -> w.seenDay < cutoff);
        dirty |= villages.values().removeIf(v -> v.seenDay < cutoff);
        if (dirty)
            method_80();
    }

    int walletCount() {
        return wallets.size();
    }

    /** {@code a + b} without wrap-around: clamps to {@link Long#MAX_VALUE} instead of going negative. */
    private static long saturatedAdd(long a, long b) {
        long s = a + b;
        // Overflow occurs exactly when a and b share a sign that the sum lacks. The
        // negative-overflow case also returns MAX_VALUE, so callers pass non-negative amounts.
        return ((a ^ s) & (b ^ s)) < 0 ? Long.MAX_VALUE : s;
    }

    /** {@code a * b} without wrap-around: clamps to {@link Long#MAX_VALUE} instead of overflowing. */
    private static long saturatedMultiply(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        return CodecSavedData.save(CODEC, this, tag);
    }
}
