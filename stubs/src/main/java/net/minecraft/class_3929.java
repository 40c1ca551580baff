// Stand-in for Minecraft 1.20.1's HandledScreens (intermediary class_3929): which screen opens for which menu type.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_3929 {
    private static final Map<class_3917<?>, class_3930<?, ?>> PROVIDERS = new HashMap<>();

    // getProvider
    @SuppressWarnings("unchecked")
    public static <T extends class_1703> class_3930<T, ?> method_17541(class_3917<T> type) {
        return (class_3930<T, ?>) PROVIDERS.get(type);
    }

    // U is bound by Screen alone (not also ScreenHandlerProvider): javac cannot type the mod's lambdas against an intersection bound.
    public static <M extends class_1703, U extends class_437> void method_17542(
            class_3917<? extends M> type, class_3930<M, U> provider) {
        if (PROVIDERS.put(type, provider) != null) {
            throw new IllegalStateException("Duplicate registration for " + type);
        }
    }

    @FunctionalInterface
    public interface class_3930<T extends class_1703, U extends class_437> {
        U method_17545(T handler, class_1661 inventory, class_2561 title);
    }
}
