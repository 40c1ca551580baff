package dev.miderel.tradery.village;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.vending.TradePersistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3341;
import net.minecraft.class_3449;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_7045;

import org.jetbrains.annotations.Nullable;

/**
 * Paved streets: once the streets project stands, the village's dirt paths become its pool's
 * pavement, and natural ground lying between two open streets is paved as well.
 *
 * <p>A slow sweep re-paves each paved village at most once a day.
 */
public final class VillageStreets {
    /** Id of the paved streets project. */
    public static final class_2960 PAVED = Tradery.id("paved_streets");
    /** Broken roads are joined up from the nearest surviving street within this many blocks. */
    static final int CONNECT_RANGE = 12;
    /** Margin added around the village structure's footprint when scanning. */
    static final int VILLAGE_MARGIN = 4;
    /** Ticks between re-pave checks; each village is still paved at most once a day. */
    static final int REPAVE_CHECK_TICKS = 1200;

    /**
     * Tracks the last day each village key was paved. It lives only in memory, so clear() or a
     * restart allows one more pass that day.
     */
    private static final Map<String, Long> PAVED_DAY = new HashMap<>();

    private VillageStreets() {
    }

    /** Are the village streets paved? (Has the project succeeded.) */
    public static boolean paved( VillageState village ) {
        // The projects are stored as strings; entries that fail to parse or match no project are
        // skipped.
        for (String id : village.projects) {
            class_2960 parsed = class_2960.method_12829(id);
            if (parsed != null && VillageProjects.get(parsed)
                    .map(project -> project.action() == VillageProjects.Action.PAVE_STREETS)
                    .orElse(false)) {
                return true;
            }
        }
        return false;
    }

    /** The pool's pavement, with rare pattern patches. */
    static class_2680 pavement( VillageState village, class_5819 random ) {
        // About 1 in 10 desert blocks and 1 in 8 elsewhere use the pattern variant instead of the
        // base block.
        class_2248 base = switch (VillageFunding.pool(village)) {
            case "desert" -> random.method_43048(10) == 0 ? class_2246.field_10361 : class_2246.field_10467;
            case "taiga", "snowy" -> random.method_43048(8) == 0 ? class_2246.field_9989 : class_2246.field_10445;
            default -> random.method_43048(8) == 0 ? class_2246.field_10056 : class_2246.field_10445;
        };
        return base.method_9564();
    }

    static boolean isStreet( class_2680 state ) {
        // Dirt path plus every block that pavement() can place, so paved streets still count as
        // streets.
        return state.method_27852(class_2246.field_10194) || state.method_27852(class_2246.field_10445)
                || state.method_27852(class_2246.field_9989) || state.method_27852(class_2246.field_10056)
                || state.method_27852(class_2246.field_10467) || state.method_27852(class_2246.field_10361);
    }

    /** Natural surface that paving may replace. */
    static boolean natural( class_2680 state ) {
        return state.method_27852( class_2246.field_10219) || state.method_27852(class_2246.field_10566)
                || state.method_27852(class_2246.field_10253)
                || state.method_27852( class_2246.field_10520) || state.method_26164( class_3481.field_29822)
                || state.method_26164(class_3481.field_15466)
                || state.method_27852( class_2246.field_10255);
    }

    /** No block directly overhead: the spot is open to the sky. */
    private static boolean underSky( class_3218 level, class_2338 pos ) {
        // The motion-blocking height is the Y just above the top blocker, so it is at most y+1
        // only when nothing above pos blocks.
        return level.method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260())
                <= pos.method_10264() + 1;
    }

    /**
     * Joins one broken footprint to the village's existing streets: a shallow L-shaped corridor
     * from the footprint towards a surviving street, laid over natural ground (and nothing else).
     *
     * @return how many blocks were paved
     */
    public static int connect( class_3218 level, VillageState village, class_3341 box ) {
        // The corridor starts at the box's bottom Y, treated as its ground level.
        int ground = box.method_35416();
        class_2338 target = nearestStreet(level, box, ground);
        if (target == null) {
            return 0;
        }
        class_5819 random = level.method_8409();
        boolean paved = paved(village);
        // The walk starts at the box point nearest to the target, clamped on each axis.
        int x = class_3532.method_15340(target.method_10263(), box.method_35415(), box.method_35418());
        int z = class_3532.method_15340(target.method_10260(), box.method_35417(), box.method_35420());
        int y = ground;
        int placed = 0;
        class_2338.class_2339 pos = new class_2338.class_2339();
        // Moves X first, then Z, one block per step, which gives the L shape.
        while (x != target.method_10263() || z != target.method_10260()) {
            if (x != target.method_10263()) {
                x += Integer.signum(target.method_10263() - x);
            } else {
                z += Integer.signum(target.method_10260() - z);
            }
            if (box.method_47593(x, ground, z)) {
                continue; // the footprint itself is not part of the corridor
            }
            if (x == target.method_10263() && z == target.method_10260()) {
                break; // reached the village's own street: joined
            }
            class_2338 top = naturalTop(level, pos.method_10103(x, y, z));
            if (top == null) {
                break; // a wall, a build, water: stop here, never pave over structures
            }
            // The corridor uses pavement only once the village is paved; otherwise it lays dirt
            // path.
            level.method_8652(top, paved
                    ? pavement(village, random) : class_2246.field_10194.method_9564(), 3);
            // Following the surface height lets the corridor climb or drop one block per step.
            y = top.method_10264();
            placed++;
        }
        return placed;
    }

    /**
     * The nearest village street outside a broken footprint, measured to the box rather than
     * the bell.
     */
    @Nullable
    public static class_2338 nearestStreet( class_3218 level, class_3341 box, int ground ) {
        class_2338 best = null;
        int bestDistance = Integer.MAX_VALUE;
        class_2338.class_2339 pos = new class_2338.class_2339();
        // Scans a ring CONNECT_RANGE wide around the box and skips cells inside it.
        for (int x = box.method_35415() - CONNECT_RANGE; x <= box.method_35418() + CONNECT_RANGE; x++) {
            for (int z = box.method_35417() - CONNECT_RANGE; z <= box.method_35420() + CONNECT_RANGE; z++) {
                if (x >= box.method_35415() && x <= box.method_35418()
                        && z >= box.method_35417() && z <= box.method_35420()) {
                    continue;
                }
                // Manhattan distance to the box edge, zero on each axis that lies within the box
                // span.
                int distance = Math.max(0, Math.max(box.method_35415() - x, x - box.method_35418()))
                        + Math.max(0, Math.max(box.method_35417() - z, z - box.method_35420()));
                // Pruning on distance before the block reads keeps the closest match, and the
                // first one found wins ties.
                if (distance >= bestDistance) {
                    continue;
                }
                // Y offsets -1 to 1 allow a one-block height change between the footprint and the
                // street.
                for (int dy = -1; dy <= 1; dy++) {
                    pos.method_10103(x, ground + dy, z);
                    if (level.method_8477(pos) && isStreet(level.method_8320(pos))
                            && level.method_8320(pos.method_10084()).method_26215() && underSky(level, pos)) {
                        best = pos.method_10062();
                        bestDistance = distance;
                        break;
                    }
                }
            }
        }
        return best;
    }

    /** The natural top block of this cell (itself, one below or one above) when paving is allowed there. */
    @Nullable
    static class_2338 naturalTop( class_3218 level, class_2338 pos ) {
        // Checks the level first, then below, then above, so a flat surface is preferred.
        for (int dy : new int[] { 0, -1, 1 }) {
            class_2338 at = pos.method_10086(dy);
            if (!level.method_8477(at)) {
                return null;
            }
            class_2680 state = level.method_8320(at);
            class_2680 above = level.method_8320(at.method_10084());
            if (isStreet(state) && above.method_26215()) {
                return null; // already a surviving street: walking can stop
            }
            // Snow covering is allowed and is removed so the surface can be paved.
            if (natural(state) && (above.method_26215() || above.method_27852(class_2246.field_10477))
                    && underSky(level, at)) {
                if (above.method_27852(class_2246.field_10477)) {
                    level.method_8652(at.method_10084(), class_2246.field_10124.method_9564(), 3);
                }
                return at.method_10062();
            }
        }
        return null;
    }

    /** The box around the bell, widened to the village structure's footprint, or clipped to `area` when given. */
    static class_3341 scanBox( class_3218 level, VillageState village, int radius, @Nullable class_3341 area ) {
        class_2338 bell = village.bell();
        // A vertical span of plus or minus 64 around the bell; the radius applies to X and Z.
        class_3341 box = new class_3341 (bell.method_10263() - radius, bell.method_10264() - 64,
                bell.method_10260() - radius, bell.method_10263() + radius, bell.method_10264() + 64, bell.method_10260() + radius);
        if (area == null) {
            // Without an area, the box grows to cover the whole village structure plus a margin,
            // when the bell stands inside one.
            class_3449 start = level.method_27056().method_41413(bell, class_7045.field_37045);
            if (start.method_16657()) {
                box = class_3341.method_35413(List.of(box, start.method_14969().method_35410(VILLAGE_MARGIN))).orElseThrow();
            }
            return box;
        }
        // With an area, the result is the intersection of both boxes; if they do not overlap, the
        // min/max can be inverted and the loops run zero times.
        return new class_3341 (Math.max(box.method_35415(), area.method_35415()), Math.max(box.method_35416(), area.method_35416()),
                Math.max(box.method_35417(), area.method_35417()), Math.min(box.method_35418(), area.method_35418()),
                Math.min(box.method_35419(), area.method_35419()), Math.min(box.method_35420(), area.method_35420()));
    }

    /** How many dirt path tops lie in the scan box right now. */
    public static int countStreets( class_3218 level, VillageState village, int radius, @Nullable class_3341 area ) {
        return streets(level, scanBox(level, village, radius, area)).size();
    }

    /** Every open street top in the box. */
    static List<class_2338> streetTops( class_3218 level, class_3341 box ) {
        List<class_2338> streets = new ArrayList<>();
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                class_2338 top = top(level, box, x, z);
                if (top != null && openStreet(level, top)) {
                    streets.add(top);
                }
            }
        }
        return streets;
    }

    /** The top block of a footprint column, or null when unloaded or outside the footprint. */
    @Nullable
    private static class_2338 top( class_3218 level, class_3341 box, int x, int z ) {
        class_2338 column = new class_2338 (x, box.method_35416(), z);
        // Unloaded columns are skipped so the scan never loads chunks.
        if (!level.method_22340(column)) {
            return null;
        }
        // The world-surface height is one above the top block, so subtract 1.
        class_2338 top = new class_2338 (x, level.method_8624(class_2902.class_2903.field_13203, x, z) - 1, z);
        // Tops above or below the box's Y range are ignored.
        return box.method_14662(top) ? top : null;
    }

    /** The column tops in the box that are dirt path. */
    private static List<class_2338> streets( class_3218 level, class_3341 box ) {
        List<class_2338> streets = new ArrayList<>();
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                class_2338 top = top(level, box, x, z);
                if (top != null && level.method_8320(top).method_27852(class_2246.field_10194)) {
                    streets.add(top);
                }
            }
        }
        return streets;
    }

    private static class_2680 state( class_3218 level, class_2338 pos ) {
        return level.method_8477(pos) ? level.method_8320(pos) : class_2246.field_10124.method_9564();
    }

    private static boolean openStreet( class_3218 level, class_2338 pos ) {
        return isStreet(state(level, pos)) && state(level, pos.method_10084()).method_26215();
    }

    /**
     * Paves the village's streets right now: every dirt path top becomes pavement, a path lying
     * in a dip between two higher streets is raised to their level, and natural ground between
     * two open streets is paved over.
     *
     * @return how many blocks were paved
     */
    public static int pave( class_3218 level, VillageState village, int radius, @Nullable class_3341 area ) {
        class_3341 box = scanBox(level, village, radius, area);
        List<class_2338> streets = streets(level, box);
        class_5819 random = level.method_8409();
        int changed = 0;
        // The street list is captured before any change, so the later passes see the original path
        // positions.
        for (class_2338 pos : streets) {
            level.method_8652(pos, pavement(village, random), 3);
            changed++;
        }
        // After the first pass the neighbours are pavement, which isStreet still matches.
        for (class_2338 pos : streets) {
            class_2338 raised = pos.method_10084();
            if (!dip(level, pos, class_2350.class_2351.field_11048) && !dip(level, pos, class_2350.class_2351.field_11051)) {
                continue;
            }
            // Raising needs empty space above, and that space must lie within the box.
            if (state(level, raised).method_26215() && box.method_14662(raised)) {
                level.method_8652(raised, pavement(village, random), 3);
                changed++;
            }
        }
        // This third pass reads the streets as changed by the first two passes.
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                class_2338 top = top(level, box, x, z);
                if (top == null || !natural(level.method_8320(top))) {
                    continue;
                }
                if (!gap(level, top, class_2350.class_2351.field_11048) && !gap(level, top, class_2350.class_2351.field_11051)) {
                    continue;
                }
                // a replaceable block without fluid on top is cleared before paving
                class_2680 above = state(level, top.method_10084());
                // Replaceable blocks holding fluid, such as submerged plants, are left alone, so
                // that water is not displaced.
                if (above.method_26215() || above.method_45474() && above.method_26227().method_15769()) {
                    if (!above.method_26215()) {
                        level.method_8652(top.method_10084(), class_2246.field_10124.method_9564(), 3);
                    }
                    level.method_8652(top, pavement(village, random), 3);
                    changed++;
                }
            }
        }
        return changed;
    }

    /** Streets one block higher on both sides along the axis: this path sits in a dip. */
    private static boolean dip( class_3218 level, class_2338 pos, class_2350.class_2351 along ) {
        class_2350 forward = class_2350.method_10169(along, class_2350.class_2352.field_11056);
        return isStreet(state(level, pos.method_10093(forward).method_10084()))
                && isStreet(state(level, pos.method_10093(forward.method_10153()).method_10084()));
    }

    /** Open street on BOTH sides along the axis. */
    private static boolean gap( class_3218 level, class_2338 pos, class_2350.class_2351 along ) {
        class_2350 forward = class_2350.method_10169(along, class_2350.class_2352.field_11056);
        return openStreet(level, pos.method_10093(forward))
                && openStreet(level, pos.method_10093(forward.method_10153()));
    }

    /** Re-pave sweep: at most once a day for each paved village whose bell is loaded. */
    public static void onLevelTick( class_3218 level ) {
        // The check runs once every REPAVE_CHECK_TICKS ticks of game time, 1200 by default.
        if (level.method_8510() % REPAVE_CHECK_TICKS != 0) {
            return;
        }
        long today = VillagerPurchases.today(level.method_8503());
        for (VillageState village : VillageEconomy.get(level.method_8503()).all()) {
            // The dimension compares by reference, which works when both keys are the same
            // registry instance.
            if (village.dimension() != level.method_27983() || !paved(village)
                    || !level.method_8477(village.bell())) {
                continue;
            }
            Long last = PAVED_DAY.get(village.key());
            if (last != null && last == today) {
                continue;
            }
            // Recorded before paving, so a pass that changes nothing still uses up the day.
            PAVED_DAY.put(village.key(), today);
            // Only a pass that actually changes blocks notifies TradePersistence.
            if (pave(level, village, Villages.config().boardRadius(), null) > 0) {
                TradePersistence.traded(level, village.bell());
            }
        }
    }

    public static void clear() {
        PAVED_DAY.clear();
    }
}
