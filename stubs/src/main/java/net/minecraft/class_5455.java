// Stand-in for Minecraft 1.20.1's DynamicRegistryManager (intermediary class_5455): the registries of a running game by key.
package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface class_5455 extends class_7225.class_7874 {
    <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key);

    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return this.<E>method_33310(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> class_7225.class_7226<T> method_46762(class_5321<? extends class_2378<? extends T>> key) {
        return this.<T>method_30530(key).method_46771();
    }

    interface class_6890 extends class_5455 {
    }

    // The given (data-driven) registries, plus every static registry of class_7923.
    class class_6891 implements class_6890 {
        private final Map<class_5321<?>, class_2378<?>> registries = new HashMap<>();

        public class_6891(List<? extends class_2378<?>> registries) {
            // Later registries with the same key replace earlier ones here; the game's
            // ImmutableImpl collects into an unmodifiable map, which throws on a duplicate key.
            registries.forEach(registry -> this.registries.put(registry.method_30517(), registry));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<class_2378<E>> method_33310(class_5321<? extends class_2378<? extends E>> key) {
            class_2378<?> registry = registries.get(key);
            // The game's ImmutableImpl does not fall back like this: it finds only the registries
            // it was given.
            if (registry == null) registry = class_7923.field_41167.method_10223(key.method_29177());
            return Optional.ofNullable((class_2378<E>) registry);
        }
    }
}
