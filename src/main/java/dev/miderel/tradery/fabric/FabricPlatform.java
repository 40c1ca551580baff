/*
 * Implements the platform hooks with Fabric API and the Fabric loader: registration, reload
 * listeners, packet sending, opening menus with extra data, and queries for permission, fake
 * players, loaded mods and the config directory. Each method forwards straight to the matching
 * Fabric call and keeps no state of its own.
 */
package dev.miderel.tradery.fabric;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.command.TraderyPermission;
import dev.miderel.tradery.network.TraderyPacket;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.util.CodecJsonReloadListener;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1661;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_2378;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3908;
import net.minecraft.class_5321;
import net.minecraft.class_7923;

/**
 * The {@link Platform} on Fabric.
 */
public final class FabricPlatform implements Platform {

    @Override
    @SuppressWarnings("unchecked")
    public <T> Supplier<T> register(class_5321<? extends class_2378<? super T>> registry, String name,
            Supplier<T> factory) {
        // Looks up the registry that the key names in class_7923.field_41167. The cast is
        // unchecked, so nothing here checks that the value's type fits that registry.
        class_2378<? super T> target = (class_2378<? super T>) class_7923.field_41167.method_10223(registry.method_29177());
        // Registers immediately under the Tradery id for name, calling factory exactly once. The
        // returned supplier hands back that same instance on every call.
        T value = class_2378.method_10230(target, Tradery.id(name), factory.get());
        return () -> value;
    }

    @Override
    public void registerServerReloadListener(class_2960 id, CodecJsonReloadListener<?> listener) {
        // Wraps the listener in a Fabric synchronous reload listener identified by id. Each reload
        // passes the resource manager straight to listener.reload.
        ResourceManagerHelper.get(class_3264.field_14190).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return id;
            }

            @Override
            public void method_14491(class_3300 manager) {
                listener.reload(manager);
            }
        });
    }

    @Override
    public void sendToPlayer(class_3222 player, TraderyPacket payload) {
        // Each packet gets a fresh buffer: the payload writes its own body and its id picks the
        // channel. The receiver must read the fields in the order write puts them.
        class_2540 buf = PacketByteBufs.create();
        payload.write(buf);
        ServerPlayNetworking.send(player, payload.id(), buf);
    }

    @Override
    public void sendToServer(TraderyPacket payload) {
        class_2540 buf = PacketByteBufs.create();
        payload.write(buf);
        ClientPlayNetworking.send(payload.id(), buf);
    }

    @Override
    public boolean canSendToServer(class_2960 channel) {
        // True only once the connected server has declared that it can receive on channel.
        return ClientPlayNetworking.canSend(channel);
    }

    @Override
    public <D> void openMenu(class_3222 player, class_3908 factory, StreamCodec<class_2540, D> codec, D data) {
        // Fabric's extended factory sends data with the opening packet, encoded by codec, so the
        // client must decode it with the same codec. The title and the menu creation are delegated
        // to factory unchanged.
        player.method_17355(new ExtendedScreenHandlerFactory() {
            @Override
            public void writeScreenOpeningData(class_3222 opener, class_2540 buf) {
                codec.encode(buf, data);
            }

            @Override
            public class_2561 method_5476() {
                return factory.method_5476();
            }

            @Override
            public class_1703 method_17357(int syncId, class_1661 inventory, class_1657 opener) {
                return factory.method_17357(syncId, inventory, opener);
            }
        });
    }

    @Override
    public boolean hasPermission(class_3222 player, TraderyPermission permission) {
        // Only the permission's default level is checked; no other permission source is consulted
        // here.
        return player.method_5687(permission.defaultLevel());
    }

    @Override
    public boolean isFakePlayer(class_3222 player) {
        return player instanceof FakePlayer;
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
