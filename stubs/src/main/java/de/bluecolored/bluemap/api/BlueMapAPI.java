// Stand-in for BlueMap's BlueMapAPI: the members Tradery calls, and the instance BlueMap registers while enabled.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.Optional;

public abstract class BlueMapAPI {
    private static BlueMapAPI instance;

    public static Optional<BlueMapAPI> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** Called by BlueMap (or a test) when it is enabled; false if another instance is already registered. */
    protected static synchronized boolean registerInstance(BlueMapAPI api) {
        if (instance != null) {
            return false;
        }
        // Only stores the instance here, unlike BlueMap, which also runs its onEnable listeners.
        instance = api;
        return true;
    }

    protected static synchronized boolean unregisterInstance(BlueMapAPI api) {
        if (instance != api) {
            return false;
        }
        instance = null;
        return true;
    }

    /** The BlueMap world for a server world, if BlueMap renders it. */
    public abstract Optional<BlueMapWorld> getWorld(Object world);

    public abstract Collection<BlueMapMap> getMaps();
}
