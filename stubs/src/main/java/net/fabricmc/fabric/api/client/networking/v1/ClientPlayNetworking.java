// Stand-in for Fabric API's ClientPlayNetworking (1.20.1 channel form): the one local client's receivers and sends.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile Connection connection;

    private ClientPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    public static boolean canSend(class_2960 channelName) {
        return connection != null && ServerPlayNetworking.hasReceiver(channelName);
    }

    public static void send(class_2960 channelName, class_2540 buf) {
        Connection current = connection;
        if (current == null) {
            throw new IllegalStateException("Cannot send packets when not in game!");
        }
        ServerPlayNetworking.receive(current.player(), channelName, buf);
    }

    // Host side: joins the local client to the server as the given server player.
    public static void connect(class_310 client, class_634 handler, class_3222 player) {
        connection = new Connection(client, handler, player);
    }

    // Host side: closes the local connection and fires ClientPlayConnectionEvents.DISCONNECT.
    public static void disconnect() {
        Connection current = connection;
        connection = null;
        if (current != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(current.handler(), current.client());
        }
    }

    // A packet the server sent to a player; only the local client's player has a client here.
    public static void deliver(class_3222 player, class_2960 channelName, class_2540 buf) {
        Connection current = connection;
        PlayChannelHandler receiver = RECEIVERS.get(channelName);
        if (current != null && current.player() == player && receiver != null) {
            receiver.receive(current.client(), current.handler(), buf, ClientPlayNetworking::send);
        }
    }

    private record Connection(class_310 client, class_634 handler, class_3222 player) {
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
