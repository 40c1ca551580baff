package dev.miderel.tradery.village;

import dev.miderel.tradery.vending.VendingProtection;

import java.util.Map;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/** The village board block; using it opens the board of the nearby village. */
public class VillageBoardBlock extends class_2383 {

    /** Whether this is a market board, which only key-holding admins may break. */
    public static final class_2746 MARKET = class_2746.method_11825("market");

    // Two posts, the board between them and a roof along the top, for either axis.
    private static final class_265 NORTH_SOUTH = class_259.method_17786(
        class_2248.method_9541(0, 0, 7, 2, 14, 9),
        class_2248.method_9541(14, 0, 7, 16, 14, 9),
        class_2248.method_9541(2, 5, 7, 14, 14, 9),
        class_2248.method_9541(0, 14, 5, 16, 16, 11));
    /**
     * The same boxes as NORTH_SOUTH with x and z swapped.
     */
    private static final class_265 EAST_WEST = class_259.method_17786(
        class_2248.method_9541(7, 0, 0, 9, 14, 2),
        class_2248.method_9541(7, 0, 14, 9, 14, 16),
        class_2248.method_9541(7, 5, 2, 9, 14, 14),
        class_2248.method_9541(5, 14, 0, 11, 16, 16));

    /**
     * Each shape is symmetric along its axis, so opposite directions share one. The keys are the
     * four horizontal directions, which are all the facing property can hold.
     */
    private static final Map<class_2350, class_265> SHAPES = Map.of(
        class_2350.field_11043, NORTH_SOUTH, class_2350.field_11035, NORTH_SOUTH,
        class_2350.field_11034, EAST_WEST, class_2350.field_11039, EAST_WEST);

    public VillageBoardBlock(class_4970.class_2251 properties) {
        super(properties);
        // Boards start facing north and not as market boards.
        method_9590(field_10647.method_11664().method_11657(field_11177, class_2350.field_11043).method_11657(MARKET, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Both properties must be registered here before the constructor's default state can set
        // them.
        builder.method_11667(field_11177, MARKET);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos, class_3726 context) {
        return SHAPES.get(state.method_11654(field_11177));
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // The board faces back toward the placing player. MARKET keeps its default of false, so
        // placing never makes a market board.
        return method_9564().method_11657(field_11177, context.method_8042().method_10153());
    }

    /** Opens the board for the player using it. */
    @Override
    public class_1269 method_9534(class_2680 state, class_1937 level, class_2338 pos,
            class_1657 player, class_1268 hand, class_3965 hit) {
        // The off hand is ignored so one click opens the board once.
        if (hand != class_1268.field_5808) return class_1269.field_5811;
        // Only the server opens the menu; both sides report the click as handled.
        if (level instanceof class_3218
                && player instanceof class_3222 serverPlayer) {
            VillageBoard.open(serverPlayer, pos);
        }
        return class_1269.field_5812;
    }

    /** Players who may not break a board cannot mine it at all. */
    @Override
    public float method_9594(class_2680 state, class_1657 player,
            class_1922 level, class_2338 pos) {
        // A delta of 0 means breaking never makes progress at all, not just slowly.
        if (!mayBreak(player, state)) return 0f;
        return super.method_9594(state, player, level, pos);
    }

    /** Whether {@code player} may break a board in {@code state}: a market board needs a held vending key and, on the server, admin rights. */
    public static boolean mayBreak(class_1657 player, class_2680 state) {
        // The instance check comes first because reading MARKET on another block's state would
        // throw. Any other block and any plain board may be broken.
        if (!(state.method_26204() instanceof VillageBoardBlock) || !state.method_11654(MARKET)) return true;
        if (!VendingProtection.holdsKey(player)) return false;
        // A player that is not a server player passes with the key alone. Admin rights are checked
        // only for server players.
        return !(player instanceof class_3222 serverPlayer)
            || VendingProtection.isAdmin(serverPlayer);
    }

    /** Whether {@code player} may break the block at {@code pos}. */
    public static boolean mayBreak(class_1657 player,
            class_1922 level, class_2338 pos) {
        return mayBreak(player, level.method_8320(pos));
    }
}
