// Stand-in for Minecraft 1.20.1's WorldView (intermediary class_4538): the members Tradery calls.
package net.minecraft;

public interface class_4538 extends class_1920, class_1941 {
    boolean method_22340(class_2338 pos);

    boolean method_33597(int minX, int minZ, int maxX, int maxZ);

    class_5455 method_30349();

    boolean method_8608();

    int method_8624(class_2902.class_2903 heightmap, int x, int z);
}
