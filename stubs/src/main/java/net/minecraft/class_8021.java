// Stand-in for Minecraft 1.20.1's Widget (intermediary class_8021): the members Tradery calls.
package net.minecraft;

public interface class_8021 {
    int method_46426();

    int method_46427();
}
