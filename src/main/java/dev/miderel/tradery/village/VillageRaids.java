package dev.miderel.tradery.village;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.VillagesConfig;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3765;
import net.minecraft.class_4208;
import net.minecraft.class_5575;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * What a village raid does to the place - and only that.
 *
 * <p>The raid itself is vanilla's: this watches the {@link class_3765} at each loaded
 * village bell, tracks whether one is active, and applies the outcome once it ends.</p>
 */
public final class VillageRaids {

    /**
     * Matches villagers only, for the wallet search after a lost raid.
     */
    private static final class_5575<class_1297, class_1646> VILLAGERS =
            class_5575.method_31795(class_1646.class);

    /** How often the world is looked at: once a second. */
    static final int CHECK_TICKS = 20;

    /** The share of the treasury and of villagers' wallets a lost raid takes, before project effects. */
    static final double LOSS_SHARE = 0.5;

    /** How long the restoration after a won raid lasts, in Minecraft days. */
    static final int RESTORATION_DAYS = 3;

    /** The radius around a village bell in which players hear the news. */
    static final int NEWS_RADIUS = 64;

    private VillageRaids() {}

    /** What was found at a bell this check. */
    public enum Seen {
        NONE,
        /** A raid is under way. */
        ONGOING,
        /** The village held. */
        VICTORY,
        /** Victory for the raiders: the village pays. */
        LOSS;

        static Seen of(@Nullable class_3765 raid) {
            // A stopped raid counts as no raid, so it clears the flag without a win or a loss
            // being applied.
            if (raid == null || raid.method_20022()) return NONE;
            return raid.method_20023() ? VICTORY
                    : raid.method_20024() ? LOSS : ONGOING;
        }
    }

    public static void onLevelTick(class_3218 level) {
        if (level.method_8510() % CHECK_TICKS != 0L) return;

        MinecraftServer server = level.method_8503();
        for (VillageState village : VillageEconomy.get(server).all()) {
            // Unloaded bells are skipped so the check never loads chunks; their raid flag waits
            // until the bell is loaded again.
            if (village.dimension() != level.method_27983()
                    || !level.method_8477(village.bell())) continue;
            observe(level, village, Seen.of(level.method_19502(village.bell())));
        }
    }

    // ---------------------------------------------------------------------
    // The two findings
    // ---------------------------------------------------------------------

    /**
     * Acts on what was seen only where it differs from the village's raid flag, so each
     * ending is handled once.
     */
    public static void observe(class_3218 level, VillageState village, Seen seen) {
        MinecraftServer server = level.method_8503();
        boolean active = village.events.raidActive();
        switch (seen) {
            case NONE -> {
                // No raid any more: clear a leftover flag.
                if (active) setActive(server, village, false);
            }
            case ONGOING -> {
                if (!active) setActive(server, village, true);
            }
            case VICTORY, LOSS -> {
                // Without the active flag the ending was already handled, or the raid was never
                // seen under way, so nothing is paid or granted twice.
                if (!active) break;
                // The flag is cleared before the outcome is applied, so an outcome that runs again
                // during the same check finds the raid already done.
                setActive(server, village, false);
                if (seen == Seen.VICTORY) won(level, village); else lost(level, village);
            }
        }
    }

    private static void setActive(MinecraftServer server, VillageState village,
                                  boolean active) {
        VillageState.Events e = village.events;
        // Events is rebuilt in full; every other field is carried over as it was, and only the
        // raid flag changes.
        Villages.setEvents(server, village, new VillageState.Events(
                e.ordersDay(), e.nextOrderId(), e.nextMarketDay(), e.caravanDay(),
                e.restorationUntil(), active));
    }

    // ---------------------------------------------------------------------
    // Defeat
    // ---------------------------------------------------------------------

    /**
     * Applies a lost raid: prosperity, the treasury and the villagers' wallets shrink.
     * Returns what the village's treasury lost.
     *
     * <p>What a village has built softens every part of the blow through
     * {@link VillageProjects.Effects#raidLoss}.</p>
     */
    public static long lost(class_3218 level, VillageState village) {
        MinecraftServer server = level.method_8503();
        VillagesConfig.Threats threats = Villages.config().threats();
        double raidLoss = VillageProjects.effects(village).raidLoss();

        // Prosperity drops by the configured share, scaled by the projects' raid loss.
        Villages.scaleProsperity(server, village, 1.0 - threats.raidLossProsperity() * raidLoss);

        // With raid loss 0.5 the treasury and wallets lose 0.25 of their value instead of 0.5.
        double share = LOSS_SHARE * raidLoss;
        long treasuryLost = Villages.loseTreasury(server, village, share);

        // Villagers of this bell lose the same share of their wallets.
        long today = VillagerPurchases.today(server);
        VillagerLedger ledger = VillagerLedger.get(server);
        class_4208 bell = class_4208.method_19443(village.dimension(), village.bell());
        for (class_1646 villager : level.method_18198(VILLAGERS,
                v -> v.method_5805()
                        && bell.equals(Villages.bellOf(v).orElse(null)))) {
            long wallet = VillagerPurchases.wallet(villager, today);
            // Rounded down: a cut that rounds to zero leaves everyone with their coin.
            long taken = (long) (wallet * Math.max(0.0, Math.min(1.0, share)));
            if (taken > 0) ledger.pay(villager.method_5667(), taken);
        }
        tell(level, village, Messages.tr("tradery.raid.lost",
                "%s lost the raid: its treasury lost %s and its villagers lost money",
                Villages.displayName(village), Messages.coins(treasuryLost)));
        return treasuryLost;
    }

    // ---------------------------------------------------------------------
    // Victory
    // ---------------------------------------------------------------------

    /** Applies a won raid: prosperity rises and a restoration starts. */
    public static void won(class_3218 level, VillageState village) {
        MinecraftServer server = level.method_8503();
        Villages.addProsperity(server, village, Villages.config().threats().raidWinProsperity());
        Villages.startRestoration(server, village, RESTORATION_DAYS);
        tell(level, village, Messages.tr("tradery.raid.won",
                "%s won the raid! The board asks for building materials to restore it",
                Villages.displayName(village)));
    }

    // ---------------------------------------------------------------------
    // Who hears
    // ---------------------------------------------------------------------

    /**
     * Sends the message to every player within {@link #NEWS_RADIUS} of the village bell.
     */
    private static void tell(class_3218 level, VillageState village, class_2561 message) {
        class_243 bell = class_243.method_24953(village.bell());
        double radiusSqr = (double) NEWS_RADIUS * NEWS_RADIUS;
        for (class_3222 player : level.method_18456()) {
            if (player.method_5707(bell) <= radiusSqr) player.method_43496(message);
        }
    }
}
