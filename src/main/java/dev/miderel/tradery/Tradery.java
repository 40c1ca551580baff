package dev.miderel.tradery;

import dev.miderel.tradery.api.TraderyApi;
import dev.miderel.tradery.registry.TraderyItems;
import dev.miderel.tradery.registry.TraderyWorldgen;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's common entry point: its id helper, its logger and the loader-independent start-up.
 */
public final class Tradery {

    /**
     * Named after the mod id and shared by the whole mod, so its lines are easy to find.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(TraderyApi.MOD_ID);

    private Tradery() {
    }

    /** An id in the mod's namespace. */
    public static class_2960 id(String path) {
        // Defers to the API helper, so ids made inside the mod and by API users always agree.
        return TraderyApi.id(path);
    }

    /** Loader-independent start-up, called once by the loader's initialiser after the platform is installed. */
    public static void init() {
        LOGGER.info("Tradery {} initialising", TraderyApi.API_VERSION);
        TraderyItems.init();
        TraderyWorldgen.init();
    }
}
