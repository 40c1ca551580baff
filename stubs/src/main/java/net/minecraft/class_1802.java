// Stand-in for Minecraft 1.20.1's Items (intermediary class_1802): the items Tradery and its data packs name, registered in the item registry.
package net.minecraft;

public class class_1802 {
    /**
     * Each item but the firework rocket is a plain item: in the game, stone, planks, logs, wool
     * and the other blocks here are block items tied to their blocks, and foods like bread carry
     * food properties.
     */
    public static final class_1792 field_8162 = register("air", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_20391 = register("stone", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_20412 = register("cobblestone", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8118 = register("oak_planks", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8113 = register("spruce_planks", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8842 = register("jungle_planks", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8651 = register("acacia_planks", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8583 = register("oak_log", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8684 = register("spruce_log", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8831 = register("dirt", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8858 = register("sand", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8280 = register("glass", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8536 = register("bookshelf", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8542 = register("bedrock", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8782 = register("anvil", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8810 = register("torch", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_19049 = register("lime_wool", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8687 = register("emerald", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8229 = register("bread", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8279 = register("apple", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8407 = register("paper", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8600 = register("stick", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8861 = register("wheat", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8179 = register("carrot", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8071 = register("golden_carrot", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8373 = register("cooked_cod", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8745 = register("leather", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8620 = register("iron_ingot", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8713 = register("coal", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8725 = register("redstone", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8261 = register("cooked_porkchop", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8477 = register("diamond", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8107 = register("arrow", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8529 = register("book", new class_1792(new class_1792.class_1793()));
    public static final class_1792 field_8598 = register("enchanted_book", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8639 = register("firework_rocket", new class_1781(new class_1792.class_1793()));
    public static final class_1792 field_8463 = register("golden_apple", new class_1792(new class_1792.class_1793()));
    /**
     * Only a stack size of one is set; the game's diamond sword is a sword item with durability.
     */
    public static final class_1792 field_8802 = register("diamond_sword", new class_1792(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 field_8086 = register("villager_spawn_egg", new class_1792(new class_1792.class_1793()));

    // The vanilla data pack's item tags that the mod's data names, with the members above.
    static {
        java.util.function.Function<class_1792, class_6880<class_1792>> holder = class_7923.field_41178::method_47983;
        // Binds the wool tag to lime wool alone and logs to oak and spruce logs; the vanilla tags
        // hold every wool colour and many more logs.
        class_7923.field_41178.method_40257(java.util.Map.of(
                class_6862.method_40092(class_7924.field_41197, new class_2960("wool")), java.util.List.of(holder.apply(field_19049)),
                class_6862.method_40092(class_7924.field_41197, new class_2960("logs")),
                java.util.List.of(holder.apply(field_8583), holder.apply(field_8684))));
    }

    private static class_1792 register(String id, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960(id), item);
    }
}
