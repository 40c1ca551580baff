// Stand-in for Minecraft 1.20.1's Clearable (intermediary class_3829): the members Tradery calls.
package net.minecraft;

public interface class_3829 {
    void method_5448();
}
