// Stand-in for REI's EntryStacks: wrapping an item stack as an entry.
package me.shedaniel.rei.api.common.util;

import me.shedaniel.rei.api.common.entry.EntryStack;

import net.minecraft.class_1799;

public final class EntryStacks {
    private EntryStacks() {
    }

    public static EntryStack<class_1799> of(class_1799 stack) {
        return () -> stack;
    }
}
