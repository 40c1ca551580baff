// Stand-in for Minecraft 1.20.1's ServerPlayerEntity (intermediary class_3222): a player on the server, with its menus and messages.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    // Set when the player joins through the player manager.
    @Nullable
    public class_3244 field_13987;
    private int screenHandlerSyncId;

    public class_3222(MinecraftServer server, class_3218 world, GameProfile profile) {
        super(world, class_2338.field_10980, 0.0F, profile);
        this.field_13995 = server;
    }

    public class_3218 method_51469() { return (class_3218) method_37908(); }

    // sendMessage: kept, and shown by the local client if this is its player, as the chat packet does.
    public void method_43502(class_2561 message, boolean overlay) {
        messages.add(message);
        class_310 client = ClientPlayNetworking.clientOf(this);
        if (client != null && client.field_1724 != null) client.field_1724.method_7353(message, overlay);
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        method_43502(message, overlay);
    }

    @Override
    public void method_43496(class_2561 message) {
        method_43502(message, false);
    }

    // Creates the menu through the factory and makes it the open one, then sends the open-screen packet
    // (with Fabric's extended opening data) to the player's client.
    @Override
    public OptionalInt method_17355(@Nullable class_3908 factory) {
        if (factory == null) return OptionalInt.empty();
        if (field_7512 != field_7498) method_7346();
        screenHandlerSyncId = screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.method_17357(screenHandlerSyncId, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        class_2540 data = null;
        if (factory instanceof ExtendedScreenHandlerFactory extended) {
            data = PacketByteBufs.create();
            extended.writeScreenOpeningData(this, data);
        }
        ClientPlayNetworking.openScreen(this, handler.method_17358(), screenHandlerSyncId, factory.method_5476(), data);
        // onScreenHandlerOpened: the new menu's state goes to the client
        handler.method_7623();
        return OptionalInt.of(screenHandlerSyncId);
    }

    // hasPermissionLevel: operators have level 4, other players 0.
    public boolean method_5687(int level) {
        // Here an operator passes every level; in the game, what an operator passes also depends
        // on the configured operator permission level.
        return level <= 0 || field_13995.method_3760().method_14569(method_7334());
    }
}
