// Stand-in for Minecraft 1.20.1's RegistryEntry (intermediary class_6880): a value, by registry reference or held directly.
package net.minecraft;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public interface class_6880<T> {
    T comp_349();

    boolean method_40225(class_5321<T> key);

    Optional<class_5321<T>> method_40230();

    boolean method_40220(class_6862<T> tag);

    static <T> class_6880<T> method_40223(T value) {
        return new class_6880<T>() {
            public T comp_349() { return value; }
            public boolean method_40225(class_5321<T> key) { return false; }
            public Optional<class_5321<T>> method_40230() { return Optional.empty(); }
            public boolean method_40220(class_6862<T> tag) { return false; }
            public boolean equals(Object o) { return o instanceof class_6880<?> e && e.method_40230().isEmpty() && Objects.equals(value, e.comp_349()); }
            public int hashCode() { return Objects.hashCode(value); }
            public String toString() { return "Direct{" + value + "}"; }
        };
    }

    // A registered value: one instance per registry entry, carrying the tags the registry gave it.
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;
        final Set<class_6862<T>> tags = new HashSet<>();

        /**
         * Always bound to both key and value here; the game's reference can exist before its value
         * is set, and comp_349 then throws.
         */
        class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() {
            return value;
        }

        @Override
        public boolean method_40225(class_5321<T> key) {
            return this.key == key;
        }

        @Override
        public Optional<class_5321<T>> method_40230() {
            return Optional.of(key);
        }

        @Override
        public boolean method_40220(class_6862<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
