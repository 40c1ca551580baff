package dev.miderel.tradery.vending;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_1799;

/** Pure counting, subtraction, space, and placement over plain stack lists. No world, no dispatch. */
public final class StackMath {
    private StackMath() {
    }

    /** Components matter: a labeled diamond does not match a plain one. */
    public static boolean matches(class_1799 stack, class_1799 sample) {
        // Empty stacks never match, even against an empty sample.
        return !stack.method_7960() && !sample.method_7960() && class_1799.method_31577(stack, sample);
    }

    public static long count(List<class_1799> slots, class_1799 sample) {
        long total = 0;
        for (class_1799 s : slots) if (matches(s, sample)) total += s.method_7947();
        return total;
    }

    /** Room for `sample` in `slots`: free slots take a whole stack, matching slots take their shortfall. */
    public static long space(List<class_1799> slots, class_1799 sample) {
        if (sample.method_7960()) return 0;
        int max = sample.method_7914();
        long room = 0;
        for (class_1799 s : slots) {
            // Free slots count a full stack of the sample's max size, e.g. two free slots and a
            // 60-of-64 stack give 64 + 64 + 4 = 132.
            if (s.method_7960()) room += max;
            else if (matches(s, sample)) room += Math.max(0, max - s.method_7947());
        }
        return room;
    }

    /** Removes up to `amount`, last slot first: returns what was taken. */
    public static int take(List<class_1799> slots, class_1799 sample, int amount) {
        int left = amount;
        for (int i = slots.size() - 1; i >= 0 && left > 0; i--) {
            class_1799 s = slots.get(i);
            if (!matches(s, sample)) continue;
            int take = Math.min(left, s.method_7947());
            s.method_7934(take);
            // Emptied slots are replaced with the shared empty stack, so later checks see them as
            // free.
            if (s.method_7960()) slots.set(i, class_1799.field_8037);
            left -= take;
        }
        return amount - left;
    }

    /** Counts the items in non-empty stacks that pass `test`. */
    public static long countMatching(List<class_1799> slots, Predicate<class_1799> test) {
        long total = 0;
        for (class_1799 s : slots) if (!s.method_7960() && test.test(s)) total += s.method_7947();
        return total;
    }

    /**
     * Plain stacks first: labeled or enchanted items still get moved, only last,
     * where they are the least likely to be what the player meant to send.
     */
    public static int takeMatching(List<class_1799> slots, Predicate<class_1799> test, int amount) {
        int left = amount;
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            boolean plainOnly = pass == 0;
            for (int i = slots.size() - 1; i >= 0 && left > 0; i--) {
                class_1799 s = slots.get(i);
                // Pass 0 takes stacks without components, pass 1 takes the rest; both walk from
                // the last slot.
                if (s.method_7960() || s.method_7985() == plainOnly || !test.test(s)) continue;
                int take = Math.min(left, s.method_7947());
                s.method_7934(take);
                if (s.method_7960()) slots.set(i, class_1799.field_8037);
                left -= take;
            }
        }
        return amount - left;
    }

    /** Fills existing matching stacks first, then free slots: returns what fit. */
    public static int insert(List<class_1799> slots, class_1799 sample, int amount) {
        if (sample.method_7960()) return 0;
        int max = sample.method_7914();
        int left = amount;
        // Topping up runs over all matching stacks before any free slot is used, so items merge
        // before they spread.
        for (int i = 0; i < slots.size() && left > 0; i++) {
            class_1799 s = slots.get(i);
            if (!matches(s, sample) || s.method_7947() >= max) continue;
            int add = Math.min(left, max - s.method_7947());
            s.method_7933(add);
            left -= add;
        }
        for (int i = 0; i < slots.size() && left > 0; i++) {
            if (!slots.get(i).method_7960()) continue;
            int add = Math.min(left, max);
            // New stacks copy the sample, components included, with at most max items each.
            slots.set(i, sample.method_46651(add));
            left -= add;
        }
        return amount - left;
    }
}
