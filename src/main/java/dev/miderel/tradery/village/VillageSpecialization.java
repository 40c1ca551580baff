package dev.miderel.tradery.village;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2561;

/**
 * What a village chose to become: one of three fixed directions, each with an icon and a
 * translatable name.
 */
public enum VillageSpecialization {
    FARMING(class_1802.field_8861, "Farming"),
    CRAFTS(class_1802.field_8782, "Crafts"),
    TRADE(class_1802.field_8687, "Trade");

    private final class_1792 icon;
    private final String englishName;

    VillageSpecialization(class_1792 icon, String englishName) {
        this.icon = icon;
        this.englishName = englishName;
    }

    /** The stable, lowercase id, as matched by {@link #byId}. */
    public String id() {
        // Lower-cased with the root locale so the id stays the same on any system locale.
        return name().toLowerCase(Locale.ROOT);
    }

    public class_1792 icon() {
        return icon;
    }

    public class_2561 displayName() {
        // The English name is the fallback when the translation key has no entry.
        return class_2561.method_48321("tradery.specialization." + id(), englishName);
    }

    /** The translatable description, given the specialization's percentage. */
    public class_2561 description(int percent) {
        return class_2561.method_43469(
                "tradery.specialization." + id() + ".desc", percent);
    }

    /**
     * Matches the lowercase id exactly; "Farming" or any unknown string gives empty.
     */
    public static Optional<VillageSpecialization> byId(String id) {
        for (VillageSpecialization specialization : values()) {
            if (specialization.id().equals(id)) return Optional.of(specialization);
        }
        return Optional.empty();
    }
}
