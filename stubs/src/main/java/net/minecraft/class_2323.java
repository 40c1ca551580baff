// Stand-in for Minecraft 1.20.1's DoorBlock (intermediary class_2323): Tradery only tests for it.
package net.minecraft;

public class class_2323 extends class_2248 {
    public class_2323(class_4970.class_2251 settings) {
        super(settings);
    }
}
