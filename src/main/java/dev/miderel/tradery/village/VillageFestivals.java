package dev.miderel.tradery.village;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.VillagesConfig;

import net.minecraft.class_1646;
import net.minecraft.class_1671;
import net.minecraft.class_1781;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3709;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

/**
 * Village festivals: on a market day, within a daytime window, a village
 * of high enough level holds a festival once. The bell rings, every
 * villager wallet gets a bonus, village prosperity jumps, and firework
 * rockets launch around the bell while the window lasts.
 */
public final class VillageFestivals {
    private VillageFestivals() {}

    /** Ticks between festival checks (5 s). */
    static final int CHECK_TICKS = 100;

    /** First daytime tick of the festival window. */
    static final int START = 9_000;
    /** Daytime tick where the festival window ends. */
    static final int END = 12_000;

    /** Fireworks launch within this many blocks of the bell. */
    static final int FIREWORK_RADIUS = 6;
    /** Prosperity gained when the festival begins. */
    static final double PROSPERITY = 25.0;

    /** Festival rocket palette. */
    private static final int[] COLORS = {
        0xFFD75E, // gold
        0xFF5555, // red
        0x55FF55, // green
        0x5599FF, // blue
        0xFFFFFF, // white
        0xFF7AE0  // pink
    };

    /**
     * Whether {@code village} holds its festival right now: festivals are
     * enabled, it is inside the festival window of a market day, the
     * festival has not run today yet, and the village has the level for it.
     */
    public static boolean due(MinecraftServer server, VillageState village,
                              long dayTime, long today) {
        VillagesConfig.Festival config = Villages.config().festival();
        return config.enabled()
            && dayTime >= START && dayTime < END
            && village.festivalDay != today
            && Villages.level(village) >= config.minLevel()
            && VillageCommerce.isMarketDay(server, village);
    }

    /**
     * Level tick. Every {@link #CHECK_TICKS} during the festival window it
     * walks the known villages of this dimension whose bell is loaded,
     * starts each due festival, and fires a rocket for every village
     * celebrating today.
     */
    public static void onLevelTick(class_3218 level) {
        // The check is cheap and runs before dayTime or the village list is touched. With 100
        // ticks per check, a 3000-tick window gives about 30 checks, one rocket each per
        // celebrating village.
        if (level.method_8510() % CHECK_TICKS != 0 || !Villages.config().festival().enabled()) {
            return;
        }
        // Uses the overworld's time for every dimension, reduced to the time within one 24000-tick
        // day.
        long dayTime = level.method_8503().method_30002().method_8532() % 24_000L;
        if (dayTime < START || dayTime >= END) {
            return;
        }
        MinecraftServer server = level.method_8503();
        long today = VillagerPurchases.today(server);
        for (VillageState village : VillageEconomy.get(server).all()) {
            // Villages whose bell chunk is unloaded are skipped, and their festival starts later
            // in the window once the chunk loads.
            if (village.dimension() != level.method_27983()
                    || !village.census().known() || !level.method_8477(village.bell())) {
                continue;
            }
            if (due(server, village, dayTime, today)) {
                start(level, village, today);
            }
            // Checked after start, so the starting check also fires a rocket.
            if (village.festivalDay == today) {
                firework(level, village.bell());
            }
        }
    }

    /** Starts one village's festival: bell, bonus wallets, prosperity, announcement. */
    public static void start(class_3218 level, VillageState village, long today) {
        MinecraftServer server = level.method_8503();
        // The day is stamped first so `due` is false on every later check today, even if the rest
        // of start fails.
        village.festivalDay = today;
        VillageEconomy.get(server).method_80();

        // Ring the bell.
        class_2338 bell = village.bell();
        class_2680 state = level.method_8320(bell);
        // The bell only rings if the block is still a bell; a missing bell still gets the rest of
        // the festival.
        if (state.method_26204() instanceof class_3709 bellBlock) {
            bellBlock.method_33600(level, bell, state.method_11654(class_3709.field_16324));
        }

        int days = Villages.config().festival().walletBonusDays();
        if (days > 0) {
            VillagerLedger ledger = VillagerLedger.get(server);
            for (class_1646 villager : VillageBoard.villagers(level, village)) {
                // Saturating math keeps a large wage or day count from wrapping the wallet
                // negative. Example: a wage of 20 over 3 days adds 60.
                long bonus = Villages.saturatedMultiply(VillagerPurchases.dailyWage(villager), days);
                ledger.setWallet(villager.method_5667(),
                    Villages.saturatedAdd(VillagerPurchases.wallet(villager, today), bonus), today);
            }
        }

        Villages.addProsperity(server, village, PROSPERITY);
        VillagePresence.announceFestival(level, village, 64);

        // Compared against squared distance, so this is a 64-block radius matching the
        // announcement range.
        double radiusSqr = 64.0 * 64.0;
        for (class_3222 nearby : level.method_18456()) {
            if (nearby.method_5649(bell.method_10263() + 0.5, bell.method_10264(),
                    bell.method_10260() + 0.5) <= radiusSqr) {
                nearby.method_43496(Messages.tr("tradery.festival.started",
                    "Festival in %s! The villagers celebrate the market day with full wallets",
                    Villages.displayName(village)));
            }
        }
    }

    /** One festival rocket near the bell: flight 1-2, random shape and palette colours. */
    static void firework(class_3218 level, class_2338 bell) {
        class_5819 random = level.method_8409();
        // An offset from 0 to 2R, minus R, gives -R through +R; with R 6 that is 13 columns per
        // axis.
        int x = bell.method_10263() + random.method_43048(FIREWORK_RADIUS * 2 + 1) - FIREWORK_RADIUS;
        int z = bell.method_10260() + random.method_43048(FIREWORK_RADIUS * 2 + 1) - FIREWORK_RADIUS;
        // The rocket launches from the top surface at that column so it is not buried.
        int y = level.method_8624(class_2902.class_2903.field_13197, x, z);

        class_1799 rocket = new class_1799(class_1802.field_8639);
        // Half the time the first shape; otherwise an even split of the remaining two, a quarter
        // each.
        class_1781.class_1782 shape = random.method_43056()
            ? class_1781.class_1782.field_7977
            : random.method_43056()
            ? class_1781.class_1782.field_7973
            : class_1781.class_1782.field_7970;
        int color = COLORS[random.method_43048(COLORS.length)];
        int fade = COLORS[random.method_43048(COLORS.length)];
        class_2487 explosion = new class_2487();
        explosion.method_10567("Type", (byte) shape.method_7816());
        explosion.method_10539("Colors", new int[]{color});
        explosion.method_10539("FadeColors", new int[]{fade});
        explosion.method_10556("Trail", random.method_43056());
        explosion.method_10556("Flicker", random.method_43056());
        class_2499 explosions = new class_2499();
        explosions.add(explosion);
        class_2487 fireworks = rocket.method_7911("Fireworks");
        // Flight is 1 or 2.
        fireworks.method_10567("Flight", (byte) (1 + random.method_43048(2)));
        fireworks.method_10566("Explosions", explosions);

        level.method_8649(new class_1671(level, x + 0.5, y + 0.5, z + 0.5, rocket));
    }
}
