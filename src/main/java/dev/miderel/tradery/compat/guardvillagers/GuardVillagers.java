package dev.miderel.tradery.compat.guardvillagers;

import dev.miderel.tradery.platform.Platform;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Soft integration with Guard Villagers ({@code guardvillagers}). Optional; {@link #prepareGuard}
 * does nothing unless {@link #available()} holds.
 */
public final class GuardVillagers {
    /**
     * Mod id checked by available(); also the namespace of the guard entity type id.
     */
    public static final String MOD_ID = "guardvillagers";
    static final class_2960 GUARD = new class_2960(MOD_ID, "guard");
    /**
     * Read by callers outside this class; nothing here uses it.
     */
    public static final int PER_WATCH_POST = 2;

    private GuardVillagers() {}

    /** True when Guard Villagers is loaded and its guard entity type is registered. */
    public static boolean available() {
        // Both checks are needed: the mod being loaded does not prove the guard type is
        // registered, and the lookup below must not miss.
        return Platform.get().isModLoaded(MOD_ID) && class_7923.field_41177.method_10250(GUARD);
    }

    /** Builds (but does not spawn) a Guard Villagers guard at the spot; null when unavailable. */
    @Nullable
    public static class_1297 prepareGuard(class_3218 level, double x, double y, double z) {
        if (!available()) return null;
        class_1299<?> type = class_7923.field_41177.method_10223(GUARD);
        class_1297 guard = type.method_5883(level);
        // The entity type may fail to build an entity; callers then get null, as when unavailable.
        if (guard == null) return null;
        // Random yaw in [0, 360) degrees, pitch level.
        guard.method_5808(x, y, z, level.method_8409().method_43057() * 360.0F, 0.0F);
        if (guard instanceof class_1308 mob) {
            // Only mobs get spawn initialisation, using the local difficulty at the guard's own
            // block position; other entity kinds are returned as placed.
            mob.method_5943(level, level.method_8404(mob.method_24515()), class_3730.field_16471, null, null);
        }
        return guard;
    }
}
