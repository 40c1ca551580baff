// Stand-in for Minecraft 1.20.1's PointOfInterestStorage (intermediary class_4153): points of interest by position.
package net.minecraft;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public class class_4153 {
    private final Map<class_2338, class_6880<class_4158>> pois = new HashMap<>();

    public void method_19115(class_2338 pos, class_6880<class_4158> type) { pois.put(pos.method_10062(), type); }

    public void method_19112(class_2338 pos) { pois.remove(pos); }

    public boolean method_26339(class_5321<class_4158> type, class_2338 pos) {
        class_6880<class_4158> at = pois.get(pos);
        return at != null && at.method_40225(type);
    }

    // Nobody claims points of interest in the stand-in, so every occupation status matches.
    public Optional<class_2338> method_20006(Predicate<class_6880<class_4158>> typePredicate, class_2338 pos, int radius,
            class_4155 status) {
        double max = (double) radius * radius;
        return pois.entrySet().stream()
                .filter(e -> e.getKey().method_10262(pos) <= max && typePredicate.test(e.getValue()))
                .map(Map.Entry::getKey)
                .min(Comparator.comparingDouble(p -> p.method_10262(pos)));
    }

    public enum class_4155 {
        field_18489
    }
}
