// Stand-in for Minecraft 1.20.1's InputUtil (intermediary class_3675): key types and keys; the window's held keys are a set.
package net.minecraft;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    public static final class_306 field_16237 = class_307.field_1668.method_1447(-1);
    // Stands in for the window's keyboard state (GLFW codes of keys held down); tests add and remove codes.
    public static final Set<Integer> HELD_KEYS = ConcurrentHashMap.newKeySet();

    // isKeyPressed(window handle, key code)
    public static boolean method_15987(long handle, int code) {
        // Ignores the window handle and reads the held-key set; the game asks GLFW for the key's
        // state in that window.
        return HELD_KEYS.contains(code);
    }

    public enum class_307 {
        field_1668("key.keyboard"),
        field_1671("scancode"),
        field_1672("key.mouse");

        private final String prefix;

        class_307(String prefix) {
            this.prefix = prefix;
        }

        // createFromCode
        public class_306 method_1447(int code) {
            // Printable keyboard codes get names; the game also names keys such as shift and
            // enter.
            String name;
            if (code == -1) {
                name = "unknown";
            } else if (this == field_1672) {
                name = code == 0 ? "left" : code == 1 ? "right" : code == 2 ? "middle" : String.valueOf(code + 1);
            } else if (this == field_1668 && code >= 32 && code < 127 && code != ' ') {
                name = String.valueOf((char) Character.toLowerCase(code));
            } else {
                name = String.valueOf(code);
            }
            return new class_306(prefix + "." + name, this, code);
        }
    }

    public static final class class_306 {
        private final String translationKey;
        private final class_307 type;
        private final int code;

        class_306(String translationKey, class_307 type, int code) {
            this.translationKey = translationKey;
            this.type = type;
            this.code = code;
        }

        public int method_1444() {
            return code;
        }

        // getTranslationKey
        public String method_1441() {
            return translationKey;
        }

        // getLocalizedText
        public class_2561 method_27445() {
            return class_2561.method_43471(translationKey);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_306 key && key.type == type && key.code == code;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, code);
        }
    }
}
