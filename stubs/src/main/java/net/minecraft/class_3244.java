// Stand-in for Minecraft 1.20.1's ServerPlayNetworkHandler (intermediary class_3244): a player's connection on the server.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 implements class_5629 {
    public class_3222 field_14140;

    public class_3244(MinecraftServer server, class_2535 connection, class_3222 player) {
        this.field_14140 = player;
        player.field_13987 = this;
    }

    @Override
    public class_3222 method_32311() { return field_14140; }
}
