// Stand-in for Minecraft 1.20.1's LootContext (intermediary class_47): the parameters and random one loot roll runs with.
package net.minecraft;

import org.jetbrains.annotations.Nullable;

public class class_47 {
    private final class_8567 parameters;
    private final class_5819 random;

    class_47(class_8567 parameters, class_5819 random) {
        this.parameters = parameters;
        this.random = random;
    }

    public static class class_48 {
        private final class_8567 parameters;
        @Nullable
        private class_5819 random;

        public class_48(class_8567 parameters) {
            this.parameters = parameters;
        }

        public class_48 method_304(long seed) {
            if (seed != 0L) {
                random = class_5819.method_43049(seed);
            }
            return this;
        }

        public class_47 method_309(@Nullable class_2960 randomSequence) {
            // The sequence id is ignored here; when no seed was set, the game draws from that
            // named world random sequence before falling back to the world's random.
            return new class_47(parameters, random != null ? random : parameters.world.method_8409());
        }
    }
}
