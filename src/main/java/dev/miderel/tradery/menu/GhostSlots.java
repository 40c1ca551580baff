package dev.miderel.tradery.menu;

import dev.miderel.tradery.vending.VendingTrades;

import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

/**
 * Helpers for ghost slots: clicking with a held stack stores a copy as a sample,
 * clicking with an empty cursor clears it. No items are moved.
 */
public final class GhostSlots {

    private GhostSlots() {
    }

    /**
     * Handles a click on a ghost slot. Only plain pickup clicks are handled;
     * a right click (button 1) stores a single item.
     */
    static void click(class_1703 menu, GhostSlot slot, int button, class_1713 type) {
        // Only plain pickup clicks change the sample; any other click type is ignored so it cannot
        // edit or move anything here.
        if (type != class_1713.field_7790) return;

        class_1799 carried = menu.method_34255();
        // An empty cursor clears the sample rather than storing an empty copy.
        if (carried.method_7960()) {
            slot.method_7673(class_1799.field_8037);
            return;
        }
        if (!slot.accepts(carried) || !acceptableSample(carried)) return;

        // A right click stores 1. Any other button stores the carried count capped at the max
        // stack size, so 40 of an item with a max of 16 stores 16.
        int amount = button == 1 ? 1 : Math.min(carried.method_7947(), carried.method_7914());
        slot.method_7673(carried.method_46651(amount));
    }

    /**
     * Sets a ghost slot of an open vending menu from a stack sent by the viewing player.
     */
    public static void setFromViewer(class_3222 player, class_1703 menu, int slotIndex, class_1799 carried) {
        // Only vending menus have ghost slots that may be set this way.
        if (!(menu instanceof VendingMenu)) {
            return;
        }
        // Bounds are checked before the slot lookup, and a viewer who may no longer use the menu
        // is ignored.
        if (slotIndex < 0 || slotIndex >= menu.field_7761.size() || !menu.method_7597(player)) return;
        if (!(menu.field_7761.get(slotIndex) instanceof GhostSlot slot) || !slot.method_7682()) return;
        // Rate-limited requests are dropped without a reply.
        if (!VendingTrades.allow(player)) return;

        if (carried.method_7960()) {
            slot.method_7673(class_1799.field_8037);
        } else if (slot.accepts(carried) && acceptableSample(carried)) {
            // The floor of 1 keeps the stored sample non-empty even if the sent count is 0 or
            // negative.
            slot.method_7673(carried.method_46651(Math.max(1, Math.min(carried.method_7947(), carried.method_7914()))));
        }
    }

    /**
     * Rejects samples whose NBT is larger than {@link #MAX_SAMPLE_BYTES}.
     */
    public static boolean acceptableSample(class_1799 stack) {
        // Stacks with no NBT are always accepted.
        if (!stack.method_7985()) {
            return true;
        }
        return stack.method_7969().method_47988() <= MAX_SAMPLE_BYTES;
    }

    /**
     * Changes the count of a ghost sample by {@code delta}, kept between 1 and the max stack size.
     */
    static void adjust(GhostSlot slot, int delta) {
        class_1799 sample = slot.method_7677();
        if (sample.method_7960()) return;

        // The result is clamped to the range 1 to the max stack size. A sample of 64 (max 64) with
        // a delta of +1 stays 64, and a sample of 1 with a delta of -1 stays 1.
        int amount = Math.max(1, Math.min(sample.method_7914(), sample.method_7947() + delta));
        slot.method_7673(sample.method_46651(amount));
    }

    /**
     * Upper limit on a sample's NBT size, checked in acceptableSample.
     */
    public static final int MAX_SAMPLE_BYTES = 2048;
}
