/*
 * Fixed-size inventory whose slots start as empty stacks and keep that count for their lifetime.
 * Out-of-range reads return the empty stack instead of throwing.
 */
package dev.miderel.tradery.vending;

import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2371;

/**
 * Simple backing inventory for container based vending machines. The size is
 * chosen by the caller; every change is reported through {@code onChanged}.
 */
public final class VendingContainer implements class_1263 {

    private final class_2371<class_1799> items;
    /**
     * Run by method_5431, which the mutating methods call to report changes.
     */
    private final Runnable onChanged;

    public VendingContainer(int size, Runnable onChanged) {
        this.items = class_2371.method_10213(size, class_1799.field_8037);
        this.onChanged = onChanged;
    }

    public class_2371<class_1799> getItems() {
        return items;
    }

    @Override
    public int method_5439() {
        return items.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : items) {
            if (!stack.method_7960()) return false;
        }
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : class_1799.field_8037;
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        // The callback runs only when the returned stack is non-empty, so taking from an empty
        // slot reports nothing.
        class_1799 removed = class_1262.method_5430(items, slot, amount);
        if (!removed.method_7960()) method_5431();
        return removed;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 stack = items.get(slot);
        if (stack.method_7960()) return class_1799.field_8037;
        items.set(slot, class_1799.field_8037);
        return stack;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        items.set(slot, stack);
        // The stack is stored first and then trimmed in place, so the stored object ends up
        // clamped; for example, 80 items with a limit of 64 are stored as 64.
        if (!stack.method_7960() && stack.method_7947() > method_5444()) {
            stack.method_7939(method_5444());
        }
        method_5431();
    }

    @Override
    public void method_5431() {
        onChanged.run();
    }

    @Override
    public boolean method_5443(class_1657 player) {
        // Any player may use this container, with no distance or owner check here.
        return true;
    }

    @Override
    public void method_5448() {
        // The list resets each slot to the empty stack and keeps its size.
        items.clear();
        method_5431();
    }
}
