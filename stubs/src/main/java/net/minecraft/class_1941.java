// Stand-in for Minecraft 1.20.1's CollisionView (intermediary class_1941): whether a box is free of blocks.
package net.minecraft;

public interface class_1941 extends class_1922 {
    // Any non-air block inside the box collides; entities never do.
    default boolean method_18026(class_238 box) {
        for (int x = (int) Math.floor(box.field_1323); x < Math.ceil(box.field_1320); x++) {
            for (int y = (int) Math.floor(box.field_1322); y < Math.ceil(box.field_1325); y++) {
                for (int z = (int) Math.floor(box.field_1321); z < Math.ceil(box.field_1324); z++) {
                    // Minecraft tests collision shapes, not air.
                    if (!method_8320(new class_2338(x, y, z)).method_26215()) return false;
                }
            }
        }
        return true;
    }
}
