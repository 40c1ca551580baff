/*
 * Defines the single HUD toggle key mapping, with its default key code from
 * class_3675.field_16237, and gathers it in ALL for registration.
 */
package dev.miderel.tradery.client;

import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * The mod's key mappings.
 */
public final class TraderyKeyMappings {

    /**
     * Category key passed as the last argument to TOGGLE_HUD's constructor.
     */
    public static final String CATEGORY = "key.category.tradery.main";

    /** Toggles the HUD. */
    public static final class_304 TOGGLE_HUD = new class_304(
            "key.tradery.toggle_hud",
            class_3675.class_307.field_1668,
            class_3675.field_16237.method_1444(),
            CATEGORY);

    /** All key mappings to register. */
    public static final List<class_304> ALL = List.of(TOGGLE_HUD);

    /**
     * Holds only static constants, so it is never instantiated.
     */
    private TraderyKeyMappings() {}
}
