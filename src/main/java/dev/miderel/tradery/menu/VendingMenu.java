package dev.miderel.tradery.menu;

import net.minecraft.class_2338;

/**
 * Menu bound to a shop block at a position.
 */
public interface VendingMenu {

    /**
     * Position of the shop block this menu is bound to.
     */
    class_2338 pos();
}
