// Stand-in for Minecraft 1.20.1's ClientWorld (intermediary class_638): the client's copy of a world.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_638 extends class_1937 {
    public class_638(class_5321<class_1937> key) {
        super(key, true);
    }

    // A client tick advances the clocks, as the server's tick does its world's.
    public void tick() {
        time++;
        // Unlike the game, time of day advances even when the daylight cycle rule is off.
        timeOfDay++;
    }

    // A client world has no server.
    @Override
    public MinecraftServer method_8503() {
        return null;
    }
}
