// Stand-in for DataFixerUpper 6's RecordBuilder: collects encoded map entries and their errors.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<T, T> entries = new LinkedHashMap<>();
    private String errors;
    // Set once an entry failed without a partial value: the built result then has no partial value either.
    private boolean broken;

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public DynamicOps<T> ops() {
        return ops;
    }

    public RecordBuilder<T> add(T key, T value) {
        if (!broken) entries.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, T value) {
        return add(ops.createString(key), value);
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(DataResult.success(ops.createString(key)), value);
    }

    public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
        DataResult<Pair<T, T>> entry = key.apply2(Pair::of, value);
        withErrorsFrom(entry);
        Optional<Pair<T, T>> pair = entry.resultOrPartial(e -> {});
        if (pair.isEmpty()) broken = true;
        else add(pair.get().getFirst(), pair.get().getSecond());
        return this;
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        // Only the message is kept and broken stays unset. In DataFixerUpper, an error without a
        // partial value also drops the builder's partial value.
        result.error().ifPresent(e -> errors = errors == null ? e.message() : DataResult.appendMessages(errors, e.message()));
        return this;
    }

    /**
     * Entries and errors stay after build, unlike DataFixerUpper's builders, which start afresh
     * once built.
     */
    public DataResult<T> build(T prefix) {
        DataResult<T> built = ops.mergeToMap(prefix, entries);
        if (errors == null) return built;
        String message = errors;
        boolean partial = !broken;
        return built.flatMap(map -> partial ? DataResult.error(() -> message, map) : DataResult.error(() -> message));
    }
}
