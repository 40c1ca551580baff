// Stand-in for Minecraft 1.20.1's BakedModel (intermediary class_1087): the members Tradery calls.
package net.minecraft;

public interface class_1087 {
    boolean method_24304();
}
