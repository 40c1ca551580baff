// Stand-in for Minecraft 1.20.1's PlayerInventory (intermediary class_1661): the members Tradery calls.
package net.minecraft;

import java.util.List;

public class class_1661 implements class_1263, class_1275 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7548 = class_2371.method_10213(4, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    private final List<class_2371<class_1799>> combined = List.of(field_7547, field_7548, field_7544);
    public int field_7545;
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    private int occupiedSlotWithRoomFor(class_1799 stack) {
        if (canStackAddMore(method_5438(field_7545), stack)) return field_7545;
        if (canStackAddMore(method_5438(40), stack)) return 40;
        for (int i = 0; i < field_7547.size(); i++) {
            if (canStackAddMore(field_7547.get(i), stack)) return i;
        }
        return -1;
    }

    private boolean canStackAddMore(class_1799 existing, class_1799 stack) {
        return !existing.method_7960() && class_1799.method_31577(existing, stack) && existing.method_7914() > 1
                && existing.method_7947() < existing.method_7914() && existing.method_7947() < method_5444();
    }

    private int emptySlot() {
        for (int i = 0; i < field_7547.size(); i++) {
            if (field_7547.get(i).method_7960()) return i;
        }
        return -1;
    }

    private int addStack(class_1799 stack) {
        int slot = occupiedSlotWithRoomFor(stack);
        if (slot == -1) slot = emptySlot();
        return slot == -1 ? stack.method_7947() : addStack(slot, stack);
    }

    private int addStack(int slot, class_1799 stack) {
        int remaining = stack.method_7947();
        class_1799 existing = method_5438(slot);
        if (existing.method_7960()) {
            existing = stack.method_46651(0);
            method_5447(slot, existing);
        }
        int moved = Math.min(remaining, Math.min(stack.method_7914(), method_5444()) - existing.method_7947());
        if (moved <= 0) return remaining;
        existing.method_7933(moved);
        return remaining - moved;
    }

    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        int before;
        do {
            before = stack.method_7947();
            stack.method_7939(addStack(stack));
        } while (!stack.method_7960() && stack.method_7947() < before);
        if (stack.method_7947() == before && field_7546.method_7337()) {
            stack.method_7939(0);
            return true;
        }
        return stack.method_7947() < before;
    }

    /**
     * Unlike the game's offerOrDrop, no slot update is sent to the client after a stack is placed
     * here, and a leftover that does not fit is dropped rather than kept.
     */
    public void method_7398(class_1799 stack) {
        while (!stack.method_7960()) {
            int slot = occupiedSlotWithRoomFor(stack);
            if (slot == -1) slot = emptySlot();
            if (slot == -1) {
                // Spawns a bare item entity at eye height less 0.3, without the pickup delay and
                // motion that the game's dropItem gives.
                class_1937 world = field_7546.method_37908();
                world.method_8649(new class_1542(world, field_7546.method_23317(), field_7546.method_23320() - 0.3,
                        field_7546.method_23321(), stack.method_7972()));
                stack.method_7939(0);
                return;
            }
            class_1799 part = stack.method_7971(stack.method_7914() - method_5438(slot).method_7947());
            part.method_7939(addStack(slot, part));
            stack.method_7933(part.method_7947());
            if (part.method_7947() > 0) {
                // No room after all: drop the rest.
                class_1937 world = field_7546.method_37908();
                world.method_8649(new class_1542(world, field_7546.method_23317(), field_7546.method_23320() - 0.3,
                        field_7546.method_23321(), stack.method_7972()));
                stack.method_7939(0);
            }
        }
    }

    private class_2371<class_1799> listFor(int slot) {
        for (class_2371<class_1799> list : combined) {
            if (slot < list.size()) return list;
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (class_2371<class_1799> list : combined) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    // writeNbt: each stack with its Slot as the game numbers them (main 0-35, armor from 100, the offhand 150).
    public class_2499 method_7384(class_2499 list) {
        for (int i = 0; i < method_5439(); i++) {
            if (method_5438(i).method_7960()) continue;
            class_2487 entry = new class_2487();
            entry.method_10567("Slot", (byte) (i < 36 ? i : i < 40 ? i - 36 + 100 : 150));
            list.add(method_5438(i).method_7953(entry));
        }
        return list;
    }

    // readNbt
    public void method_7397(class_2499 list) {
        method_5448();
        for (class_2520 element : list) {
            class_2487 entry = (class_2487) element;
            int slot = entry.method_10571("Slot") & 255;
            // Unlike the game's readNbt, this does not skip Slot bytes outside 0-35, 100-103 and
            // 150. For example, 104 gives 104 - 100 + 36 = 40, the offhand. Bytes 36-39 fill
            // armor, 40 and 151-255 also fill the offhand, and the setter ignores the rest.
            method_5447(slot < 100 ? slot : slot < 150 ? slot - 100 + 36 : 40, class_1799.method_7915(entry));
        }
    }

    @Override
    public class_1799 method_5438(int slot) {
        class_2371<class_1799> list = listFor(slot);
        return list == null ? class_1799.field_8037 : list.get(indexIn(slot));
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_2371<class_1799> list = listFor(slot);
        return list == null ? class_1799.field_8037 : class_1262.method_5430(list, indexIn(slot), amount);
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_2371<class_1799> list = listFor(slot);
        if (list == null) return class_1799.field_8037;
        class_1799 stack = list.get(indexIn(slot));
        if (stack.method_7960()) return class_1799.field_8037;
        list.set(indexIn(slot), class_1799.field_8037);
        return stack;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        class_2371<class_1799> list = listFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    @Override
    public int method_5439() {
        return field_7547.size() + field_7548.size() + field_7544.size();
    }

    @Override
    public boolean method_5442() {
        for (class_2371<class_1799> list : combined) {
            for (class_1799 stack : list) {
                if (!stack.method_7960()) return false;
            }
        }
        return true;
    }

    /**
     * Empty here, while the game's PlayerInventory counts each change in a change counter.
     */
    @Override
    public void method_5431() {
    }

    @Override
    public boolean method_5443(class_1657 player) {
        return !field_7546.method_31481() && player.method_5858(field_7546) <= 64.0;
    }

    @Override
    public void method_5448() {
        for (class_2371<class_1799> list : combined) list.clear();
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43471("container.inventory");
    }
}
