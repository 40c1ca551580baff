// Stand-in for Minecraft 1.20.1's BlockRenderView (intermediary class_1920): light levels.
package net.minecraft;

public interface class_1920 extends class_1922 {
    int method_8314(class_1944 type, class_2338 pos);
}
