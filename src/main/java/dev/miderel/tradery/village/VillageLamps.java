package dev.miderel.tradery.village;

import dev.miderel.tradery.vending.TradePersistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1309;
import net.minecraft.class_1944;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3749;

import org.jetbrains.annotations.Nullable;

/**
 * Street lamps for villages with a street-lamp project: posts with a hanging
 * lantern along dark streets, or, when asked, a loose ring of standing lanterns
 * around the bell.
 */
public final class VillageLamps {
    /** Minimum grid spacing between posts, so the lamps read as a line rather than a fill. */
    public static final int SPACING = 10;
    /** Cap on new posts per pass. */
    public static final int MAX = 48;
    /** Block-light level above the street that counts as lit. */
    static final int LIT = 10;

    /** Fallback ring size for a village that has no usable street. */
    static final int BELL_POSTS = 8;
    /** Minimum spacing between posts in the bell fallback. */
    static final int BELL_SPACING = 5;

    /** Height of a street post, from the ground to the arm. */
    public static final int HEIGHT = 5;

    /** How often, in ticks, lit villages are checked. */
    static final int CHECK_TICKS = 20 * 60;

    /**
     * One lamp site: the ground block of the post, and the horizontal direction
     * the arm reaches (toward the street, so the lantern hangs over it).
     * {@code arm} is null for a bell-ring fallback post, where the lantern
     * stands on the post instead.
     */
    public record Lamp(class_2338 ground, @Nullable class_2350 arm) {}

    /** Day on which each village was last lit, by village key. */
    private static final Map<String, Long> LIT_DAY = new HashMap<>();

    private VillageLamps() {}

    /** One biome family's posts: a base block under the pole blocks. */
    record Style(class_2680 base, class_2680 pole) {}

    /* The post materials follow the village's pool. */
    static Style style(VillageState village) {
        return switch (VillageFunding.pool(village)) {
            case "desert" -> new Style(class_2246.field_10630.method_9564(), class_2246.field_10630.method_9564());
            case "savanna" -> new Style(class_2246.field_10625.method_9564(), class_2246.field_10144.method_9564());
            case "taiga" -> new Style(class_2246.field_9990.method_9564(), class_2246.field_10020.method_9564());
            case "snowy" -> new Style(class_2246.field_10252.method_9564(), class_2246.field_10020.method_9564());
            default -> new Style(class_2246.field_10625.method_9564(), class_2246.field_10620.method_9564());
        };
    }

    /**
     * Whether the village has a street-lamp project.
     */
    public static boolean lit(VillageState village) {
        for (String id : village.projects) {
            class_2960 key = class_2960.method_12829(id);
            if (key != null && VillageProjects.get(key)
                    .map(p -> p.action() == VillageProjects.Action.STREET_LAMPS)
                    .orElse(false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Where the posts go (pure scan). Lamps line the actual streets: dark street
     * blocks in the scan box, spaced out, with room for a post beside them and
     * open air above. Villages without usable streets fall back to a loose ring
     * around the bell when {@code aroundBell} is set.
     */
    public static List<Lamp> plan(class_3218 level, VillageState village, int radius,
            @Nullable class_3341 area, boolean aroundBell) {
        class_3341 box = VillageStreets.scanBox(level, village, radius, area);
        // Candidates are ordered by squared distance to the bell, then by x and z, so equal
        // distances still sort the same way on every pass.
        class_2338 bell = village.bell();
        // Nearest streets first.
        List<class_2338> streets = VillageStreets.streetTops(level, box);
        streets.sort(Comparator.<class_2338>comparingDouble(p -> p.method_10262(bell))
                .thenComparingInt(class_2382::method_10263).thenComparingInt(class_2382::method_10260));

        List<Lamp> lamps = new ArrayList<>();
        for (class_2338 top : streets) {
            if (lamps.size() >= MAX) {
                break;
            }
            // The post test uses the block above the street top, where a hanging lantern would
            // shine, rather than the street block itself.
            class_2338 post = top.method_10084();
            // A street top is skipped when it is already lit to LIT or more, or when it lies
            // inside the SPACING square of an earlier lamp.
            if (level.method_8314(class_1944.field_9282, post) >= LIT || tooNear(lamps, top, SPACING)) {
                continue;
            }
            for (class_2350 arm : class_2350.class_2353.field_11062) {
                // The post stands one block beside the street, and its arm points back the
                // opposite way so the lantern hangs over the street.
                class_2338 ground = top.method_10093(arm);
                class_2350 reach = arm.method_10153();
                // The first side with room for a post wins.
                if (fitsPost(level, box, ground, HEIGHT) && clearOver(level, box, top)) {
                    lamps.add(new Lamp(ground, reach));
                    break;
                }
            }
        }
        // No street lamps: fall back to a ring around the bell.
        if (lamps.isEmpty() && aroundBell) {
            // The bell ring is tried only when no street lamp fitted at all and the caller asked
            // for it; the daily tick never asks.
            for (class_2338 o : VillageFunding.ringOffsets(radius)) {
                if (lamps.size() >= BELL_POSTS) {
                    break;
                }
                // Offsets within one block of the bell on both axes are skipped, so no post crowds
                // the bell itself.
                if (Math.abs(o.method_10263()) < 2 && Math.abs(o.method_10260()) < 2) {
                    continue;
                }
                // The search starts one block below the bell's level at the ring offset and moves
                // from there to find the ground.
                class_2338 ground = groundNear(level, bell.method_10069(o.method_10263(), -1, o.method_10260()));
                if (ground != null && !tooNear(lamps, ground, BELL_SPACING)
                        && fitsPost(level, box, ground, HEIGHT - 1)
                        && level.method_8314(class_1944.field_9282, ground.method_10084()) < LIT) {
                    lamps.add(new Lamp(ground, null));
                }
            }
        }
        return lamps;
    }

    /**
     * The spacing is a square on x and z, ignoring height, so posts on different levels still
     * count as near.
     */
    private static boolean tooNear(List<Lamp> lamps, class_2338 pos, int spacing) {
        for (Lamp lamp : lamps) {
            if (Math.abs(lamp.ground().method_10263() - pos.method_10263()) < spacing
                    && Math.abs(lamp.ground().method_10260() - pos.method_10260()) < spacing) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches alternately below and above a ring position, within a few blocks,
     * for a non-air block with air on top.
     */
    @Nullable
    private static class_2338 groundNear(class_3218 level, class_2338 start) {
        for (int i = 0; i <= 8; i++) {
            // For i = 0..8 this gives dy = 0, 1, -1, 2, -2, 3, -3, 4, -4, so the nearest heights
            // are tried first.
            int dy = ((i + 1) / 2) * (i % 2 == 0 ? -1 : 1);
            class_2338 ground = start.method_10086(dy);
            // Stops at the first unloaded block and returns no ground, so the search never loads
            // chunks.
            if (!level.method_8477(ground)) {
                return null;
            }
            if (!level.method_8320(ground).method_26215() && level.method_8320(ground.method_10084()).method_26215()) {
                return ground;
            }
        }
        return null;
    }

    /**
     * One post gets a real footprint check: a sturdy dry top that is not a
     * street, open sky, no village building, room for the post, no fence gate
     * beside it, and no living entity in the way.
     */
    static boolean fitsPost(class_3218 level, class_3341 box, class_2338 ground, int height) {
        // The top of the post has to lie inside the scan box, so no lamp reaches past the area
        // that was scanned.
        if (!level.method_8477(ground) || !box.method_14662(ground.method_10086(height))) {
            return false;
        }
        class_2680 state = level.method_8320(ground);
        if (VillageStreets.isStreet(state)
                || !state.method_26206(level, ground, class_2350.field_11036)
                || !state.method_26227().method_15769()
                || !VillageFunding.solidGround(level, ground)) {
            return false;
        }
        // A motion-blocking height above the top of the ground block means something stands higher
        // over this column, such as a roof.
        if (level.method_8624(class_2902.class_2903.field_13197, ground.method_10263(), ground.method_10260())
                > ground.method_10264() + 1) {
            return false; // roof overhead
        }
        if (VillageFunding.inVillageBuilding(level, ground.method_10084())) {
            return false;
        }
        for (int dy = 1; dy <= height; dy++) {
            class_2680 above = level.method_8320(ground.method_10086(dy));
            // Air and replaceable plants are both accepted, except when they hold any fluid, such
            // as water.
            if (!above.method_26215() && (!above.method_45474() || !above.method_26227().method_15769())) {
                return false;
            }
        }
        // No fence gate beside the lower two pole blocks.
        for (class_2350 side : class_2350.class_2353.field_11062) {
            for (int dy = 1; dy <= 2; dy++) {
                class_2338 beside = ground.method_10086(dy).method_10093(side);
                if (level.method_8477(beside) && level.method_8320(beside).method_26204() instanceof class_2323) {
                    return false;
                }
            }
        }
        // The entity box covers the blocks from one above the ground up to the post height.
        return level.method_18467(class_1309.class,
                new class_238(ground.method_10084()).method_1012(0.0, height - 1, 0.0)).isEmpty();
    }

    /**
     * The blocks above the street, up to the post height, must be loaded air
     * inside the scan box, so the lantern hangs over open street.
     */
    private static boolean clearOver(class_3218 level, class_3341 box, class_2338 top) {
        for (int dy = 1; dy <= HEIGHT; dy++) {
            class_2338 pos = top.method_10086(dy);
            if (!box.method_14662(pos) || !level.method_8477(pos) || !level.method_8320(pos).method_26215()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds every planned lamp and returns how many were built.
     */
    public static int place(class_3218 level, VillageState village, List<Lamp> lamps) {
        Style style = style(village);
        // The arm lantern is placed in its hanging state, while the bell post uses a plain
        // standing lantern.
        class_2680 hangingLantern = class_2246.field_16541.method_9564().method_11657(class_3749.field_16545, true);
        class_2680 standingLantern = class_2246.field_16541.method_9564();

        for (Lamp lamp : lamps) {
            class_2338 ground = lamp.ground();
            // Every block this post touches, reshaped against its neighbours
            // once the post stands whole.
            List<class_2338> placed = new ArrayList<>();
            if (lamp.arm() != null) {
                set(level, ground.method_10086(1), style.base(), placed);
                // The pole rises to ground + HEIGHT, so the planned space and the built post agree.
                for (int dy = 2; dy <= HEIGHT; dy++) {
                    set(level, ground.method_10086(dy), style.pole(), placed);
                }
                class_2338 top = ground.method_10086(HEIGHT);
                set(level, top.method_10093(lamp.arm()), style.pole(), placed);
                set(level, top.method_10093(lamp.arm()).method_10074(), hangingLantern, placed);
            } else {
                // Bell fallback: a plain pole, lantern on top.
                set(level, ground.method_10086(1), style.base(), placed);
                set(level, ground.method_10086(2), style.pole(), placed);
                set(level, ground.method_10086(3), style.pole(), placed);
                set(level, ground.method_10086(4), standingLantern, placed);
            }
            // Shapes are updated only after the whole post is placed, so each block sees its final
            // neighbours; only blocks whose state changes are written again.
            for (class_2338 pos : placed) {
                class_2680 state = level.method_8320(pos);
                class_2680 shaped = class_2248.method_9510(state, level, pos);
                if (shaped != state) {
                    level.method_8652(pos, shaped, 3);
                }
            }
        }
        if (!lamps.isEmpty()) {
            // Only the first lamp's position is recorded, once for the whole batch.
            TradePersistence.traded(level, lamps.get(0).ground());
        }
        return lamps.size();
    }

    private static void set(class_3218 level, class_2338 pos, class_2680 state, List<class_2338> placed) {
        level.method_8652(pos, state, 3);
        // The position is stored as an immutable copy, so a mutable position passed in cannot
        // change it later.
        placed.add(pos.method_10062());
    }

    // ── daily upkeep ───────────────────────────────────────────────

    /**
     * Every CHECK_TICKS, lights the dark streets of each loaded village with a
     * street-lamp project, at most once per village and day.
     */
    public static void onLevelTick(class_3218 level) {
        // This runs only on ticks that are a multiple of CHECK_TICKS, once every 1200 ticks.
        if (level.method_8510() % CHECK_TICKS != 0) {
            return;
        }
        long day = VillagerPurchases.today(level.method_8503());
        for (VillageState village : VillageEconomy.get(level.method_8503()).all()) {
            if (village.dimension() != level.method_27983()
                    || !lit(village) || !level.method_8477(village.bell())) {
                continue;
            }
            Long last = LIT_DAY.get(village.key());
            if (last != null && last == day) {
                continue;
            }
            // The day is recorded before placing, so a pass that builds nothing still uses up that
            // village's day.
            LIT_DAY.put(village.key(), day);
            place(level, village, plan(level, village, Villages.config().boardRadius(), null, false));
        }
    }

    /** Forgets which villages were lit today. */
    public static void clear() {
        // The map holds only in-memory state, so clearing it lets every lit village be lit again
        // on the next check.
        LIT_DAY.clear();
    }
}
