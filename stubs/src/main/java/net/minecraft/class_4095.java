// Stand-in for Minecraft 1.20.1's Brain (intermediary class_4095): memories and activities; its tick runs only the walk to WALK_TARGET.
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

    /**
     * True only while a value is held. In the game it is true for any module the brain was built
     * with, set or not.
     */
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

    // tick: the walk task, plainly. A mob within its walk target's completion range (blocks, Manhattan) forgets the
    // target; otherwise it moves straight toward the target block's centre at 0.3 × the target's speed a tick (no
    // pathfinding).
    public void method_19542(class_3218 world, E entity) {
        class_4142 target = (class_4142) memories.get(class_4140.field_18445);
        if (target == null) return;
        class_2338 pos = target.method_19094().method_18989();
        if (pos.method_19455(entity.method_24515()) <= target.method_19096()) {
            memories.remove(class_4140.field_18445);
            return;
        }
        double dx = pos.method_10263() + 0.5 - entity.method_23317(), dy = pos.method_10264() - entity.method_23318();
        double dz = pos.method_10260() + 0.5 - entity.method_23321();
        double step = Math.min(1, 0.3 * target.method_19095() / Math.sqrt(dx * dx + dy * dy + dz * dz));
        entity.method_5814(entity.method_23317() + dx * step, entity.method_23318() + dy * step, entity.method_23321() + dz * step);
    }
}
