// Stand-in for Minecraft 1.20.1's Registry (intermediary class_2378): id <-> value maps with entries and tags.
package net.minecraft;

import com.mojang.serialization.Codec;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;

public interface class_2378<T> extends Iterable<T> {
    class_5321<? extends class_2378<T>> method_30517();

    @Nullable
    class_2960 method_10221(T value);

    @Nullable
    T method_10223(@Nullable class_2960 id);

    boolean method_10250(class_2960 id);

    Optional<T> method_17966(@Nullable class_2960 id);

    Codec<T> method_39673();

    Optional<class_6880.class_6883<T>> method_40264(class_5321<T> key);

    class_6880.class_6883<T> method_40290(class_5321<T> key);

    class_6880<T> method_47983(T value);

    Iterable<class_6880<T>> method_40286(class_6862<T> tag);

    // Sets the tags of this registry (tag -> member entries), replacing any set before.
    void method_40257(Map<class_6862<T>, List<class_6880<T>>> tags);

    default class_7225.class_7226<T> method_46771() {
        return this::method_40264;
    }

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        return method_39197(registry, class_5321.method_29179(registry.method_30517(), id), entry);
    }

    static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T entry) {
        ((class_2370<V>) registry).add(key, entry);
        return entry;
    }
}
