/*
 * Builds a server player with a random UUID and a fixed name, overriding two boolean methods to
 * return false and true. It gives the player a connection and passes both to the server's player
 * list, so the player joins as a connecting player would.
 */
package dev.miderel.tradery.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.class_2535;
import net.minecraft.class_2598;
import net.minecraft.class_3222;
import net.minecraft.class_4516;

/**
 * Creates real server-side players with a connection, for tests that need to act like a player.
 */
public final class MockPlayers {
    private static final String NAME = "test-mock-player";

    private MockPlayers() {}

    public static class_3222 create(class_4516 helper) {
        class_3222 player = new class_3222(helper.method_35943().method_8503(), helper.method_35943(),
                new GameProfile(UUID.randomUUID(), NAME)) {
            @Override
            public boolean method_7325() {
                return false;
            }

            @Override
            public boolean method_7337() {
                return true;
            }
        };

        class_2535 connection = new class_2535(class_2598.field_11941);
        // The connection becomes this channel's handler, which gives it a channel without a
        // network socket. The channel object itself is not kept.
        new EmbeddedChannel(connection);
        helper.method_35943().method_8503().method_3760().method_14570(connection, player);
        return player;
    }
}
