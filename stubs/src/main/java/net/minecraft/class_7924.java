// Stand-in for Minecraft 1.20.1's RegistryKeys (intermediary class_7924): the keys of the registries Tradery names.
package net.minecraft;

/**
 * This stub holds only the keys listed here, while the game's RegistryKeys declares a key for
 * every registry, such as enchantment and entity_type.
 */
public final class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = of("item");
    public static final class_5321<class_2378<class_1937>> field_41223 = of("dimension");
    public static final class_5321<class_2378<class_3828<?>>> field_41230 = of("worldgen/structure_processor");
    public static final class_5321<class_2378<class_3852>> field_41234 = of("villager_profession");
    public static final class_5321<class_2378<class_5497>> field_41247 = of("worldgen/processor_list");
    public static final class_5321<class_2378<class_3785>> field_41249 = of("worldgen/template_pool");
    public static final class_5321<class_2378<class_1959>> field_41236 = of("worldgen/biome");
    public static final class_5321<class_2378<class_6796>> field_41245 = of("worldgen/placed_feature");
    public static final class_5321<class_2378<class_6798<?>>> field_41246 = of("worldgen/placement_modifier_type");
    public static final class_5321<class_2378<class_2248>> field_41254 = of("block");
    public static final class_5321<class_2378<class_2591<?>>> field_41255 = of("block_entity_type");
    public static final class_5321<class_2378<class_3917<?>>> field_41207 = of("menu");

    private class_7924() {
    }

    private static <T> class_5321<class_2378<T>> of(String id) {
        return class_5321.method_29180(new class_2960(id));
    }
}
