// Stand-in for Minecraft 1.20.1's LootContextType (intermediary class_176): which parameters a loot context needs and allows.
package net.minecraft;

import java.util.Set;

public class class_176 {
    // Package-private: read by the parameter set's builder.
    final Set<class_169<?>> required;
    final Set<class_169<?>> allowed;

    public class_176(Set<class_169<?>> required, Set<class_169<?>> allowed) {
        this.required = Set.copyOf(required);
        this.allowed = Set.copyOf(allowed);
    }
}
