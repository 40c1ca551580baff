// Stand-in for Fabric API's Event: holds listeners by phase and rebuilds its invoker in phase order.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import net.minecraft.class_2960;

public final class Event<T> {
    public static final class_2960 DEFAULT_PHASE = new class_2960("fabric", "default");
    private static final Comparator<class_2960> BY_ID = Comparator.comparing(class_2960::method_12832)
            .thenComparing(class_2960::method_12836);

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<class_2960, List<T>> listeners = new HashMap<>();
    private final Map<class_2960, Set<class_2960>> runsBefore = new HashMap<>();
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        rebuild();
    }

    public T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(class_2960 phase, T listener) {
        if (phase == null || listener == null) {
            throw new NullPointerException("Tried to register a null phase or listener");
        }
        listeners.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    public synchronized void addPhaseOrdering(class_2960 firstPhase, class_2960 secondPhase) {
        if (firstPhase.equals(secondPhase)) {
            throw new IllegalArgumentException("Tried to add a phase that depends on itself.");
        }
        runsBefore.computeIfAbsent(firstPhase, p -> new LinkedHashSet<>()).add(secondPhase);
        runsBefore.computeIfAbsent(secondPhase, p -> new LinkedHashSet<>());
        rebuild();
    }

    // Phases are sorted topologically; phases with no ordering between them run in identifier order (path, then namespace).
    private List<class_2960> sortedPhases() {
        Set<class_2960> phases = new TreeSet<>(BY_ID);
        phases.addAll(listeners.keySet());
        phases.addAll(runsBefore.keySet());
        Map<class_2960, Integer> incoming = new HashMap<>();
        phases.forEach(p -> incoming.put(p, 0));
        runsBefore.values().forEach(next -> next.forEach(p -> incoming.merge(p, 1, Integer::sum)));
        PriorityQueue<class_2960> ready = new PriorityQueue<>(BY_ID);
        phases.stream().filter(p -> incoming.get(p) == 0).forEach(ready::add);
        List<class_2960> sorted = new ArrayList<>();
        while (!ready.isEmpty()) {
            class_2960 phase = ready.poll();
            sorted.add(phase);
            for (class_2960 next : runsBefore.getOrDefault(phase, Set.of())) {
                if (incoming.merge(next, -1, Integer::sum) == 0) {
                    ready.add(next);
                }
            }
        }
        // Phases caught in an ordering cycle keep identifier order after the others.
        phases.stream().filter(p -> !sorted.contains(p)).forEach(sorted::add);
        // Fabric API instead merges each ordering cycle into one group that is sorted among the
        // other phases; here any phase ordered after a cycle member is also left for the end,
        // since its incoming count never reaches zero.
        return sorted;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> ordered = new ArrayList<>();
        sortedPhases().forEach(phase -> ordered.addAll(listeners.getOrDefault(phase, List.of())));
        invoker = invokerFactory.apply(ordered.toArray((T[]) Array.newInstance(type, 0)));
    }
}
