package dev.miderel.tradery.village;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.util.Money;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The village council: the biggest contributor is the <em>patron</em> of
 * the village, and only the patron renames it or picks its
 * <em>specialization</em>, a standing bonus on one trade category.
 *
 * <p>The patron earns a share of the commerce tax.
 */
public final class VillageCouncil {
    private VillageCouncil() {}

    /** Longest accepted village name, in characters. */
    public static final int MAX_NAME = 32;

    /** Most contributors listed by the village dashboard. */
    public static final int TOP = 5;

    static VillagesConfig.Council config() {
        return Villages.config().council();
    }

    /** Smallest total contribution that counts for the patron election. */
    public static long minContribution() {
        return VillagerPurchases.toMinor(config().patronMinContribution());
    }

    /**
     * Credits {@code cost} to a player's standing in this village and
     * re-elects the patron.
     */
    public static void contribute(MinecraftServer server, VillageState village,
                                  class_3222 player, long cost) {
        if (cost <= 0) {
            return;
        }
        UUID who = player.method_5667();
        VillageState.Contribution entry = village.contributions.get(who);
        // Standings only grow, and a total pinned at Long.MAX_VALUE stays there instead of
        // wrapping negative and dropping out of the election.
        long total = entry == null ? cost : saturatingAdd(entry.amount(), cost);
        // The stored name is refreshed on every contribution, so patronName and the dashboard show
        // the player's latest profile name.
        village.contributions.put(who, new VillageState.Contribution(player.method_7334().getName(), total));
        VillageEconomy.get(server).method_80();
        // Every contribution re-runs the election, so overtaking the patron takes effect on the
        // same payment.
        elect(server, village);
    }

    /**
     * The highest contributor at or above {@link #minContribution()} is
     * the patron; ties keep the current patron, otherwise the lower uuid wins.
     */
    static void elect(MinecraftServer server, VillageState village) {
        // A floor of at least 1 keeps zero totals out even when the configured minimum is 0 or
        // negative.
        long floor = Math.max(1L, minContribution());
        UUID champion = null;
        long best = -1L;
        for (Map.Entry<UUID, VillageState.Contribution> entry : village.contributions.entrySet()) {
            long amount = entry.getValue().amount();
            if (amount < floor) {
                continue;
            }
            UUID who = entry.getKey();
            // An equal amount replaces the champion when the entry is the sitting patron, or when
            // the champion is not the patron and this uuid sorts lower. So a tie always ends with
            // the patron if the patron is among the tied, else with the lowest uuid, whatever
            // order the map iterates.
            boolean better = amount > best
                    || amount == best && (who.equals(village.patron)
                    || !Objects.equals(champion, village.patron) && who.compareTo(champion) < 0);
            if (better) {
                champion = who;
                best = amount;
            }
        }
        // No change means no save and no messages; a null champion against a null patron also
        // stops here.
        if (Objects.equals(champion, village.patron)) {
            return;
        }
        UUID before = village.patron;
        // The patron can become null when nobody reaches the floor, for example after the minimum
        // was raised.
        village.patron = champion;
        VillageEconomy.get(server).method_80();
        if (champion != null) {
            class_3222 newPatron = server.method_3760().method_14602(champion);
            if (newPatron != null) {
                newPatron.method_43496(Messages.tr("tradery.council.patron_new",
                    "You are now the patron of %s. Rename it and pick its specialization on the village board",
                    Villages.displayName(village)));
            }
        }
        // The old patron's message names the new one through patronName, so it must run after the
        // patron field is updated; with no new patron the name is empty.
        if (before != null) {
            class_3222 oldPatron = server.method_3760().method_14602(before);
            if (oldPatron != null) {
                oldPatron.method_43496(Messages.tr("tradery.council.patron_lost",
                    "%s gave more to %s and is its patron now",
                    Messages.name(patronName(village)), Villages.displayName(village)));
            }
        }
    }

    /** Name of the current patron, or "" when there is none. */
    public static String patronName(VillageState village) {
        if (village.patron == null) {
            return "";
        }
        VillageState.Contribution entry = village.contributions.get(village.patron);
        // A patron without a contribution entry yields an empty name rather than null.
        return entry == null ? "" : entry.name();
    }

    /** A player's standing: their total paid into this village. */
    public static long contribution(VillageState village, UUID player) {
        VillageState.Contribution entry = village.contributions.get(player);
        return entry == null ? 0 : entry.amount();
    }

    /** Biggest contributors in standings order, richest first, ties by name. */
    public static List<VillageState.Contribution> top(VillageState village) {
        List<VillageState.Contribution> standings = new ArrayList<>(village.contributions.values());
        standings.sort(Comparator.comparingLong(VillageState.Contribution::amount).reversed()
            .thenComparing(VillageState.Contribution::name));
        // Copying the sublist detaches the result from the sorted working list; fewer than TOP
        // contributors returns them all.
        return List.copyOf(standings.subList(0, Math.min(TOP, standings.size())));
    }

    public static boolean isPatron(VillageState village, UUID player) {
        return player.equals(village.patron);
    }

    // --- naming ---------------------------------------------------------------------

    /**
     * Renames the village; only the patron may do so. An empty name clears
     * the custom name.
     */
    public static VillageBoard.Outcome rename(class_3222 player, VillageState village, String raw) {
        MinecraftServer server = player.method_37908().method_8503();
        if (!isPatron(village, player.method_5667())) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.council.not_patron",
                "Only the village's patron can do this"));
        }
        // The length check runs on the cleaned name. cleanName may return up to MAX_NAME + 1
        // characters, and that one extra is enough to reject a name that was too long.
        String name = cleanName(raw);
        if (name.length() > MAX_NAME) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.council.name_long",
                "A village name is at most %s characters", MAX_NAME));
        }
        // Compared after cleaning, so text that only differs in formatting or spacing counts as
        // the same name.
        if (name.equals(village.name)) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.council.name_same",
                "The village already has this name"));
        }
        village.name = name;
        VillageEconomy.get(server).method_80();
        return VillageBoard.Outcome.done(name.isEmpty()
            ? Messages.tr("tradery.council.name_reset", "The village has its old name again")
            : Messages.tr("tradery.council.renamed", "The village is now called %s", name));
    }

    /**
     * Strips formatting codes and control characters, collapses
     * whitespace runs, and trims. Stops reading once the output is past
     * the length limit.
     */
    public static String cleanName(String raw) {
        // The capacity is only a size hint; the loop bound is what limits the output.
        StringBuilder out = new StringBuilder(Math.min(raw.length(), MAX_NAME * 4));
        boolean pendingSpace = false;
        // Reading stops once the output exceeds MAX_NAME, so a huge input costs at most MAX_NAME +
        // 1 output characters of work before the caller rejects it.
        for (int i = 0; i < raw.length() && out.length() <= MAX_NAME; i++) {
            char c = raw.charAt(i);
            // A trailing '§' skips past the end, which simply ends the loop.
            if (c == '§') {
                i++; // drop the formatting char and its code
                continue;
            }
            if (Character.isISOControl(c)) {
                continue;
            }
            if (Character.isWhitespace(c)) {
                // Whitespace only separates: leading runs are dropped and
                // interior runs collapse to one space.
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.append(c);
        }
        return out.toString();
    }

    // --- specialization -------------------------------------------------------------

    /**
     * Picks the village's trade specialization: a standing bonus on that
     * category, changeable once every {@code specialization-change-days}.
     */
    public static VillageBoard.Outcome specialize(class_3222 player, VillageState village,
                                                  VillageSpecialization spec) {
        MinecraftServer server = player.method_37908().method_8503();
        if (!isPatron(village, player.method_5667())) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.council.not_patron",
                "Only the village's patron can do this"));
        }
        // Touch runs before reading the level, so the level check sees current state.
        Villages.touch(server, village);
        int level = Villages.level(village);
        if (level < config().specializationMinLevel()) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.council.spec_level",
                "A village picks a specialization once it's a %s",
                Villages.levelName(config().specializationMinLevel())));
        }
        if (spec.id().equals(village.specialization)) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.council.spec_same",
                "The village already specializes in %s", spec.displayName()));
        }
        // The check for the same specialization comes before the cooldown, so re-picking the
        // current one reports that instead of a wait.
        long cooldown = daysUntilChange(server, village);
        if (cooldown > 0) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.council.spec_wait",
                "The specialization can change again in %s days", cooldown));
        }
        village.specialization = spec.id();
        // Stamping the day starts the cooldown that daysUntilChange measures.
        village.specializationDay = VillagerPurchases.today(server);
        VillageEconomy.get(server).method_80();
        return VillageBoard.Outcome.done(Messages.tr("tradery.council.specialized",
            "%s now specializes in %s", Villages.displayName(village), spec.displayName()));
    }

    /** Days left before the specialization may change; 0 means it may change now. */
    public static long daysUntilChange(MinecraftServer server, VillageState village) {
        // A negative day or an empty specialization means none was ever picked, so the first pick
        // is never blocked.
        if (village.specializationDay < 0 || village.specialization.isEmpty()) {
            return 0;
        }
        // Example: picked on day 10 with 7 change days unlocks on day 17, so on day 15 this
        // returns 2.
        long unlock = village.specializationDay + config().specializationChangeDays();
        return Math.max(0, unlock - VillagerPurchases.today(server));
    }

    /** The village's specialization once it has the level to hold one. */
    public static Optional<VillageSpecialization> active(VillageState village) {
        // A village that falls below the minimum level keeps its stored choice but gets no bonus
        // until it climbs back.
        if (village.specialization.isEmpty()
                || Villages.level(village) < config().specializationMinLevel()) {
            return Optional.empty();
        }
        return VillageSpecialization.byId(village.specialization);
    }

    /**
     * The trade price multiplier for {@code spec} in {@code village}: the
     * specialization bonus, else 1.0.
     */
    public static double factor(@Nullable VillageState village, VillageSpecialization spec) {
        // The identity comparison relies on specializations being singleton instances, as returned
        // by byId.
        return village != null && active(village).orElse(null) == spec
            ? 1 + config().specializationBonus() : 1;
    }

    /** Whole-percent view of the configured specialization bonus. */
    public static int bonusPercent() {
        // Rounded, so a bonus of 0.125 shows as 13.
        return (int) Math.round(config().specializationBonus() * 100);
    }

    /**
     * Pays the patron its share of a commerce tax: a bank transfer out of
     * the server account, booked as a {@code village.patron} entry. Returns
     * what was actually paid — 0 when there is no patron, no tax, or the
     * transfer fails.
     */
    static long payPatron(MinecraftServer server, VillageState village, long tax) {
        EconomyService economy = EconomyService.INSTANCE;
        // Returns early before computing the share, so no transfer is attempted while the economy
        // is not ready.
        if (tax <= 0 || village.patron == null || !economy.isReady()) {
            return 0;
        }
        long cut = Money.percentOf(tax, config().patronTaxSharePercent());
        if (cut <= 0) {
            return 0;
        }
        TransactionResult result = economy.transfer(economy.serverAccount(),
            economy.account(village.patron), cut, 0,
            Reason.of(Reasons.VILLAGE_PATRON, village.key()));
        // Any result that is not a Failure counts as paid in full.
        return result instanceof TransactionResult.Failure ? 0 : cut;
    }

    /** Moves the day of the last specialization change back by {@code days}. */
    public static void backdateSpecialization(MinecraftServer server, VillageState village, int days) {
        // An unset day (negative) is left alone so backdating never invents a past change.
        if (village.specializationDay >= 0) {
            village.specializationDay -= days;
            VillageEconomy.get(server).method_80();
        }
    }

    private static long saturatingAdd(long a, long b) {
        long sum = a + b;
        // Overflow happened exactly when both operands differ in sign from the sum; the result is
        // clamped to MAX_VALUE. This only guards positive overflow, which is all contribute
        // produces.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }
}
