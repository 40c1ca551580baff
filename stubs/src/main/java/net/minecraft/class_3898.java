// Stand-in for Minecraft 1.20.1's ThreadedAnvilChunkStorage (intermediary class_3898): the target of Tradery's chunk-save mixin, which the stand-in host doesn't apply.
package net.minecraft;

public class class_3898 {
}
