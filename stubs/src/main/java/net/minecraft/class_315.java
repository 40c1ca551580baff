// Stand-in for Minecraft 1.20.1's GameOptions (intermediary class_315): the options Tradery reads.
package net.minecraft;

public class class_315 {
    public boolean field_1842;
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public final class_304 field_1822 = new class_304("key.inventory", class_3675.class_307.field_1668, 69, "key.categories.inventory");
}
