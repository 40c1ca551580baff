// Stand-in for Fabric API's FakePlayer: a server player that no client controls.
package net.fabricmc.fabric.api.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class FakePlayer extends class_3222 {
    protected FakePlayer(class_3218 world, GameProfile profile) {
        super(world.method_8503(), world, profile);
    }

    public static FakePlayer get(class_3218 world, GameProfile profile) {
        // Always a new player here; Fabric API reuses one per world and profile.
        return new FakePlayer(world, profile);
    }
}
