// Stand-in for Minecraft 1.20.1's Registries (intermediary class_7923): the static registries, filled by whoever registers content.
package net.minecraft;

public final class class_7923 {
    /**
     * Nothing in this class registers entries into these registries, unlike the game's Registries,
     * which fills them with the vanilla content when the game starts.
     */
    public static final class_2378<class_2378<?>> field_41167 = new class_2370<>(class_5321.method_29180(new class_2960("root")));
    public static final class_7922<class_2248> field_41175 = defaulted("block", "air");
    public static final class_2378<class_1887> field_41176 = simple("enchantment");
    public static final class_7922<class_1299<?>> field_41177 = defaulted("entity_type", "pig");
    public static final class_7922<class_1792> field_41178 = defaulted("item", "air");
    public static final class_2378<class_2591<?>> field_41181 = simple("block_entity_type");
    public static final class_2378<class_3917<?>> field_41187 = simple("menu");
    public static final class_7922<class_3854> field_41194 = defaulted("villager_type", "plains");
    public static final class_7922<class_3852> field_41195 = defaulted("villager_profession", "none");
    public static final class_2378<class_3828<?>> field_41161 = simple("worldgen/structure_processor");
    public static final class_2378<class_6798<?>> field_41148 = simple("worldgen/placement_modifier_type");

    private class_7923() {
    }

    private static <T> class_7922<T> defaulted(String id, String defaultId) {
        class_2348<T> registry = new class_2348<>(defaultId, class_5321.method_29180(new class_2960(id)));
        class_2378.method_10230(field_41167, new class_2960(id), registry);
        return registry;
    }

    private static <T> class_2378<T> simple(String id) {
        class_2370<T> registry = new class_2370<>(class_5321.method_29180(new class_2960(id)));
        class_2378.method_10230(field_41167, new class_2960(id), registry);
        return registry;
    }
}
