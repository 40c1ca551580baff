// Stand-in for the Common Economy API's CommonEconomy: the registry of economy providers other mods read.
package eu.pb4.common.economy.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public final class CommonEconomy {
    private static final Map<String, EconomyProvider> PROVIDERS = new LinkedHashMap<>();

    private CommonEconomy() {
    }

    /** Registers a provider under an id; registering the same id again replaces it. */
    public static void register(String id, EconomyProvider provider) {
        PROVIDERS.put(id, provider);
    }

    @Nullable
    public static EconomyProvider getProvider(String id) {
        return PROVIDERS.get(id);
    }

    public static Set<String> getProviderIds() {
        return Collections.unmodifiableSet(PROVIDERS.keySet());
    }
}
