// Stand-in for Minecraft 1.20.1's ClientPlayerEntity (intermediary class_746): the player the client plays as.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_1657 {
    protected final class_310 field_3937;

    public class_746(class_310 client, class_638 world, GameProfile profile) {
        super(world, class_2338.field_10980, 0.0F, profile);
        this.field_3937 = client;
    }

    // Closing tells the server (here: closes the server player's same menu, as the close packet would), then closes the screen.
    @Override
    public void method_7346() {
        class_636 manager = field_3937.field_1761;
        class_1657 server = manager == null ? null : manager.serverPlayer;
        if (server != null && server != this && server.field_7512 != server.field_7498
                && server.field_7512.field_7763 == field_7512.field_7763) {
            server.field_7512.method_7595(server);
            server.field_7512 = server.field_7498;
        }
        method_3137();
    }

    // closeScreen: back to the inventory menu without telling the server; the screen's removal closes the menu
    public void method_3137() {
        field_7512 = field_7498;
        field_3937.method_1507(null);
    }
}
