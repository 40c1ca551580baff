// Stand-in for Minecraft 1.20.1's VillagerGossips (intermediary class_4136): the members Tradery calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class class_4136 {
    private final Map<UUID, Map<class_4139, Integer>> entityReputation = new HashMap<>();

    public int method_19073(UUID target, Predicate<class_4139> gossipTypeFilter) {
        Map<class_4139, Integer> gossip = entityReputation.get(target);
        if (gossip == null) return 0;
        int value = 0;
        for (Map.Entry<class_4139, Integer> entry : gossip.entrySet()) {
            if (gossipTypeFilter.test(entry.getKey())) value += entry.getValue() * entry.getKey().field_18431;
        }
        return value;
    }

    public void method_19072(UUID target, class_4139 type, int value) {
        Map<class_4139, Integer> gossip = entityReputation.computeIfAbsent(target, id -> new EnumMap<>(class_4139.class));
        gossip.merge(type, value, (left, right) -> left + right > type.field_18432 ? Math.max(type.field_18432, left) : left + right);
        int merged = gossip.get(type);
        if (merged > type.field_18432) gossip.put(type, type.field_18432);
        if (merged < 2) gossip.remove(type);
        if (gossip.isEmpty()) entityReputation.remove(target);
    }
}
