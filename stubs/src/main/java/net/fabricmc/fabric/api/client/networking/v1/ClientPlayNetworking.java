// Stand-in for Fabric API's ClientPlayNetworking (1.20.1 channel form): the one local client's receivers and sends.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_3917;
import net.minecraft.class_3929;
import net.minecraft.class_634;

import org.jetbrains.annotations.Nullable;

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
        // The server receiver runs at once on this thread with this same buffer object, unlike
        // Fabric API, which sends the packet over the connection.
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
            // The client receiver runs at once on the sending thread, not on a network thread as
            // in Fabric API.
            receiver.receive(current.client(), current.handler(), buf, ClientPlayNetworking::send);
        }
    }

    // The open-screen packet the server sent a player: the local client builds the menu from its type (an extended
    // type from the opening data) and opens the screen registered for it.
    public static void openScreen(class_3222 player, class_3917<?> type, int syncId, class_2561 title, @Nullable class_2540 data) {
        Connection current = connection;
        if (current != null && current.player() == player) {
            current.client().execute(() -> open(current.client(), type, syncId, title, data));
        }
    }

    private static <T extends class_1703> void open(class_310 client, class_3917<T> type, int syncId, class_2561 title,
            @Nullable class_2540 data) {
        class_3929.class_3930<T, ?> provider = class_3929.method_17541(type);
        if (provider == null || client.field_1724 == null) {
            return;
        }
        class_1661 inventory = client.field_1724.method_31548();
        T menu = type instanceof ExtendedScreenHandlerType<T> extended && data != null
                ? extended.create(syncId, inventory, data) : type.method_17390(syncId, inventory);
        client.method_1507(provider.method_17545(menu, inventory, title));
        client.field_1724.field_7512 = menu;
    }

    // The local client's copy of {@code handler}: its inventory menu for the server player's, else its menu of the same
    // sync id as the server player's open menu, if that is {@code handler}.
    @Nullable
    public static class_1703 clientMenu(class_1703 handler) {
        Connection current = connection;
        if (current == null || current.client().field_1724 == null) {
            return null;
        }
        if (handler == current.player().field_7498) {
            return current.client().field_1724.field_7498;
        }
        class_1703 copy = current.player().field_7512 == handler ? current.client().field_1724.field_7512 : null;
        return copy != null && copy != handler && copy.field_7763 == handler.field_7763 ? copy : null;
    }

    // Host side: the local client, if {@code player} is its player.
    @Nullable
    public static class_310 clientOf(class_1657 player) {
        Connection current = connection;
        return current != null && current.player() == player ? current.client() : null;
    }

    private record Connection(class_310 client, class_634 handler, class_3222 player) {
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
