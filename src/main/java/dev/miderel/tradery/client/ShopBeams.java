package dev.miderel.tradery.client;

import dev.miderel.tradery.menu.ShopLedgerMenu;
import dev.miderel.tradery.network.TraderyPayloads;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4208;
import net.minecraft.class_5819;
import net.minecraft.class_638;

/**
 * Client side of the shop beams.
 *
 * <p>{@link dev.miderel.tradery.network.TraderyPayloads.ShopBeamPayload}
 * carries the pinned shop position. Pinning shows a message as feedback: it
 * names the block and the distance, or the dimension when the shop is
 * elsewhere.
 */
public final class ShopBeams {

    /** Beam lifetime: 30 seconds. */
    static final int DURATION_TICKS = 20 * 30;
    /** Simultaneously active beams; beyond this the oldest is evicted. */
    static final int MAX_BEAMS = 4;
    static final int HEIGHT = 40;
    private static final int PARTICLES_PER_PULSE = 8;

    private record Beam(class_4208 pos, long until) {}

    private static final List<Beam> BEAMS = new ArrayList<>();
    private static long ticks;

    private ShopBeams() {}

    /** Starts (or restarts) a beam at the pinned shop and reports where it is. */
    public static void onBeam(TraderyPayloads.ShopBeamPayload payload) {
        class_4208 pos = payload.pos();
        // Drop any beam already at this position first, so re-pinning the same shop restarts its
        // timer and never holds two entries for one spot.
        BEAMS.removeIf(beam -> beam.pos().equals(pos));
        // Evict the oldest beams to stay within the cap.
        while (BEAMS.size() >= MAX_BEAMS) {
            // The list stays in insertion order, so index 0 is always the oldest beam; the cap
            // counts the beam about to be added, so at most MAX_BEAMS remain.
            BEAMS.remove(0);
        }
        // Expiry is stored in the class's own tick count, not world time, so it keeps counting
        // across world changes until reset() is called.
        BEAMS.add(new Beam(pos, ticks + DURATION_TICKS));

        class_310 mc = class_310.method_1551();
        // The beam is recorded even without a player; only the close and the message need one.
        if (mc.field_1724 == null) {
            return;
        }
        // Close the ledger so the beam can be seen.
        if (mc.field_1724.field_7512 instanceof ShopLedgerMenu) {
            mc.field_1724.method_7346();
        }
        class_2338 at = pos.method_19446();
        String where = at.method_10263() + " " + at.method_10264() + " " + at.method_10260();
        // Distance is only meaningful in the same dimension; otherwise the message names the
        // dimension instead.
        if (mc.field_1687 != null && mc.field_1687.method_27983() == pos.method_19442()) {
            // Measured to the block's center; for a shop 3 blocks east and 4 north of the player
            // the message says 5.
            long distance = Math.round(Math.sqrt(
                    mc.field_1724.method_5649(at.method_10263() + 0.5, at.method_10264() + 0.5, at.method_10260() + 0.5)));
            mc.field_1724.method_7353(class_2561.method_43469("tradery.ledger.beam", where, distance), true);
        } else {
            mc.field_1724.method_7353(
                    class_2561.method_43469("tradery.ledger.beam_elsewhere", where, dimensionName(pos)), true);
        }
    }

    /** Readable dimension name: the plain vanilla three, with fallback for others. */
    public static class_2561 dimensionName(class_4208 pos) {
        String id = pos.method_19442().method_29177().toString();
        return switch (id) {
            case "minecraft:overworld" -> class_2561.method_43471("tradery.ledger.dim.overworld");
            case "minecraft:the_nether" -> class_2561.method_43471("tradery.ledger.dim.nether");
            case "minecraft:the_end" -> class_2561.method_43471("tradery.ledger.dim.end");
            // Any other dimension shows its raw id untranslated.
            default -> class_2561.method_43470(id);
        };
    }

    /** Expiry plus a rising column of particles every second tick. */
    public static void tick(class_310 mc) {
        // The counter advances even with no beams, so new expiry times stay relative to a steadily
        // running clock.
        ticks++;
        if (BEAMS.isEmpty()) {
            return;
        }
        // A beam expires on the tick its stored limit is reached, so it lives exactly
        // DURATION_TICKS ticks.
        BEAMS.removeIf(beam -> beam.until() <= ticks);

        class_638 level = mc.field_1687;
        // Expiry runs before this check, so beams still time out while the level is missing or the
        // game is paused.
        if (level == null || mc.method_1493() || ticks % 2 != 0) {
            return;
        }
        class_5819 random = level.method_8409();
        for (Beam beam : BEAMS) {
            // Beams in another dimension stay alive but draw nothing here.
            if (beam.pos().method_19442() != level.method_27983()) {
                continue;
            }
            class_2338 pos = beam.pos().method_19446();
            for (int i = 0; i < PARTICLES_PER_PULSE; i++) {
                // Spread over the beam's height above the block.
                double y = pos.method_10264() + 1.1 + random.method_43058() * HEIGHT;
                level.method_17452(
                        class_2398.field_11207, true,
                        pos.method_10263() + 0.5 + (random.method_43058() - 0.5) * 0.25,
                        y,
                        pos.method_10260() + 0.5 + (random.method_43058() - 0.5) * 0.25,
                        0.0, 0.02, 0.0);
            }
        }
    }

    /** Number of active beams. */
    public static int active() {
        return BEAMS.size();
    }

    /** Clears all beams. */
    public static void reset() {
        BEAMS.clear();
    }
}
