package dev.miderel.tradery.village;

import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.util.Money;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_4140;
import net.minecraft.class_4153;
import net.minecraft.class_4208;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_7477;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The village registry: a village is its bell block, so villagers sharing a bell share one account. Resolves
 * villagers to villages and keeps each village's prosperity (and its levels) and treasury. Prosperity rises with
 * purchases and window trades, falls on villager deaths, and decays slowly over days. The treasury accrues a daily
 * allowance and collects a tax on window trades.
 *
 * The census (population, professions, majority type) runs on a slow level tick, as does stale-state pruning.
 */
public final class Villages {
    private Villages() {
    }

    private static final class_5575<class_1297, class_1646> VILLAGERS =
            class_5575.method_31795(class_1646.class);

    /** Prosperity lost fraction when a villager dies without a player killer. */
    static final double DEATH_LOSS = 0.01;
    /** Prosperity lost fraction when a player kills a villager. */
    static final double MURDER_LOSS = 0.03;
    /** Prosperity gained per whole currency unit when a villager buys from a player's stall. */
    static final double POINTS_PURCHASE = 1.0;
    /** Prosperity gained per whole currency unit paid and received in a window trade. */
    static final double POINTS_WINDOW_TRADE = 0.5;

    static VillagesConfig config() {
        return TraderyConfig.server().villages();
    }

    /** The registry key of a village: its dimension and bell position. */
    public static String key(class_5321<class_1937> dimension, class_2338 bell) {
        // The key combines the dimension id with the bell's x,y,z coordinates, so two bells share
        // an account only if they share a position and dimension.
        return "bell:" + dimension.method_29177() + ":" + bell.method_10263() + "," + bell.method_10264()
                + "," + bell.method_10260();
    }

    /** The bell a villager belongs to, if any. */
    public static Optional<class_4208> bellOf(class_1646 villager) {
        return villager.method_18868().method_18904(class_4140.field_18440);
    }

    /** The village a villager belongs to, if it has a bell. */
    @Nullable
    public static VillageState of(class_1646 villager) {
        if (!(villager.method_37908() instanceof class_3218 level)) {
            return null;
        }
        class_4208 bell = bellOf(villager).orElse(null);
        // Villagers outside a server level, or with no bell memory, have no village. Looking one
        // up registers the village as a side effect.
        return bell == null ? null : at(level.method_8503(), bell.method_19442(), bell.method_19446());
    }

    /** The village registered at a bell, created on first contact. Always current-day accrued. */
    public static VillageState at(MinecraftServer server, class_5321<class_1937> dimension,
                                  class_2338 bell) {
        long today = VillagerPurchases.today(server);
        VillageEconomy economy = VillageEconomy.get(server);
        // The village is created with today as its anchor day, so the touch call below accrues
        // nothing for a brand-new village.
        VillageState state = economy.getOrCreate(key(dimension, bell), () -> VillageState.create(dimension, bell, today));
        touch(server, state);
        return state;
    }

    /** The nearest bell within a radius of a position, if any. */
    public static Optional<class_2338> nearestBell(class_3218 level, class_2338 pos, int radius) {
        return level.method_19494().method_20006(
                type -> type.method_40225(class_7477.field_39292), pos, radius,
                class_4153.class_4155.field_18489);
    }

    /** The village whose bell is within board radius of a position, if any (registered on discovery). */
    @Nullable
    public static VillageState near(class_3218 level, class_2338 pos) {
        return nearestBell(level, pos, config().boardRadius())
                .map(bell -> at(level.method_8503(), level.method_27983(), bell))
                .orElse(null);
    }

    /** Look up a village by key, accrued to today. */
    @Nullable
    public static VillageState byKey(MinecraftServer server, String key) {
        VillageState state = VillageEconomy.get(server).get(key);
        if (state != null) {
            touch(server, state);
        }
        return state;
    }

    /** The village's custom name, or one generated from its majority type and bell position. */
    public static class_2561 displayName(VillageState village) {
        if (!village.name.isEmpty()) {
            return class_2561.method_43470(village.name);
        }
        String type = village.census.type().isEmpty() ? "minecraft:plains" : village.census.type();
        String path = type.contains(":") ? type.substring(type.indexOf(':') + 1) : type;
        return class_2561.method_48322("tradery.village.name", "%s village (%s, %s)",
                class_2561.method_48321("tradery.village.type." + path, path),
                village.bell.method_10263(), village.bell.method_10260());
    }

    /** Accrue passive drift (slow prosperity decay, treasury wage allowance) up to today. Persists changes. */
    public static void touch(MinecraftServer server, VillageState village) {
        long today = VillagerPurchases.today(server);
        VillagesConfig config = config();
        boolean changed = false;
        // seenDay advances on any day change, including backwards, and is the value that prune is
        // given today against.
        if (today != village.seenDay) {
            village.seenDay = today;
            changed = true;
        }
        if (today > village.prosperityDay) {
            // Decay over whole days, capped at a year.
            long days = Math.min(365, today - village.prosperityDay);
            // Compounded per day: with a decay of 0.01 and 3 days missed, prosperity is multiplied
            // by 0.99^3 ≈ 0.970. The 365-day cap keeps a long-idle village from collapsing to zero
            // in one step.
            village.prosperity *= Math.pow(1.0 - config.prosperityDecayPerDay(), days);
            village.prosperityDay = today;
            changed = true;
        } else if (today < village.prosperityDay) {
            village.prosperityDay = today;
            changed = true;
        }
        if (today > village.treasuryDay) {
            long days = today - village.treasuryDay;
            // Wage allowance accrues per day, capped at the treasury cap.
            long income = dailyIncome(village);
            long cap = treasuryCap(village);
            // Saving-up villages bank part of the accrual in a separate savings account.
            long due = income > 0 ? saturatedMultiply(income, days) : 0;
            if (due > 0 && VillageBuildings.savingUp(village)) {
                // The savings share is taken before the cap check, so savings keep growing even
                // when the treasury is already full. For example, a due of 1000 with a share of
                // 0.25 banks 250 and leaves 750 for the treasury.
                long saved = (long) (due * config.buildings().savingsShare());
                village.savings = saturatedAdd(village.savings, saved);
                due -= saved;
            }
            // A treasury already at or over its cap gets nothing, but is never cut down to the
            // cap. Tax income can push it past the cap.
            if (village.treasury < cap && due > 0) {
                long before = village.treasury;
                village.treasury = Math.min(cap, saturatedAdd(village.treasury, due));
                // Only the amount actually added after capping is recorded as inflow.
                recordFlow(village, today, village.treasury - before, 0);
            }
            // The anchor advances even when nothing was paid, so days spent at the cap are
            // forfeited, not banked for later.
            village.treasuryDay = today;
            changed = true;
        } else if (today < village.treasuryDay) {
            village.treasuryDay = today;
            changed = true;
        }
        if (changed) {
            VillageEconomy.get(server).method_80();
        }
    }

    // --- Prosperity and levels --------------------------------------------

    /** The wealth level: one past the index of the highest threshold reached, starting at 1. */
    public static int level(VillageState village) {
        List<Double> thresholds = config().levels().thresholds();
        int level = 1;
        // Index 0 is skipped: every village is at least level 1 whatever the first threshold
        // holds. Thresholds are assumed ascending, and the last one reached wins.
        for (int i = 1; i < thresholds.size(); i++) {
            if (village.prosperity >= thresholds.get(i)) {
                level = i + 1;
            }
        }
        return level;
    }

    /** The prosperity threshold of the next level, or -1 at the top. */
    public static double nextThreshold(VillageState village) {
        List<Double> thresholds = config().levels().thresholds();
        int level = level(village);
        // The level is one past an index, so thresholds.get(level) is the entry just above the
        // current one.
        return level < thresholds.size() ? thresholds.get(level) : -1;
    }

    /** The list entry for a level, clamped to the list's bounds. */
    static <T> T byLevel(List<T> list, int level) {
        // Clamps out-of-range levels to the first or last entry. An empty list still throws.
        return list.get(Math.max(0, Math.min(list.size() - 1, level - 1)));
    }

    public static class_2561 levelName(int level) {
        String[] fallback = {"Hamlet", "Village", "Town", "Trade city"};
        return class_2561.method_48321("tradery.village.level." + level,
                fallback[Math.max(0, Math.min(fallback.length - 1, level - 1))]);
    }

    /** This level's wage multiplier, scaled by project effects and the crafts council factor. */
    public static double wageFactor(VillageState village) {
        return byLevel(config().levels().wageMultiplier(), level(village))
                * VillageProjects.effects(village).wageMultiplier()
                * VillageCouncil.factor(village, VillageSpecialization.CRAFTS);
    }

    /** This level's per-player spend-cap multiplier. */
    public static double spendCapFactor(VillageState village) {
        return byLevel(config().levels().spendCapMultiplier(), level(village));
    }

    // --- Prosperity changes -----------------------------------------------

    public static void addProsperity(MinecraftServer server, VillageState village, double points) {
        touch(server, village);
        village.prosperity = Math.max(0.0, village.prosperity + points);
        VillageEconomy.get(server).method_80();
    }

    public static void scaleProsperity(MinecraftServer server, VillageState village, double factor) {
        touch(server, village);
        village.prosperity = Math.max(0.0, village.prosperity * factor);
        VillageEconomy.get(server).method_80();
    }

    static double points(long amount, double pointsPerUnit) {
        int decimals = EconomyService.INSTANCE.isReady()
                ? EconomyService.INSTANCE.defaultCurrency().decimals() : 2;
        // Converts minor units to whole units. With 2 decimals, 250 minor units at 0.5 points per
        // unit gives 1.25 points. It falls back to 2 decimals while the economy isn't ready.
        return amount / Math.pow(10, decimals) * pointsPerUnit;
    }

    // --- Treasury ---------------------------------------------------------

    /** Today's wage allowance in minor units: population x daily allowance per villager x the village's wage
     *  factor. */
    public static long dailyIncome(VillageState village) {
        BigDecimal perVillager = config().treasuryPerVillager();
        BigDecimal income = perVillager
                .multiply(BigDecimal.valueOf(village.census.population()))
                .multiply(BigDecimal.valueOf(wageFactor(village)));
        return VillagerPurchases.toMinor(income);
    }

    /** The treasury's cap: the configured number of days of accrual (plus the project bonus). */
    public static long treasuryCap(VillageState village) {
        double factor = config().treasuryDays()
                * (1.0 + VillageProjects.effects(village).treasuryCap());
        // Bounded at half of Long.MAX_VALUE so the double-to-long cast and later additions stay
        // clear of overflow. The cast truncates toward zero.
        return (long) Math.min(Long.MAX_VALUE / 2, dailyIncome(village) * factor);
    }

    /** Put gold in the village's treasury (tax income). Persists. */
    public static void addToTreasury(MinecraftServer server, VillageState village, long amount) {
        if (amount <= 0) {
            return;
        }
        touch(server, village);
        long before = village.treasury;
        village.treasury = saturatedAdd(village.treasury, amount);
        recordFlow(village, VillagerPurchases.today(server), village.treasury - before, 0);
        VillageEconomy.get(server).method_80();
    }

    /** Try to take gold from the treasury (a villager wage). False when it cannot cover the amount. */
    public static boolean takeFromTreasury(MinecraftServer server, VillageState village, long amount) {
        touch(server, village);
        // touch runs first, so today's accrual is counted before the balance is checked.
        if (amount < 0 || village.treasury < amount) {
            return false;
        }
        village.treasury -= amount;
        recordFlow(village, VillagerPurchases.today(server), 0, amount);
        VillageEconomy.get(server).method_80();
        return true;
    }

    /** Burn a fraction of the treasury; returns what burned. */
    public static long loseTreasury(MinecraftServer server, VillageState village, double share) {
        touch(server, village);
        // The share is clamped to [0, 1] and truncated, so the amount lost never exceeds the
        // treasury and it never goes negative.
        long lost = (long) (village.treasury * Math.max(0.0, Math.min(1.0, share)));
        village.treasury -= lost;
        recordFlow(village, VillagerPurchases.today(server), 0, lost);
        VillageEconomy.get(server).method_80();
        return lost;
    }

    /** Accumulate today's treasury movement into the village's flow window (last seven days, newest day last).
     *  Non-persisting — callers mark the registry dirty. */
    static void recordFlow(VillageState village, long day, long in, long out) {
        if (in <= 0 && out <= 0) {
            return;
        }
        List<VillageState.DayFlow> history = village.history;
        VillageState.DayFlow last = history.isEmpty() ? null : history.get(history.size() - 1);
        // A day at or before the newest entry merges into that entry, which keeps the window
        // ordered even if the clock moved back.
        if (last != null && day <= last.day()) {
            history.set(history.size() - 1, new VillageState.DayFlow(
                    last.day(), saturatedAdd(last.in(), Math.max(0, in)), saturatedAdd(last.out(), Math.max(0, out))));
            return;
        }
        history.add(new VillageState.DayFlow(day, Math.max(0, in), Math.max(0, out)));
        // Keeps at most seven entries by dropping the oldest from the front.
        while (history.size() > VillageState.HISTORY_DAYS) {
            history.remove(0);
        }
    }

    /** Persisting wrapper for outside callers. */
    public static void recordFlow(MinecraftServer server, VillageState village, long day,
                                  long in, long out) {
        recordFlow(village, day, in, out);
        VillageEconomy.get(server).method_80();
    }

    /** Extend a village's restoration window to at least the given days from today. Extends rather than
     *  overwrites. Persists. */
    public static void startRestoration(MinecraftServer server, VillageState village, int days) {
        long today = VillagerPurchases.today(server);
        VillageState.Events e = village.events;
        village.events = new VillageState.Events(e.ordersDay(), e.nextOrderId(), e.nextMarketDay(),
                e.caravanDay(), Math.max(e.restorationUntil(), today + days), e.raidActive());
        VillageEconomy.get(server).method_80();
    }

    /** Whether a village's restoration window is still running today. */
    public static boolean restorationDue(MinecraftServer server, VillageState village) {
        // The window is exclusive of restorationUntil: on that day it is already over.
        return VillagerPurchases.today(server) < village.events.restorationUntil();
    }

    /** Replace a village's event track. Persists. */
    public static void setEvents(MinecraftServer server, VillageState village, VillageState.Events events) {
        village.events = events;
        VillageEconomy.get(server).method_80();
    }

    // --- Census (loaded-chunk tick) ---------------------------------------

    /** Runs the census once every configured census interval. */
    public static void onLevelTick(class_3218 level) {
        // Runs only on ticks that are a multiple of the interval. A zero interval would throw
        // ArithmeticException here.
        if (level.method_8510() % config().censusIntervalTicks() != 0) {
            return;
        }
        census(level);
    }

    /** Census immediately: counts living adult villagers, professions and the majority type per bell. */
    public static void census(class_3218 level) {
        MinecraftServer server = level.method_8503();
        long today = VillagerPurchases.today(server);
        Map<class_2338, Tally> tallies = new HashMap<>();
        for (class_1646 villager : level.method_18198(VILLAGERS, v -> v.method_5805() && !v.method_6109())) {
            class_4208 bell = bellOf(villager).orElse(null);
            // Villagers whose bell lies in another dimension are skipped, because a bell key needs
            // this level's dimension.
            if (bell == null || bell.method_19442() != level.method_27983()) {
                continue;
            }
            tallies.computeIfAbsent(bell.method_19446(), k -> new Tally()).add(villager);
        }
        VillageEconomy economy = VillageEconomy.get(server);
        // Only persist on real change.
        for (Map.Entry<class_2338, Tally> entry : tallies.entrySet()) {
            // at registers villages on first census and accrues them. Bells with no living adults
            // are not visited, so their census is left stale rather than zeroed.
            VillageState village = at(server, level.method_27983(), entry.getKey());
            VillageState.Census census = entry.getValue().census(today);
            // The census records carry the day, so a new day always counts as a change and
            // persists once.
            if (!census.equals(village.census)) {
                village.census = census;
                economy.method_80();
            }
        }
        // Prune stale villages on a slower cadence, from the overworld only.
        if (level.method_27983() == class_1937.field_25179
                && level.method_8510() % (config().censusIntervalTicks() * 20L) == 0) {
            economy.prune(today);
        }
    }

    private static final class Tally {
        int population;
        int employed;
        final Map<String, Integer> professions = new HashMap<>();
        final Map<String, Integer> types = new HashMap<>();

        void add(class_1646 villager) {
            population++;
            if (VillagerPurchases.hasProfession(villager)) {
                employed++;
                VillagerCompat.profession(villager).method_40230()
                        .ifPresent(key -> professions.merge(key.method_29177().toString(), 1, Integer::sum));
            }
            types.merge(VillagerCompat.typeId(villager), 1, Integer::sum);
        }

        VillageState.Census census(long day) {
            String type = types.entrySet().stream()
                    .max(Map.Entry.<String, Integer>comparingByValue().thenComparing(Map.Entry.comparingByKey()))
                    .map(Map.Entry::getKey).orElse("");
            // The profession map is copied, so the stored census cannot be changed by later
            // tallies.
            return new VillageState.Census(population, employed, Map.copyOf(professions), type, day);
        }
    }

    // --- Mutations from other systems -------------------------------------

    /** A villager bought at a player's stall: the village's wealth rises. */
    public static void onVillagerBought(class_1646 villager, long amount) {
        VillageState village = of(villager);
        if (village != null && villager.method_37908() instanceof class_3218 level) {
            addProsperity(level.method_8503(), village, points(amount, POINTS_PURCHASE));
        }
    }

    /** A window trade: the village's wealth rises from both sides of the deal, and the home village collects
     *  the configured tax on the paid side. Returns the tax charged. */
    public static long onWindowTrade(class_1646 villager, long paid, long received) {
        VillageState village = of(villager);
        if (village != null && villager.method_37908() instanceof class_3218 level) {
            MinecraftServer server = level.method_8503();
            // Both legs count toward prosperity. paid + received can overflow for extreme amounts.
            addProsperity(server, village, points(paid + received, POINTS_WINDOW_TRADE));
            // Tax applies only to a positive paid side.
            long tax = paid > 0 ? Money.percentOf(paid, config().tradeTaxPercent()) : 0;
            // The patron's share comes off the tax before it reaches the treasury.
            long share = VillageCouncil.payPatron(server, village, tax);
            // The full tax is returned to the caller even though the treasury only receives what
            // is left after the patron's share. addToTreasury ignores a non-positive remainder.
            addToTreasury(server, village, tax - share);
            return tax;
        }
        return 0;
    }

    /** A villager died: their village's wealth falls (more when a player killed them). */
    public static void onVillagerDeath(class_1646 villager, @Nullable class_1297 killer) {
        VillageState village = of(villager);
        if (village != null && villager.method_37908() instanceof class_3218 level) {
            // The loss is multiplicative: a player kill keeps 97% of prosperity, any other death
            // keeps 99%. A non-player killer, or null, counts as a plain death.
            scaleProsperity(level.method_8503(), village, 1.0 - (killer instanceof class_1657 ? MURDER_LOSS : DEATH_LOSS));
        }
    }

    // --- Direct adjustments -------------------------------------------------

    /** Backdate a village's accrual anchors. Persists. */
    public static void backdate(MinecraftServer server, VillageState village, int days) {
        // Moving the anchors back lets the next touch accrue those days of decay and allowance. It
        // skips seenDay and does not run touch itself.
        village.prosperityDay -= days;
        village.treasuryDay -= days;
        VillageEconomy.get(server).method_80();
    }

    /** Directly set the savings account, floored at zero. Persists. */
    public static void setSavings(MinecraftServer server, VillageState village, long savings) {
        village.savings = Math.max(0, savings);
        VillageEconomy.get(server).method_80();
    }

    /** Directly set prosperity and treasury. Persists. */
    public static void set(MinecraftServer server, VillageState village, double prosperity, long treasury) {
        // touch runs before the overwrite, so pending accrual is settled first and cannot alter
        // the values that are set.
        touch(server, village);
        village.prosperity = Math.max(0, prosperity);
        village.treasury = Math.max(0, treasury);
        VillageEconomy.get(server).method_80();
    }

    static long saturatedAdd(long a, long b) {
        long sum = a + b;
        // Sign-bit overflow test: the sum overflowed only when it differs in sign from both
        // operands, so the result clamps to Long.MAX_VALUE. Negative overflow is not clamped (it
        // returns MAX_VALUE too), so callers only add non-negative amounts here.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    static long saturatedMultiply(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }
}
