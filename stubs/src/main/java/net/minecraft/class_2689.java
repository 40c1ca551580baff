// Stand-in for Minecraft 1.20.1's StateManager (intermediary class_2689): builds every state of an owner from its properties.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class class_2689<O, S extends class_2688<O, S>> {
    private final List<class_2769<?>> properties;
    private final List<S> states;

    private class_2689(O owner, List<class_2769<?>> properties, class_2691<O, S> factory) {
        // Properties keep their add order here, while the game sorts them by name, so listed
        // properties and state order can differ.
        this.properties = List.copyOf(properties);
        List<Map<class_2769<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (class_2769<?> property : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.method_11898()) {
                    Map<class_2769<?>, Comparable<?>> m = new LinkedHashMap<>(combo);
                    m.put(property, value);
                    next.add(m);
                }
            }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> byEntries = new LinkedHashMap<>();
        for (Map<class_2769<?>, Comparable<?>> combo : combos) byEntries.put(combo, factory.create(owner, combo));
        for (S state : byEntries.values()) state.method_28496(byEntries);
        this.states = List.copyOf(byEntries.values());
    }

    public S method_11664() { return states.get(0); }

    public Collection<class_2769<?>> method_11659() { return properties; }

    public interface class_2691<O, S> {
        S create(O owner, Map<class_2769<?>, Comparable<?>> entries);
    }

    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final Map<String, class_2769<?>> properties = new LinkedHashMap<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        public class_2690<O, S> method_11667(class_2769<?>... added) {
            for (class_2769<?> p : added) {
                // Only duplicate names are rejected here; the game also rejects malformed names
                // and properties with fewer than two values.
                if (properties.containsKey(p.method_11899())) throw new IllegalArgumentException(owner + " has duplicate property: " + p);
                properties.put(p.method_11899(), p);
            }
            return this;
        }

        public class_2689<O, S> method_11668(class_2691<O, S> factory) {
            return new class_2689<>(owner, new ArrayList<>(properties.values()), factory);
        }
    }
}
