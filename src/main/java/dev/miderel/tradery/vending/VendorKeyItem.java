package dev.miderel.tradery.vending;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

/** Key item checked when breaking vending machines; always rendered with a glint. */
public class VendorKeyItem extends class_1792 {

    public VendorKeyItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        return true;
    }
}
