// Stand-in for Minecraft 1.20.1's HopperBlockEntity (intermediary class_2614): a 5-slot hopper that passes one item every 8 ticks.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_2614 extends class_2586 implements class_1263 {
    private class_2371<class_1799> inventory = class_2371.method_10213(5, class_1799.field_8037);
    private int transferCooldown = -1;

    public class_2614(class_2338 pos, class_2680 state) {
        super(class_2591.field_11888, pos, state);
    }

    @Nullable
    public static class_1263 method_11250(class_1937 world, class_2338 pos) {
        // Only block entities that are inventories count here; the game also finds
        // inventory-providing blocks, joins double chests and finds inventory entities at the
        // position.
        return world.method_8321(pos) instanceof class_1263 inventory ? inventory : null;
    }

    // Pushes one item into the inventory it faces, then pulls one from the inventory above.
    public static void method_31692(class_1937 world, class_2338 pos, class_2680 state, class_2614 hopper) {
        // Unlike the game, this ignores the hopper's enabled property, never picks up item
        // entities from above and never sets a cooldown on a hopper it fills.
        if (--hopper.transferCooldown > 0) return;
        hopper.transferCooldown = 0;
        boolean moved = false;
        class_2350 facing = state.method_11654(class_2377.field_11129);
        class_1263 target = method_11250(world, pos.method_10093(facing));
        if (target != null) moved = move(hopper, slots(hopper, null), target, facing.method_10153());
        class_1263 source = method_11250(world, pos.method_10084());
        if (source != null) moved |= move(source, slots(source, class_2350.field_11033), hopper, null);
        if (moved) {
            hopper.transferCooldown = 8;
            hopper.method_5431();
        }
    }

    private static boolean move(class_1263 from, int[] fromSlots, class_1263 to, @Nullable class_2350 side) {
        for (int slot : fromSlots) {
            class_1799 stack = from.method_5438(slot);
            if (stack.method_7960()) continue;
            if (side == null && from instanceof class_1278 sided && !sided.method_5493(slot, stack, class_2350.field_11033)) continue;
            class_1799 one = stack.method_46651(1);
            for (int target : slots(to, side)) {
                class_1799 there = to.method_5438(target);
                if (!to.method_5437(target, one) || to instanceof class_1278 sided && !sided.method_5492(target, one, side)) continue;
                if (there.method_7960()) {
                    to.method_5447(target, one);
                } else if (there.method_7947() < there.method_7914() && class_1799.method_31577(there, one)) {
                    there.method_7933(1);
                } else {
                    continue;
                }
                from.method_5434(slot, 1);
                to.method_5431();
                from.method_5431();
                return true;
            }
        }
        return false;
    }

    private static int[] slots(class_1263 inventory, @Nullable class_2350 side) {
        if (side != null && inventory instanceof class_1278 sided) return sided.method_5494(side);
        int[] all = new int[inventory.method_5439()];
        for (int i = 0; i < all.length; i++) all[i] = i;
        return all;
    }

    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        inventory = class_2371.method_10213(method_5439(), class_1799.field_8037);
        class_1262.method_5429(nbt, inventory);
        transferCooldown = nbt.method_10550("TransferCooldown");
    }

    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        class_1262.method_5427(nbt, inventory, true);
        nbt.method_10569("TransferCooldown", transferCooldown);
    }

    @Override
    public int method_5439() { return inventory.size(); }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : inventory) if (!stack.method_7960()) return false;
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) { return inventory.get(slot); }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 out = class_1262.method_5430(inventory, slot, amount);
        if (!out.method_7960()) method_5431();
        return out;
    }

    @Override
    public class_1799 method_5441(int slot) { return class_1262.method_5428(inventory, slot); }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        inventory.set(slot, stack);
        if (stack.method_7947() > method_5444()) stack.method_7939(method_5444());
        method_5431();
    }

    /**
     * Always true here, while the game refuses players too far from the block.
     */
    @Override
    public boolean method_5443(class_1657 player) { return true; }

    @Override
    public void method_5448() {
        for (int i = 0; i < inventory.size(); i++) inventory.set(i, class_1799.field_8037);
    }
}
