// Stand-in for Minecraft 1.20.1's PersistentState (intermediary class_18): saved data with a dirty flag, written to a file.
package net.minecraft;

import java.io.File;

public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt);

    public void method_80() { dirty = true; }

    // Writes {"data": writeNbt(...)} to the file when dirty.
    public void method_17919(File file) {
        if (!dirty) return;
        class_2487 root = new class_2487();
        // Unlike Minecraft, writes no DataVersion.
        root.method_10566("data", method_75(new class_2487()));
        class_26.write(file, root);
        dirty = false;
    }
}
