package dev.miderel.tradery.village;

import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.LedgerAccount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * World-facing commerce over the village economy: price factors by village type, market days, trading
 * places on a daily rent, and caravan news. {@link VillageEconomy} holds the state; this class is where
 * players meet it.
 */
public final class VillageCommerce {
    /** Trading-place radius of a licensed player, multiplied by this much around their stall. */
    static final double LICENCE_RADIUS_FACTOR = 1.5;

    /** Daily spend cap inside a village on its market day — double the ordinary cap. */
    static final double MARKET_DAY_SPEND_CAP = 2.0;

    /** Who is near enough to a square to be told what day it is. */
    static final int ANNOUNCE_RADIUS = 64;

    /**
     * Squares are looked at every 40 ticks, about every two seconds.
     */
    static final int ANNOUNCE_CHECK_TICKS = 40;

    /** Villages and players already told today, as {@code "villageKey|playerUuid"}. Display state — reset daily. */
    private static final Set<String> TOLD = new HashSet<>();
    /**
     * MIN_VALUE never equals a real day, so the first check always starts a fresh day.
     */
    private static long toldDay = Long.MIN_VALUE;

    private VillageCommerce() {
    }

    public record PriceShift(class_1799 icon, double factor) {}

    /** How dear a village of its type prices this good. */
    public static double priceFactor(VillageState village, class_1799 goods) {
        return VillageTypes.factor(village.census().type(), goods);
    }

    /**
     * The price factor of each good in the village type's region that has an icon; empty when the
     * village's type is unknown.
     */
    public static List<PriceShift> priceShifts(VillageState village) {
        String type = village.census().type();
        if (type.isEmpty()) {
            return List.of();
        }
        List<PriceShift> shifts = new ArrayList<>();
        for (VillageTypes.Entry entry : VillageTypes.region(type).all()) {
            class_1799 icon = entry.icon();
            if (!icon.method_7960()) {
                shifts.add(new PriceShift(icon, entry.factor()));
            }
        }
        return List.copyOf(shifts);
    }

    /**
     * Days between a village's market days: the level table, reduced by the village's projects, never
     * below one.
     */
    public static int marketDayInterval(VillageState village) {
        int every = Villages.byLevel(Villages.config().levels().marketDayEvery(), Villages.level(village));
        // Project effects shorten the interval, e.g. every 7 with 2 earlier gives 5; the floor of
        // one keeps it from reaching zero or going negative.
        return Math.max(1, every - VillageProjects.effects(village).marketDayEarlier());
    }

    /** Whether today is the village's market day. */
    public static boolean isMarketDay(MinecraftServer server, VillageState village) {
        long next = nextMarketDay(server, village);
        // A negative result means market days are off, which must never match a day.
        return next >= 0 && next == VillagerPurchases.today(server);
    }

    /**
     * The village's next market day, or {@code -1} when market days are off. A stored date that is missing
     * or more than one interval ahead is re-planned, a past one is moved forward; a changed date is saved.
     */
    public static long nextMarketDay(MinecraftServer server, VillageState village) {
        if (!Villages.config().marketDay().enabled()) {
            return -1;
        }
        long next = village.events.nextMarketDay();
        long planned = planMarketDay(next, VillagerPurchases.today(server), marketDayInterval(village),
                village.key());
        // Only a changed date is written, so asking repeatedly on the same day saves nothing.
        if (planned != next) {
            VillageState.Events e = village.events;
            Villages.setEvents(server, village, new VillageState.Events(e.ordersDay(), e.nextOrderId(),
                    planned, e.caravanDay(), e.restorationUntil(), e.raidActive()));
        }
        return planned;
    }

    /**
     * Plans the next market day. A plan more than one interval out is replaced by a day derived from the
     * village key; overdue plans are caught up in one jump, however many were missed.
     */
    public static long planMarketDay(long next, long today, int interval, String villageKey) {
        int every = Math.max(1, interval);
        // A plan more than one interval ahead is distrusted, e.g. after the interval shrank, and
        // re-planned below.
        if (next >= 0 && next - today <= every) {
            if (next < today) {
                // Skip ahead by whole intervals to the first market day not before today.
                long missed = (today - next + every - 1) / every;
                return next + missed * every;
            }
            return next;
        }
        // Spreads villages over the interval by key hash; floorMod keeps a negative hash in range,
        // giving a day from today+1 to today+every.
        return today + 1 + Math.floorMod(villageKey.hashCode(), every);
    }

    /**
     * Visits per trade at this village — the council's trade specialisation times a market day's crowds
     * and a licensed player's bonus.
     */
    public static double visitFactor(MinecraftServer server, VillageState village, UUID owner) {
        VillagesConfig config = Villages.config();
        double factor = isMarketDay(server, village) ? config.marketDay().visitMultiplier() : 1.0;
        factor *= VillageCouncil.factor(village, VillageSpecialization.TRADE);
        if (licenceUntil(server, village, owner).isPresent()) {
            factor *= config.rent().visitMultiplier();
        }
        return factor;
    }

    /** Trading-place radius of this player at this village, as a factor. */
    public static double radiusFactor(MinecraftServer server, VillageState village, UUID owner) {
        return licenceUntil(server, village, owner).isPresent() ? LICENCE_RADIUS_FACTOR : 1.0;
    }

    /** Daily spend cap at this village, as a factor. */
    public static double spendCapFactor(MinecraftServer server, VillageState village) {
        return isMarketDay(server, village) ? MARKET_DAY_SPEND_CAP : 1.0;
    }

    /** The licence rate of this village, in coin's base unit. */
    public static long rentPerDay(VillageState village) {
        BigDecimal perDay = Villages.byLevel(Villages.config().levels().rentPerDay(), Villages.level(village))
                .multiply(BigDecimal.valueOf(VillageProjects.effects(village).rentMultiplier()));
        return VillagerPurchases.toMinor(perDay);
    }

    /**
     * Until which day this player's licence here runs — exclusive: it holds while the stored day is after
     * today.
     */
    public static OptionalLong licenceUntil(MinecraftServer server, VillageState village, UUID player) {
        Long until = village.licences.get(player);
        // The stored day itself is already invalid, so a licence ending today has lapsed.
        return until != null && until > VillagerPurchases.today(server)
                ? OptionalLong.of(until)
                : OptionalLong.empty();
    }

    public record Result(boolean success, class_2561 message) {}

    /**
     * Takes out or extends a trading place: rentPerDay x days, paid to the server account and added to the
     * village treasury. The licence extends from its current end.
     */
    public static Result rent(net.minecraft.class_3222 player, VillageState village) {
        EconomyService economy = EconomyService.INSTANCE;
        if (!economy.isReady()) {
            return new Result(false, Messages.tr("tradery.rent.unavailable",
                    "Trading places aren't available"));
        }
        MinecraftServer server = player.method_37908().method_8503();
        long today = VillagerPurchases.today(server);
        int days = Villages.config().rent().days();
        // Pruning first makes an expired entry fall back to today below, so old licences can't
        // extend from the past.
        pruneLicences(server, village, today);
        UUID id = player.method_5667();
        long current = village.licences.getOrDefault(id, today);
        // Renewal is allowed only when less than one full period remains.
        if (current - today >= days) {
            // Refused while the licence still covers a full rental period.
            return new Result(false, Messages.tr("tradery.rent.already",
                    "Your trading place here still holds for %s days", current - today));
        }
        long total;
        try {
            total = Math.multiplyExact(rentPerDay(village), days);
        } catch (ArithmeticException e) {
            return new Result(false, Messages.failure(FailReason.LIMIT_EXCEEDED));
        }
        // toMinor marks a rent beyond range as Long.MAX_VALUE; multiplying it by one day would not
        // overflow, so it is caught here.
        if (total == Long.MAX_VALUE) {
            // A rent beyond range.
            return new Result(false, Messages.failure(FailReason.LIMIT_EXCEEDED));
        }
        // A zero rent skips the transfer but still grants the licence.
        if (total > 0) {
            LedgerAccount account = economy.account(id);
            TransactionResult result = economy.transfer(account, economy.serverAccount(), total, 0,
                    Reason.of(Reasons.VILLAGE_RENT, village.key()));
            if (result instanceof TransactionResult.Failure failure) {
                return new Result(false, Messages.failure(failure));
            }
        }
        Villages.addToTreasury(server, village, total);
        // Extends from the current end when still valid, otherwise from today.
        long until = Math.max(today, current) + days;
        village.licences.put(id, until);
        VillageEconomy.get(server).method_80();
        return new Result(true, Messages.tr("tradery.rent.done",
                "Your trading place in %s holds for %s days. Paid %s",
                Villages.displayName(village), until - today, Messages.coins(total)));
    }

    /**
     * Grants a licence, or revokes it. {@code until} is the day at which it stops being valid, exclusive;
     * a day not in the future removes it.
     */
    public static void setLicence(MinecraftServer server, VillageState village, UUID player, long until) {
        if (until > VillagerPurchases.today(server)) {
            village.licences.put(player, until);
        } else {
            village.licences.remove(player);
        }
        VillageEconomy.get(server).method_80();
    }

    /** Removes a village's licences that have run out. */
    private static void pruneLicences(MinecraftServer server, VillageState village, long today) {
        boolean changed = false;
        Iterator<Map.Entry<UUID, Long>> it = village.licences.entrySet().iterator();
        while (it.hasNext()) {
            // A value equal to today counts as expired, matching licenceUntil's exclusive end.
            if (it.next().getValue() <= today) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            VillageEconomy.get(server).method_80();
        }
    }

    /** News about caravans for this village. */
    public static List<class_2561> caravanNews(MinecraftServer server, VillageState village) {
        return Caravans.news(server, village);
    }

    /**
     * Announces market days every {@link #ANNOUNCE_CHECK_TICKS} ticks and ticks caravans and raids.
     */
    public static void onLevelTick(class_3218 level) {
        if (level.method_8510() % ANNOUNCE_CHECK_TICKS == 0) {
            announceMarketDays(level);
        }
        Caravans.onLevelTick(level);
        VillageRaids.onLevelTick(level);
    }

    /** Drops the per-day announcement memory on server stop. */
    public static void onServerStopped() {
        TOLD.clear();
        toldDay = Long.MIN_VALUE;
        Caravans.onServerStopped();
    }

    /**
     * Tells players near a village's bell in this dimension that today is its market day.
     */
    static void announceMarketDays(class_3218 level) {
        // Skipping early when nobody is in the dimension avoids touching the TOLD day reset.
        if (!Villages.config().marketDay().enabled() || level.method_18456().isEmpty()) {
            return;
        }
        MinecraftServer server = level.method_8503();
        long today = VillagerPurchases.today(server);
        if (today != toldDay) {
            TOLD.clear();
            toldDay = today;
        }
        double radiusSqr = (double) ANNOUNCE_RADIUS * ANNOUNCE_RADIUS;
        for (VillageState village : VillageEconomy.get(server).all()) {
            if (village.dimension() != level.method_27983() || !village.census().known()) {
                continue;
            }
            net.minecraft.class_243 bell = net.minecraft.class_243.method_24953(village.bell());
            // Decided lazily so the market-day check, which may save a re-plan, runs only when a
            // player is near.
            Boolean marketDay = null;
            for (net.minecraft.class_3222 player : level.method_18456()) {
                if (player.method_5707(bell) > radiusSqr) {
                    continue;
                }
                if (marketDay == null) {
                    marketDay = isMarketDay(server, village);
                }
                if (!marketDay) {
                    // Not market day means no one near this village is told, so the rest of the
                    // players are skipped.
                    break;
                }
                // Once per village, player and day.
                if (TOLD.add(village.key() + "|" + player.method_5667())) {
                    player.method_43496(Messages.tr("tradery.market_day.today",
                            "Market day in %s today! Villagers come to the stalls more often",
                            Villages.displayName(village)));
                }
            }
        }
    }
}
