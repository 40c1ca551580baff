// Stand-in for Minecraft 1.20.1's BlockPosLookTarget (intermediary class_4099): looking at a block.
package net.minecraft;

public class class_4099 implements class_4115 {
    private final class_2338 pos;

    public class_4099(class_2338 pos) {
        this.pos = pos.method_10062();
    }

    @Override
    public class_2338 method_18989() { return pos; }
}
