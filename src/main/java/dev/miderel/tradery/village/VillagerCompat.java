/*
 * Gives registry access to a villager's profession and type: professions come back as registry
 * holders, types as registry id strings, and a profession's display name is a translatable text
 * built from an entity translation key and the profession's id.
 */
package dev.miderel.tradery.village;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2561;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * Access to a villager's profession and type through the registries.
 */
public final class VillagerCompat {
    private VillagerCompat() {
    }

    public static class_6880<class_3852> profession(class_1646 villager) {
        return class_7923.field_41195.method_47983(villager.method_7231().method_16924());
    }

    public static class_6880<class_3852> holder(class_3852 profession) {
        return class_7923.field_41195.method_47983(profession);
    }

    public static String typeId(class_1646 villager) {
        // Delegates to the type overload, so both overloads yield the same id string.
        return typeId(villager.method_7231().method_16919());
    }

    public static String typeId(class_3854 type) {
        return class_7923.field_41194.method_10221(type).toString();
    }

    public static class_2561 name(class_6880<class_3852> profession) {
        // Only the id's path follows the dot and its namespace is dropped, so two professions that
        // share a path get the same translation key.
        return class_2561.method_43471(class_1299.field_6077.method_5882() + "."
                + class_7923.field_41195.method_10221(profession.comp_349()).method_12832());
    }
}
