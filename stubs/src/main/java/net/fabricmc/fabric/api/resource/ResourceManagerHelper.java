// Stand-in for Fabric API's ResourceManagerHelper: keeps the reload listeners of each resource type for the host to run.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3264;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new ConcurrentHashMap<>();
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener existing : listeners) {
            if (existing.getFabricId().equals(listener.getFabricId())) {
                // A repeated id throws here; Fabric API logs a warning and skips the listener.
                throw new IllegalStateException("Tried to register resource reload listener " + listener.getFabricId() + " twice!");
            }
        }
        listeners.add(listener);
    }

    // Host side: the registered listeners, in registration order.
    public synchronized List<IdentifiableResourceReloadListener> getListeners() {
        return List.copyOf(listeners);
    }
}
