// Stand-in for Minecraft 1.20.1's Enchantments (intermediary class_1893): the members Tradery calls.
package net.minecraft;

public class class_1893 {
    public static final class_1887 field_9118 = register("sharpness", new class_1887() {});

    private static class_1887 register(String name, class_1887 enchantment) {
        return class_2378.method_10230(class_7923.field_41176, new class_2960(name), enchantment);
    }
}
