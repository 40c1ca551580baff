// Stand-in for Minecraft 1.20.1's PlayerManager (intermediary class_3324): the online players and their saved data.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import dev.miderel.tradery.mixin.PlayerListAccessor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

// Implements Tradery's accessor as its mixin (tradery.mixins.json) makes the class do in the game.
public class class_3324 implements PlayerListAccessor {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final Set<UUID> operators = new HashSet<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    // The player's saved data is read back, then it gets its network handler and joins the list and its world.
    public void method_14570(class_2535 connection, class_3222 player) {
        File file = playerFile(player);
        if (file.exists()) player.method_5651(class_26.read(file));
        new class_3244(server, connection, player);
        players.add(player);
        player.method_51469().method_8649(player);
    }

    // The player's data is saved, then it leaves the list and its world.
    public void method_14611(class_3222 player) {
        method_14577(player);
        players.remove(player);
        player.method_51469().entities.remove(player);
    }

    // savePlayerData: the player's data goes to world/playerdata/<uuid>.dat.
    protected void method_14577(class_3222 player) {
        class_26.write(playerFile(player), player.method_5647(new class_2487()));
    }

    @Override
    public void tradery$save(class_3222 player) { method_14577(player); }

    private File playerFile(class_3222 player) {
        return new File(server.method_30002().directory, "playerdata/" + player.method_5667() + ".dat");
    }

    public List<class_3222> method_14571() { return players; }

    @Nullable
    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) return player;
        }
        return null;
    }

    // addToOperators: the player gets the operator level (4).
    public void method_14582(GameProfile profile) {
        operators.add(profile.getId());
    }

    // isOperator
    public boolean method_14569(GameProfile profile) {
        return operators.contains(profile.getId());
    }
}
