// Stand-in for Minecraft 1.20.1's Enchantment (intermediary class_1887): the members Tradery calls.
package net.minecraft;

public abstract class class_1887 {
    protected class_1887() {
    }
}
