/*
 * Tests the public API. It checks that event listeners run by priority and that a cancel reaches
 * the poster, that Reason notes are truncated and transaction results report success, and that
 * AccountId survives codec round trips through JsonOps and class_2509.field_11560, with malformed
 * ids rejected.
 */
package dev.miderel.tradery.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import dev.miderel.tradery.api.event.EventPriority;
import dev.miderel.tradery.api.event.VendingPlacedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2509;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

class ApiTest {

    @Test
    void listenersRunByPriorityAndTheirCancelReachesThePoster() {
        // A position away from any other test. The listeners stay registered on the static EVENT,
        // and the == identity check makes them react only to this test's post.
        class_2338 pos = new class_2338(12345, 64, -12345);
        List<String> order = new ArrayList<>();
        VendingPlacedEvent.EVENT.register(EventPriority.LOW, e -> {
            if (e.pos() == pos) order.add("low saw " + e.cancelMessage().getString());
        });
        // Registered after the LOW listener but expected to run first, so the recorded order shows
        // priority rather than registration order.
        VendingPlacedEvent.EVENT.register(EventPriority.HIGHEST, e -> {
            if (e.pos() == pos) {
                order.add("highest");
                e.cancel(class_2561.method_43470("No shops in spawn"));
            }
        });

        // The first two constructor arguments are null; the listeners read only pos.
        VendingPlacedEvent posted = VendingPlacedEvent.EVENT.post(new VendingPlacedEvent(null, null, pos));

        assertEquals(List.of("highest", "low saw No shops in spawn"), order);
        assertTrue(posted.isCancelled());
        assertEquals("No shops in spawn", posted.cancelMessage().getString());
        // Uncancelling also clears the stored message.
        posted.setCancelled(false);
        assertFalse(posted.isCancelled());
        assertNull(posted.cancelMessage());
    }

    @Test
    void reasonNotesAreCutAt256AndResultsTellSuccessFromFailure() {
        class_2960 type = new class_2960("tradery", "test");
        // A 300-character note is cut to MAX_NOTE, and withNote cuts a 257-character note the same
        // way.
        Reason reason = Reason.of(type, "x".repeat(300));
        assertEquals(Reason.MAX_NOTE, reason.note().length());
        assertEquals(Reason.MAX_NOTE, reason.withNote("y".repeat(257)).note().length());
        // A Reason made without a note has a null note, not an empty one.
        assertNull(Reason.of(type).note());

        assertTrue(new TransactionResult.Success(UUID.randomUUID(), 5, 0, 1, 2).isSuccess());
        TransactionResult.Failure failure = TransactionResult.Failure.of(FailReason.INSUFFICIENT_FUNDS);
        assertFalse(failure.isSuccess());
        assertNull(failure.message());
    }

    @Test
    void accountIdsSurviveJsonAndNbtAndMalformedOnesAreErrors() {
        AccountId player = AccountId.player(UUID.fromString("5f1f9c2e-1b7a-4c7e-9a53-0a7f6a3c2d11"));
        AccountId system = AccountId.system(new class_2960("tradery", "server"));
        for (AccountId id : List.of(player, system)) {
            assertEquals(id, roundTrip(AccountId.CODEC, id, true));
            assertEquals(id, roundTrip(AccountId.CODEC, id, false));
        }
        // Each malformed id must produce a parse error rather than throw; the bad string doubles
        // as the assertion message.
        for (String bad : List.of("player:not-a-uuid", "system:Bad Id", "bank:gold", "")) {
            assertTrue(AccountId.CODEC.parse(JsonOps.INSTANCE, new JsonPrimitive(bad)).error().isPresent(), bad);
        }
    }

    /**
     * Encodes and then decodes with the same ops; orElseThrow turns any codec error into a test
     * failure.
     */
    private static <T> T roundTrip(Codec<T> codec, T value, boolean json) {
        return json
                ? codec.parse(JsonOps.INSTANCE, codec.encodeStart(JsonOps.INSTANCE, value).result().orElseThrow())
                        .result().orElseThrow()
                : codec.parse(class_2509.field_11560, codec.encodeStart(class_2509.field_11560, value).result().orElseThrow())
                        .result().orElseThrow();
    }
}
