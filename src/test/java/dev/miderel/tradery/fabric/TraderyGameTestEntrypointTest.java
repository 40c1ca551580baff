/*
 * Checks that the game-test entrypoint hands the framework every test from TraderyGameTests.all,
 * in the same order, each named with the "tradery." prefix and no name twice.
 */
package dev.miderel.tradery.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.miderel.tradery.gametest.TraderyGameTests;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.minecraft.class_4529;
import net.minecraft.class_6303;

import org.junit.jupiter.api.Test;

class TraderyGameTestEntrypointTest {

    /** Found and called as the game-test framework does: the annotated method of a new entrypoint instance. */
    @Test
    void everyEntryIsHandedOverInOrderWithAUniqueName() throws Exception {
        // Exactly one public method may carry the provider annotation; it is called on a fresh
        // instance.
        List<Method> providers = Arrays.stream(TraderyGameTestEntrypoint.class.getMethods())
                .filter(m -> m.isAnnotationPresent(class_6303.class)).toList();
        assertEquals(1, providers.size());
        @SuppressWarnings("unchecked")
        Collection<class_4529> tests = (Collection<class_4529>) providers.get(0)
                .invoke(TraderyGameTestEntrypoint.class.getDeclaredConstructor().newInstance());

        List<String> names = tests.stream().map(Object::toString).toList();
        // 3 economy, 3 vending, 4 sources and the 96 of the other suites.
        assertEquals(106, names.size());
        assertEquals(TraderyGameTests.all().stream().map(e -> "tradery." + e.name()).toList(), names);
        // A set of the names only matches the list size when no name repeats.
        assertEquals(names.size(), new HashSet<>(names).size());
        // The list starts with the economy suite.
        assertEquals("tradery.economy_deposit_creates_money", names.get(0));
    }
}
