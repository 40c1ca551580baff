// Stand-in for Minecraft 1.20.1's StructureProcessorType (intermediary class_3828): a holder of the processor's codec.
package net.minecraft;

import com.mojang.serialization.Codec;

@FunctionalInterface
public interface class_3828<P extends class_3491> {
    Codec<P> codec();
}
