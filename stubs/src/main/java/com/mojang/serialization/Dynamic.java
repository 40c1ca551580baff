// Stand-in for DataFixerUpper 6's Dynamic: a value paired with the ops that read it.
package com.mojang.serialization;

import java.util.Objects;

public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, convert(ops, outOps, value));
    }

    @SuppressWarnings("unchecked")
    public static <S, T> T convert(DynamicOps<S> inOps, DynamicOps<T> outOps, S input) {
        return Objects.equals(inOps, outOps) ? (T) input : inOps.convertTo(outOps, input);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Dynamic<?> d && ops.equals(d.ops) && value.equals(d.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ops, value);
    }

    @Override
    public String toString() {
        // Prints only the value; DFU prints the ops before it.
        return "Dynamic[" + value + "]";
    }
}
