// Stand-in for Minecraft 1.20.1's ClientPlayerInteractionManager (intermediary class_636). With no network in one JVM,
// what the client would send is applied straight to the server-side player it plays as.
package net.minecraft;

public class class_636 {
    private final class_310 client;
    final class_1657 serverPlayer;

    public class_636(class_310 client, class_1657 serverPlayer) {
        this.client = client;
        this.serverPlayer = serverPlayer;
    }

    // As the server handles a button click packet: only for the menu with that sync id, while usable.
    public void method_2900(int syncId, int buttonId) {
        class_1703 handler = serverPlayer.field_7512;
        if (handler.field_7763 == syncId && handler.method_7597(serverPlayer)
                && handler.method_7604(serverPlayer, buttonId)) {
            handler.method_7623();
        }
    }

    // clickSlot: applied to the clicking player's open menu, then to the server player's copy of it.
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        class_1703 handler = player.field_7512;
        if (handler.field_7763 != syncId) {
            return;
        }
        handler.method_7593(slotId, button, actionType, player);
        class_1703 server = serverPlayer.field_7512;
        if (server != handler && server.field_7763 == syncId && server.method_7597(serverPlayer)) {
            server.method_7593(slotId, button, actionType, serverPlayer);
            server.method_7623();
        }
    }
}
