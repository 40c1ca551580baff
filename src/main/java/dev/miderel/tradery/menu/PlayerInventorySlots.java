/*
 * Registers the 27 main-inventory slots as three rows of nine, then the nine hotbar slots in one
 * row beneath them, passing each new slot to the caller's consumer.
 */
package dev.miderel.tradery.menu;

import java.util.function.Consumer;

import net.minecraft.class_1263;
import net.minecraft.class_1735;

/**
 * Adds the player's main inventory rows and hotbar to a menu.
 */
final class PlayerInventorySlots {
    private PlayerInventorySlots() {
    }

    static void add(Consumer<class_1735> register, class_1263 inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Main rows use inventory indices 9 to 35: row 0, column 0 is index 9 at (left,
                // top), and row 2, column 8 is index 35 at (left + 144, top + 36).
                register.accept(new class_1735(inventory, 9 + column + row * 9, left + column * SLOT_SIZE, top + row * SLOT_SIZE));
            }
        }
        // With top = 114 the hotbar sits at 114 + 54 + 4 = 172.
        int hotbarTop = top + 3 * SLOT_SIZE + HOTBAR_GAP;
        for (int column = 0; column < 9; column++) {
            register.accept(new class_1735(inventory, column, left + column * SLOT_SIZE, hotbarTop));
        }
    }

    static final int SLOT_SIZE = 18;
    static final int HOTBAR_GAP = 4;
}
