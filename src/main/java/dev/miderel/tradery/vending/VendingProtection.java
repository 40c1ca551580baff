package dev.miderel.tradery.vending;

import dev.miderel.tradery.command.TraderyPermission;
import dev.miderel.tradery.platform.Platform;

import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

/**
 * Ownership and protection rules shared by all vending machines:
 *
 * <ul>
 *     <li>Unclaimed machines may be broken by anyone, claimed ones by their owner.</li>
 *     <li>Breaking someone else's machine requires holding a Vendor Key and, on the
 *         server, the vendor admin permission.</li>
 * </ul>
 */
public final class VendingProtection {

    private VendingProtection() {}

    /** Whether the player has the vendor admin permission. */
    public static boolean isAdmin(class_3222 player) {
        return Platform.get().hasPermission(player, TraderyPermission.ADMIN_VENDORS);
    }

    /**
     * Either hand counts; the key need not be in the main hand.
     */
    public static boolean holdsKey(class_1657 player) {
        return player.method_6047().method_7909() instanceof VendorKeyItem
                || player.method_6079().method_7909() instanceof VendorKeyItem;
    }

    /**
     * Whether {@code player} may break {@code block}.
     * The owner may always break an owned machine; anyone else needs a Vendor Key
     * and, as a server player, admin permission. Unclaimed machines may be broken by anyone.
     */
    public static boolean canBreak(class_1657 player, OwnedBlockEntity block) {
        // An unclaimed machine or its own owner short-circuits before any key or permission check.
        if (block.owner() == null || block.isOwner(player)) return true;
        if (!holdsKey(player)) return false;
        // Key holders on the server must also be admins
        return !(player instanceof class_3222 serverPlayer) || isAdmin(serverPlayer);
    }

    /**
     * Whether {@code player} may break the block at {@code pos}. Blocks without an
     * owned block entity may always be broken.
     */
    public static boolean mayBreak(class_1657 player, class_1922 level, class_2338 pos) {
        // Blocks whose entity is missing or not owned fall through to true, so protection applies
        // only to owned block entities.
        return !(level.method_8321(pos) instanceof OwnedBlockEntity owned)
                || canBreak(player, owned);
    }
}
