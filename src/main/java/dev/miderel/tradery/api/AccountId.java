package dev.miderel.tradery.api;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.UUID;

import net.minecraft.class_2960;

/**
 * Who owns an account: a player, by UUID, or a system account of the server, by id.
 */
public sealed interface AccountId permits AccountId.Player, AccountId.System {

    /** Stored as {@code player:<uuid>} or {@code system:<id>}; anything else is an error. */
    Codec<AccountId> CODEC = Codec.STRING.comapFlatMap(AccountId::parse, AccountId::asString);

    static AccountId player(UUID uuid) {
        return new Player(uuid);
    }

    static AccountId system(class_2960 id) {
        return new System(id);
    }

    private static DataResult<AccountId> parse(String text) {
        // Without a colon, kind is empty and value is the whole text (colon + 1 is 0), so the
        // input falls through to the error below.
        int colon = text.indexOf(':');
        String kind = colon < 0 ? "" : text.substring(0, colon);
        // Only the first colon splits, so a system value keeps its own colon: "system:a:b" gives
        // the id text "a:b".
        String value = text.substring(colon + 1);
        if (kind.equals("player")) {
            try {
                return DataResult.success(player(UUID.fromString(value)));
            } catch (IllegalArgumentException e) {
                return DataResult.error(() -> "Not a player UUID: " + value);
            }
        }
        // A system value that method_12829 turns down gives null, and so the same error as an
        // unknown kind.
        class_2960 id = kind.equals("system") ? class_2960.method_12829(value) : null;
        return id != null ? DataResult.success(system(id)) : DataResult.error(() -> "Not an account id: " + text);
    }

    private static String asString(AccountId id) {
        // Anything not a Player is a System, since the interface is sealed to those two.
        return id instanceof Player player ? "player:" + player.uuid() : "system:" + ((System) id).id();
    }

    /** A player's own account. */
    record Player(UUID uuid) implements AccountId {
    }

    /** A system account, such as the server's. */
    record System(class_2960 id) implements AccountId {
    }
}
