package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;

import net.minecraft.class_1657;

import org.jetbrains.annotations.Nullable;

/** A block entity that may be owned by a player account. */
public interface OwnedBlockEntity {
    @Nullable
    AccountId owner();

    /**
     * Only player accounts count as owners, and an unowned entity matches nobody.
     */
    default boolean isOwner(class_1657 player) {
        return owner() instanceof AccountId.Player p && p.uuid().equals(player.method_5667());
    }
}
