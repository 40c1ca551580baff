/*
 * Checks CodecSavedData with a saved-data class holding one int. Saving must merge the codec's
 * field into the existing compound and keep other keys. The factory's deserializer must read the
 * value back or, when parsing fails, return the fallback supplier's instance and print an error
 * naming the data.
 */
package dev.miderel.tradery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.class_18;
import net.minecraft.class_2487;

import org.junit.jupiter.api.Test;

class CodecSavedDataTest {

    /** Saved data holding one number. */
    static final class Counter extends class_18 {
        /**
         * Maps the single int field "count" to and from Counter through its constructor and its
         * count field.
         */
        static final Codec<Counter> CODEC = Codec.INT.fieldOf("count").xmap(Counter::new, c -> c.count).codec();
        final int count;

        Counter(int count) {
            this.count = count;
        }

        @Override
        public class_2487 method_75(class_2487 tag) {
            // Writes through CodecSavedData.save into the tag it is given rather than into a new
            // one, which is what the merge test depends on.
            return CodecSavedData.save(CODEC, this, tag);
        }
    }

    @Test
    void savedDataIsMergedIntoTheCompoundAndReadBack() {
        class_2487 tag = new class_2487();
        // A stale "count" and an unrelated "other" key: afterwards the first must be overwritten
        // with 42 and the second left as it was.
        tag.method_10569("count", 1);
        tag.method_10582("other", "kept");

        new Counter(42).method_75(tag);

        assertEquals(42, tag.method_10550("count"));
        assertEquals("kept", tag.method_10558("other"));
        CodecSavedData.Factory<Counter> factory = CodecSavedData.factory("counter", Counter.CODEC, () -> new Counter(0));
        assertEquals(42, factory.deserializer().apply(tag).count);
    }

    @Test
    void aCompoundThatDoesNotParseGivesTheEmptyInstanceAndLogsTheError() {
        class_2487 broken = new class_2487();
        // A string where Codec.INT expects a number, so parsing fails.
        broken.method_10582("count", "many");
        // -1 can't come from a parse of this data, so getting it back proves the fallback supplier
        // was used.
        CodecSavedData.Factory<Counter> factory = CodecSavedData.factory("counter", Counter.CODEC, () -> new Counter(-1));

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Error output is captured only around the load and restored in finally, so the logged
        // message can be checked.
        System.setErr(new PrintStream(log, true));
        Counter loaded;
        try {
            loaded = factory.deserializer().apply(broken);
        } finally {
            System.setErr(err);
        }

        assertEquals(-1, loaded.count);
        assertTrue(log.toString().contains("Failed to parse saved data 'counter'"), log.toString());
    }
}
