// Stand-in for Minecraft 1.20.1's LootContextParameterSet (intermediary class_8567): a world and the parameters given for one loot roll.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class class_8567 {
    // Package-private: read by the loot context.
    final class_3218 world;
    final Map<class_169<?>, Object> parameters;

    class_8567(class_3218 world, Map<class_169<?>, Object> parameters) {
        this.world = world;
        this.parameters = Map.copyOf(parameters);
    }

    public static class class_8568 {
        private final class_3218 world;
        private final Map<class_169<?>, Object> parameters = new HashMap<>();

        public class_8568(class_3218 world) {
            this.world = world;
        }

        public <T> class_8568 method_51874(class_169<T> parameter, T value) {
            parameters.put(parameter, value);
            return this;
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public <T> T method_51876(class_169<T> parameter) {
            return (T) parameters.get(parameter);
        }

        public class_3218 method_51870() {
            return world;
        }

        public class_8567 method_51875(class_176 type) {
            // Each check stops at the first parameter that is not allowed or is missing and names
            // only that one, where the game's builder names every such parameter in its message.
            for (class_169<?> parameter : parameters.keySet()) {
                if (!type.allowed.contains(parameter)) {
                    throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + parameter);
                }
            }
            for (class_169<?> parameter : type.required) {
                if (!parameters.containsKey(parameter)) {
                    throw new IllegalArgumentException("Missing required parameters: " + parameter);
                }
            }
            return new class_8567(world, parameters);
        }
    }
}
