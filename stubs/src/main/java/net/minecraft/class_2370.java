// Stand-in for Minecraft 1.20.1's SimpleRegistry (intermediary class_2370): a registry kept in plain maps.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;

public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
    private Map<class_6862<T>, List<class_6880<T>>> tags = new HashMap<>();

    public class_2370(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    synchronized void add(class_5321<T> entryKey, T value) {
        // Nothing here ever freezes the registry, so adds succeed at any time; Minecraft's
        // registries throw once frozen.
        class_2960 id = entryKey.method_29177();
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        class_6880.class_6883<T> entry = new class_6880.class_6883<>(entryKey, value);
        byId.put(id, entry);
        byValue.put(value, entry);
    }

    @Override
    public class_5321<? extends class_2378<T>> method_30517() {
        return key;
    }

    @Override
    @Nullable
    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> entry = byValue.get(value);
        return entry == null ? null : entry.method_40230().get().method_29177();
    }

    @Override
    @Nullable
    public T method_10223(@Nullable class_2960 id) {
        class_6880.class_6883<T> entry = id == null ? null : byId.get(id);
        return entry == null ? null : entry.comp_349();
    }

    @Override
    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    @Override
    public Optional<T> method_17966(@Nullable class_2960 id) {
        return Optional.ofNullable(id == null ? null : byId.get(id)).map(class_6880.class_6883::comp_349);
    }

    @Override
    public Codec<T> method_39673() {
        return class_2960.field_25139.flatXmap(
                id -> method_17966(id).map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key + ": " + id)),
                value -> {
                    class_6880.class_6883<T> entry = byValue.get(value);
                    return entry != null ? DataResult.success(entry.method_40230().get().method_29177())
                            : DataResult.error(() -> "Unknown registry element in " + key + ": " + value);
                });
    }

    @Override
    public Optional<class_6880.class_6883<T>> method_40264(class_5321<T> entryKey) {
        return Optional.ofNullable(byId.get(entryKey.method_29177()));
    }

    @Override
    public class_6880.class_6883<T> method_40290(class_5321<T> entryKey) {
        return method_40264(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key + ": " + entryKey));
    }

    @Override
    public class_6880<T> method_47983(T value) {
        class_6880.class_6883<T> entry = byValue.get(value);
        return entry != null ? entry : class_6880.method_40223(value);
    }

    @Override
    public Iterable<class_6880<T>> method_40286(class_6862<T> tag) {
        return List.copyOf(tags.getOrDefault(tag, List.of()));
    }

    @Override
    public synchronized void method_40257(Map<class_6862<T>, List<class_6880<T>>> newTags) {
        byId.values().forEach(entry -> entry.tags.clear());
        tags = new HashMap<>();
        // Here a direct holder stays in the tag without error and gets no back-link; Minecraft
        // throws for such members and for members of another registry.
        newTags.forEach((tag, members) -> {
            tags.put(tag, new ArrayList<>(members));
            for (class_6880<T> member : members) {
                if (member instanceof class_6880.class_6883<T> entry) entry.tags.add(tag);
            }
        });
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(class_6880.class_6883::comp_349).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
