// Stand-in for the Common Economy API's EconomyProvider: one economy mod's currencies and accounts.
package eu.pb4.common.economy.api;

import com.mojang.authlib.GameProfile;

import java.util.Collection;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public interface EconomyProvider {
    class_2561 name();

    Collection<EconomyCurrency> getCurrencies(MinecraftServer server);

    /** The player's main account, or null when the provider has none for them right now. */
    @Nullable
    EconomyAccount getDefaultAccount(MinecraftServer server, GameProfile profile);

    @Nullable
    default EconomyAccount getDefaultAccount(class_3222 player) {
        return getDefaultAccount(player.field_13995, player.method_7334());
    }
}
