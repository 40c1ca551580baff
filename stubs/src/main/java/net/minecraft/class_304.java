// Stand-in for Minecraft 1.20.1's KeyBinding (intermediary class_304): a binding to a key, with a press counter.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_304 {
    private static final Map<class_3675.class_306, class_304> KEY_TO_BINDINGS = new HashMap<>();

    private class_3675.class_306 boundKey;
    private int timesPressed;

    /**
     * The translation key and category go unused here; the game's KeyBinding also registers each
     * binding by its translation key.
     */
    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.boundKey = type.method_1447(code);
        KEY_TO_BINDINGS.put(boundKey, this);
    }

    // onKeyPressed: a press of the key counts once for the binding bound to it
    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = KEY_TO_BINDINGS.get(key);
        if (binding != null) {
            binding.timesPressed++;
        }
    }

    // setBoundKey (the key map is updated at once, as updateKeysByCode would)
    public void method_1422(class_3675.class_306 key) {
        KEY_TO_BINDINGS.remove(boundKey, this);
        boundKey = key;
        KEY_TO_BINDINGS.put(key, this);
    }

    // matchesKey
    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == -1
                ? boundKey.equals(class_3675.class_307.field_1671.method_1447(scanCode))
                : boundKey.equals(class_3675.class_307.field_1668.method_1447(keyCode));
    }

    // wasPressed
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    public String method_1428() {
        return boundKey.method_1441();
    }

    public class_2561 method_16007() {
        return boundKey.method_27445();
    }
}
