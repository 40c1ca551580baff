// Stand-in for Minecraft 1.20.1's Brain (intermediary class_4095): memories and activities; no AI runs on them.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_4095<E extends class_1309> {
    private final Map<class_4140<?>, Object> memories = new HashMap<>();
    private final Set<class_4168> coreActivities = Set.of(class_4168.field_18594);
    private final Set<class_4168> possibleActivities = new LinkedHashSet<>(Set.of(class_4168.field_18594, class_4168.field_18595));

    public boolean method_18896(class_4140<?> type) { return memories.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> method_18904(class_4140<U> type) { return Optional.ofNullable((U) memories.get(type)); }

    public <U> void method_18878(class_4140<U> type, U value) {
        if (value == null) memories.remove(type);
        else memories.put(type, value);
    }

    public <U> void method_18875(class_4140<U> type) { memories.remove(type); }

    public boolean method_18906(class_4168 activity) { return possibleActivities.contains(activity); }

    public void method_24526(class_4168 activity) {
        possibleActivities.clear();
        possibleActivities.addAll(coreActivities);
        possibleActivities.add(activity);
    }

    public Optional<class_4168> method_24538() {
        return possibleActivities.stream().filter(a -> !coreActivities.contains(a)).findFirst();
    }
}
