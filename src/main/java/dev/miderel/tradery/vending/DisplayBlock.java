/*
 * Defines the display plinth block: a FACING property, a fixed three-box shape, placement,
 * owner-gated editing and break protection, and creation of its DisplayBlockEntity. When a server
 * player places it, that player is stamped as owner on the entity. A right-click then opens the
 * display menu for the owner, or for an admin who holds the key. Rotation and mirroring only
 * change FACING.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2754;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/**
 * A decorative plinth that shows an item, with a chosen animation, on top. It
 * trades nothing.
 */
public class DisplayBlock extends class_2237 {
    /**
     * FACING is the only state property. It is registered in method_9515 and set on placement,
     * rotation and mirroring.
     */
    public static final class_2754<class_2350> FACING = class_2741.field_12481;

    /** Height of the plinth base, in pixels. */
    public static final int BASE_HEIGHT = 2;

    /**
     * Three boxes in pixel units are joined: a full-width base BASE_HEIGHT tall, a body inset to
     * 1..15 on x and z rising to 15, and a full-width top slab from 15 to 16.
     */
    private static final class_265 SHAPE = class_259.method_17786(
            class_2248.method_9541(0, 0, 0, 16, BASE_HEIGHT, 16),
            class_2248.method_9541(1, BASE_HEIGHT, 1, 15, 15, 15),
            class_2248.method_9541(0, 15, 0, 16, 16, 16));

    public DisplayBlock(class_4970.class_2251 settings) {
        super(settings);
        // The default state faces field_11043 until placement sets the real direction.
        method_9590(field_10647.method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // FACING is set to the opposite of the context's method_8042 direction.
        return method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        super.method_9567(level, pos, state, placer, stack);
        // An owner is only set on the server and only for a player placer. Placed any other way,
        // the entity stays unowned.
        if (!level.method_8608() && placer instanceof class_3222 player
                && level.method_8321(pos) instanceof DisplayBlockEntity display) {
            display.setOwner(AccountId.player(player.method_5667()));
        }
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos,
                                    class_1657 player, class_1268 hand, class_3965 hit) {
        // A call from any hand other than field_5808 returns field_5811 without opening anything.
        if (hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }
        if (level instanceof class_3218 && player instanceof class_3222 serverPlayer
                && level.method_8321(pos) instanceof DisplayBlockEntity display) {
            // The owner edits it; an admin holding the key can reach anyone's.
            if (!display.isOwner(serverPlayer)
                    && (!VendingProtection.holdsKey(serverPlayer) || !VendingProtection.isAdmin(serverPlayer))) {
                // A non-owner needs both the key and admin status. Either one alone is refused
                // here.
                return class_1269.field_5811;
            }
            VendingMenus.openDisplay(serverPlayer, display);
        }
        // method_29236 gets true on the client and false on the server, whether or not a menu was
        // opened.
        return class_1269.method_29236(level.method_8608());
    }

    @Override
    public float method_9594(class_2680 state, class_1657 player, class_1922 level, class_2338 pos) {
        // Returning 0 stops breaking for a player that canBreak rejects. Everyone else gets the
        // normal value from super.
        if (level.method_8321(pos) instanceof DisplayBlockEntity display
                && !VendingProtection.canBreak(player, display)) {
            return 0.0f;
        }
        return super.method_9594(state, player, level, pos);
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new DisplayBlockEntity(pos, state);
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // The mirror is turned into a rotation of the current facing by method_10345, and
        // method_9598 then applies it.
        return method_9598(state, mirror.method_10345(state.method_11654(FACING)));
    }
}
