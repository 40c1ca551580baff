// Stand-in for Minecraft 1.20.1's EntityData (intermediary class_1315): spawn data passed to MobEntity.initialize.
package net.minecraft;

public interface class_1315 {
}
