package dev.miderel.tradery.api;

import net.minecraft.class_2960;

/**
 * Entry point for the Tradery public API: the mod id, the API version and the identifier helper.
 */
public final class TraderyApi {

    public static final String MOD_ID = "tradery";
    public static final String API_VERSION = "1.2.0";

    private TraderyApi() {
    }

    /** Builds an {@link class_2960 Identifier} under the {@code tradery} namespace. */
    public static class_2960 id(String path) {
        // Every id built here shares the tradery namespace; the path must be valid for an
        // Identifier.
        return new class_2960(MOD_ID, path);
    }

}
