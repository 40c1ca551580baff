package dev.miderel.tradery.platform;

import dev.miderel.tradery.command.TraderyPermission;
import dev.miderel.tradery.network.TraderyPacket;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.util.CodecJsonReloadListener;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.class_2378;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_5321;

/**
 * What the mod needs from its mod loader. The loader's initialiser installs its implementation first.
 */
public interface Platform {

    /**
     * This replaces any earlier platform without checking. It must run before any registry class
     * loads, because their static fields call get().
     */
    static void install(Platform platform) {
        Holder.platform = platform;
    }

    /**
     * This fails fast instead of returning null when something calls it before install, such as a
     * registry class that loads too early.
     */
    static Platform get() {
        if (Holder.platform == null) {
            throw new IllegalStateException("No platform installed");
        }
        return Holder.platform;
    }

    /** Registers a value into a game registry under the mod's namespace; the supplier gives it back. */
    <T> Supplier<T> register(class_5321<? extends class_2378<? super T>> registry, String name, Supplier<T> factory);

    /** Adds a data-pack loader run on every server data (re)load. */
    void registerServerReloadListener(class_2960 id, CodecJsonReloadListener<?> listener);

    void sendToPlayer(class_3222 player, TraderyPacket payload);

    void sendToServer(TraderyPacket payload);

    /** True when the server this client is connected to takes packets on {@code channel}. */
    boolean canSendToServer(class_2960 channel);

    /** Opens a menu for the player, sending {@code data} through {@code codec} to the client's screen. */
    <D> void openMenu(class_3222 player, class_3908 factory, StreamCodec<class_2540, D> codec, D data);

    /** True when the player has the permission; without a permissions mod, the operator level decides. */
    boolean hasPermission(class_3222 player, TraderyPermission permission);

    /** True for a player that a machine or another mod stands in for, not a person. */
    boolean isFakePlayer(class_3222 player);

    boolean isModLoaded(String modId);

    /** The folder config files live in. */
    Path configDir();

    /**
     * A nested holder is needed because interface fields are implicitly static and final. This
     * field has to stay assignable.
     */
    final class Holder {
        private static Platform platform;

        private Holder() {
        }
    }
}
