// Stand-in for Minecraft 1.20.1's LookTarget (intermediary class_4115): the block a mob looks at.
package net.minecraft;

public interface class_4115 {
    class_2338 method_18989();
}
