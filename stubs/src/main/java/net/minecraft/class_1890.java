// Stand-in for Minecraft 1.20.1's EnchantmentHelper (intermediary class_1890): the members Tradery calls.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1890 {
    public static Map<class_1887, Integer> method_8222(class_1799 stack) {
        Map<class_1887, Integer> map = new LinkedHashMap<>();
        String key = stack.method_31574(class_1802.field_8598) ? "StoredEnchantments" : "Enchantments";
        class_2487 nbt = stack.method_7969();
        if (nbt == null) return map;
        class_2499 list = nbt.method_10554(key, 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 entry = (class_2487) list.get(i);
            class_2960 id = class_2960.method_12829(entry.method_10558("id"));
            if (id == null) continue;
            class_7923.field_41176.method_17966(id)
                    .ifPresent(enchantment -> map.put(enchantment, Math.max(0, Math.min(255, entry.method_10550("lvl")))));
        }
        return map;
    }
}
