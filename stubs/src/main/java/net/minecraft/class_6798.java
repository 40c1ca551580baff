// Stand-in for Minecraft 1.20.1's PlacementModifierType (intermediary class_6798): a holder of the modifier's codec.
package net.minecraft;

import com.mojang.serialization.Codec;

@FunctionalInterface
public interface class_6798<P extends class_6797> {
    Codec<P> codec();
}
