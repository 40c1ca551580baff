package dev.miderel.tradery.client.screen;

import dev.miderel.tradery.menu.GhostSlot;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_465;

/**
 * Ghost-slot drop targets in screen coordinates. The screen reports
 * where it is; the rest piggybacks on Minecraft's own slot layout.
 */
public final class GhostTargets {

    public record Target(int slotIndex, int x, int y, GhostSlot slot) {}

    /** A tradery screen reports where it sits on the minecraft window. */
    public interface TraderyGhostScreen {
        int left();

        int top();
    }

    private GhostTargets() {}

    /** Ghost slots currently reachable on this screen. */
    public static List<Target> of(class_465<?> screen) {
        // Screens that do not report their position get no targets, since slot positions are
        // relative to the gui.
        if (!(screen instanceof TraderyGhostScreen tradery)) {
            return List.of();
        }
        List<Target> targets = new ArrayList<>();
        for (class_1735 slot : screen.method_17577().field_7761) {
            // Only active ghost slots count, so hidden or disabled ones never take drops.
            if (slot instanceof GhostSlot ghost && ghost.method_7682()) {
                targets.add(new Target(
                        slot.field_7874,
                        tradery.left() + slot.field_7873,
                        tradery.top() + slot.field_7872,
                        ghost));
            }
        }
        return targets;
    }

    /** Whether the target accepts the item, without sending anything. */
    public static boolean accepts(Target target, class_1799 stack) {
        return target.slot().accepts(stack);
    }

    /** Puts a copy of the stack, clamped to 1..max stack size, into the slot and tells the server. */
    public static void drop(class_465<?> screen, Target target, class_1799 stack) {
        // A count of 0 becomes 1 and a count over the stack limit becomes the limit, e.g. 100
        // ender pearls become 16.
        class_1799 sample = stack.method_46651(Math.max(1,
                Math.min(stack.method_7947(), stack.method_7914())));
        // The slot is set on the client at once so it shows the item before the server applies the
        // same sample.
        target.slot().method_7673(sample);
        Platform.get().sendToServer(new TraderyPayloads.GhostSamplePayload(
                screen.method_17577().field_7763, target.slotIndex(), sample));
    }
}
