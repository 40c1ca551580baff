// Stand-in for the Common Economy API 1.1.1's EconomyProvider: one economy mod's currencies and accounts.
package eu.pb4.common.economy.api;

import com.mojang.authlib.GameProfile;

import java.util.Collection;

import net.minecraft.class_2561;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public interface EconomyProvider {
    class_2561 name();

    @Nullable
    EconomyAccount getAccount(MinecraftServer server, GameProfile profile, String accountId);

    Collection<EconomyAccount> getAccounts(MinecraftServer server, GameProfile profile);

    @Nullable
    EconomyCurrency getCurrency(MinecraftServer server, String currencyId);

    Collection<EconomyCurrency> getCurrencies(MinecraftServer server);

    /** The id of the player's account in that currency, or null when there is none. */
    @Nullable
    String defaultAccount(MinecraftServer server, GameProfile profile, EconomyCurrency currency);

    @Nullable
    default EconomyAccount getDefaultAccount(MinecraftServer server, GameProfile profile, EconomyCurrency currency) {
        String id = defaultAccount(server, profile, currency);
        return id == null ? null : getAccount(server, profile, id);
    }
}
