// Stand-in for Minecraft 1.20.1's RegistryOps (intermediary class_6903): DynamicOps that forward to another and carry the registries.
package net.minecraft;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    /**
     * Stored but never read in this stub; in the game, registry-aware codecs get entry and tag
     * lookups from these registries through the ops.
     */
    private final class_7225.class_7874 registries;

    private class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        return new class_6903<>(delegate, registries);
    }

    // ---- DynamicOps, forwarded to the wrapped ops (so NbtOps still makes typed numbers) ----
    @Override public T empty() { return delegate.empty(); }
    /**
     * Members not forwarded here, such as createByteList, createLongList and compressMaps, fall to
     * DynamicOps defaults; the game forwards them too, so here NbtOps gives a plain list where it
     * would give a typed array.
     */
    @Override public <U> U convertTo(DynamicOps<U> outOps, T input) { return delegate.convertTo(outOps, input); }
    @Override public DataResult<Number> getNumberValue(T input) { return delegate.getNumberValue(input); }
    @Override public T createNumeric(Number i) { return delegate.createNumeric(i); }
    @Override public T createByte(byte value) { return delegate.createByte(value); }
    @Override public T createShort(short value) { return delegate.createShort(value); }
    @Override public T createInt(int value) { return delegate.createInt(value); }
    @Override public T createLong(long value) { return delegate.createLong(value); }
    @Override public T createFloat(float value) { return delegate.createFloat(value); }
    @Override public T createDouble(double value) { return delegate.createDouble(value); }
    @Override public DataResult<Boolean> getBooleanValue(T input) { return delegate.getBooleanValue(input); }
    @Override public T createBoolean(boolean value) { return delegate.createBoolean(value); }
    @Override public DataResult<String> getStringValue(T input) { return delegate.getStringValue(input); }
    @Override public T createString(String value) { return delegate.createString(value); }
    @Override public DataResult<T> mergeToPrimitive(T prefix, T value) { return delegate.mergeToPrimitive(prefix, value); }
    @Override public DataResult<T> mergeToList(T list, T value) { return delegate.mergeToList(list, value); }
    @Override public DataResult<T> mergeToList(T list, List<T> values) { return delegate.mergeToList(list, values); }
    @Override public DataResult<T> mergeToMap(T map, T key, T value) { return delegate.mergeToMap(map, key, value); }
    @Override public DataResult<T> mergeToMap(T map, Map<T, T> values) { return delegate.mergeToMap(map, values); }
    @Override public DataResult<Stream<Pair<T, T>>> getMapValues(T input) { return delegate.getMapValues(input); }
    @Override public T createMap(Stream<Pair<T, T>> map) { return delegate.createMap(map); }
    @Override public DataResult<MapLike<T>> getMap(T input) { return delegate.getMap(input); }
    @Override public DataResult<T> get(T input, String key) { return delegate.get(input, key); }
    @Override public DataResult<Stream<T>> getStream(T input) { return delegate.getStream(input); }
    @Override public T createList(Stream<T> input) { return delegate.createList(input); }
    @Override public DataResult<IntStream> getIntStream(T input) { return delegate.getIntStream(input); }
    @Override public T createIntList(IntStream input) { return delegate.createIntList(input); }
    @Override public T remove(T input, String key) { return delegate.remove(input, key); }
}
