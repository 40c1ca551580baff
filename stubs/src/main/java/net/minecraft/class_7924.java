// Stand-in for Minecraft 1.20.1's RegistryKeys (intermediary class_7924): the keys of the registries Tradery names.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_1792>> field_41197 = of("item");
    public static final class_5321<class_2378<class_1937>> field_41223 = of("dimension");
    public static final class_5321<class_2378<class_3852>> field_41234 = of("villager_profession");
    public static final class_5321<class_2378<class_5497>> field_41247 = of("worldgen/processor_list");
    public static final class_5321<class_2378<class_3785>> field_41249 = of("worldgen/template_pool");

    private class_7924() {
    }

    private static <T> class_5321<class_2378<T>> of(String id) {
        return class_5321.method_29180(new class_2960(id));
    }
}
