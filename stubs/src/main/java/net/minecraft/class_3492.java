// Stand-in for Minecraft 1.20.1's StructurePlacementData (intermediary class_3492): rotation, clipping box and processors of a placement.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class class_3492 {
    // Package-private: only the structure stand-ins fill these in.
    class_2470 rotation = class_2470.field_11467;
    @Nullable
    class_3341 box;
    /**
     * Only rotation, box and processors are kept; the game's placement data also has a mirror and
     * other settings.
     */
    final List<class_3491> processors = new ArrayList<>();

    public class_3492() {
    }
}
