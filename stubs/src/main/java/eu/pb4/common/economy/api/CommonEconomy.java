// Stand-in for the Common Economy API 1.1.1's CommonEconomy: the registry of economy providers other mods read.
package eu.pb4.common.economy.api;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class CommonEconomy {
    private static final Map<String, EconomyProvider> PROVIDERS = new HashMap<>();

    private CommonEconomy() {
    }

    /** Registers a provider under an id and returns it; registering the same id again replaces it. */
    public static <T extends EconomyProvider> T register(String providerId, T provider) {
        PROVIDERS.put(providerId, provider);
        return provider;
    }

    @Nullable
    public static EconomyProvider getProvider(String providerId) {
        return PROVIDERS.get(providerId);
    }
}
