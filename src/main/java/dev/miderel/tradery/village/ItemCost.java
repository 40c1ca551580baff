package dev.miderel.tradery.village;

import java.util.Optional;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1935;
import net.minecraft.class_2512;

/**
 * One side of a trade's items: a stack (count stored on the stack). Matching requires at least the
 * stack's NBT, if it has any.
 */
public record ItemCost(class_1799 itemStack) {

    public ItemCost(class_1935 item, int amount) {
        this(new class_1799(item, amount));
    }

    public ItemCost(class_1935 item) {
        this(item, 1);
    }

    /** The first (required) cost of an offer. */
    public static ItemCost primary(class_1914 offer) {
        return new ItemCost(offer.method_8246());
    }

    /** The second (optional) cost of an offer, if it has one. */
    public static Optional<ItemCost> secondary(class_1914 offer) {
        // An empty second cost is treated as no second cost at all.
        return offer.method_8247().method_7960() ? Optional.empty() : Optional.of(new ItemCost(offer.method_8247()));
    }

    public class_1792 item() {
        return itemStack.method_7909();
    }

    public int count() {
        return itemStack.method_7947();
    }

    /** Whether {@code offered} is this item type and carries at least our NBT. */
    public boolean test(class_1799 offered) {
        if (!offered.method_31574(itemStack.method_7909())) {
            return false;
        }
        // Without NBT on our stack any stack of the item matches; with NBT the offered stack must
        // have NBT that contains ours, extra tags allowed.
        return !itemStack.method_7985() || offered.method_7985()
            && class_2512.method_10687(itemStack.method_7969(), offered.method_7969(), false);
    }
}
