// Stand-in for Fabric API's ServerPlayNetworking (1.20.1 channel form): server receivers, and sends to players.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<class_3222, List<Sent>> SENT = new WeakHashMap<>();

    private ServerPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channelName, PlayChannelHandler channelHandler) {
        return RECEIVERS.putIfAbsent(channelName, channelHandler) == null;
    }

    public static PacketSender getSender(class_3222 player) {
        return (channelName, buf) -> send(player, channelName, buf);
    }

    // Records a copy of the packet for that player, then delivers it if the player is the local client's.
    public static void send(class_3222 player, class_2960 channelName, class_2540 buf) {
        synchronized (SENT) {
            SENT.computeIfAbsent(player, p -> new ArrayList<>()).add(new Sent(channelName, new class_2540(buf.copy())));
        }
        // The client receiver gets this same buffer at once on this thread; Fabric API sends it
        // over the network instead.
        ClientPlayNetworking.deliver(player, channelName, buf);
    }

    // The packets sent to this player so far, in order (each buffer is an unread copy).
    public static List<Sent> sent(class_3222 player) {
        synchronized (SENT) {
            return List.copyOf(SENT.getOrDefault(player, List.of()));
        }
    }

    public static boolean hasReceiver(class_2960 channelName) {
        return RECEIVERS.containsKey(channelName);
    }

    // A packet from the given player's client; packets on channels nobody receives are dropped.
    public static void receive(class_3222 player, class_2960 channelName, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channelName);
        if (handler != null) {
            handler.receive(player.field_13995, player, player.field_13987, buf, getSender(player));
        }
    }

    public record Sent(class_2960 id, class_2540 buf) {
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
