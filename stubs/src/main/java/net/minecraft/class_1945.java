// Stand-in for Minecraft 1.20.1's ModifiableWorld (intermediary class_1945): placing and breaking blocks, adding entities.
package net.minecraft;

public interface class_1945 {
    boolean method_8652(class_2338 pos, class_2680 state, int flags);

    boolean method_22352(class_2338 pos, boolean drop);

    boolean method_8649(class_1297 entity);
}
