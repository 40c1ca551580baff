// Stand-in for Minecraft 1.20.1's TypeFilter (intermediary class_5575): narrows a B to a T, or null.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public interface class_5575<B, T extends B> {
    @Nullable
    T method_31796(B obj);

    Class<? extends B> method_31794();

    static <B, T extends B> class_5575<B, T> method_31795(Class<T> cls) {
        return new class_5575<B, T>() {
            @Nullable
            public T method_31796(B obj) { return cls.isInstance(obj) ? cls.cast(obj) : null; }
            public Class<? extends B> method_31794() { return cls; }
        };
    }
}
