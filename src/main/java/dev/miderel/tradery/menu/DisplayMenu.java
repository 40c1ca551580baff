/*
 * A menu that edits a display block through one ghost slot for the shown item and a button that
 * advances its animation, with the player inventory below. The client builds it from the Data
 * record with no block entity. The server passes the live DisplayBlockEntity, and only then do
 * edits and the permission check act. The current animation is a data slot seeded from Data, so
 * the client's animation() shows what the server last set.
 */
package dev.miderel.tradery.menu;

import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.DisplayBlockEntity;
import dev.miderel.tradery.vending.VendingProtection;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_3915;

import org.jetbrains.annotations.Nullable;

/**
 * The display's editor: one ghost slot for the shown item and button {@link #CYCLE_ANIMATION} stepping through
 * the animations. Changes apply to the display at once.
 */
public class DisplayMenu extends net.minecraft.class_1703 implements VendingMenu {
    public static final int CYCLE_ANIMATION = 0;
    /**
     * Screen coordinates of the sample slot and the top of the inventory grid.
     */
    public static final int SHOWN_X = 80, SHOWN_Y = 26, INVENTORY_TOP = 70;

    public record Data(class_2338 pos, class_1799 shown, DisplayAnimation animation) {
        /**
         * The animation is sent as its ordinal and read back through floorMod over the enum
         * length, so any number maps to some animation instead of failing; with three animations,
         * 4 would read as index 1.
         */
        public static final StreamCodec<class_2540, Data> STREAM_CODEC = StreamCodec.composite(
                TraderyStreamCodecs.BLOCK_POS, Data::pos,
                TraderyStreamCodecs.ITEM_STACK, Data::shown,
                StreamCodec.of((buf, animation) -> buf.method_10804(animation.ordinal()),
                        buf -> DisplayAnimation.values()[Math.floorMod(buf.method_10816(), DisplayAnimation.values().length)]),
                Data::animation,
                Data::new);
    }

    @Nullable
    private final DisplayBlockEntity display;
    private final Data data;
    /**
     * Holds the animation ordinal as a data slot so it reaches the client.
     */
    private final class_3915 animation = class_3915.method_17403();

    public DisplayMenu(int containerId, class_1661 inventory, Data data) {
        // Client-side constructor; with no display, the slot and buttons change nothing outside
        // the menu.
        this(containerId, inventory, data, null);
    }

    public DisplayMenu(int containerId, class_1661 inventory, Data data, @Nullable DisplayBlockEntity display) {
        super(TraderyMenus.DISPLAY.get(), containerId);
        this.display = display;
        this.data = data;
        class_1277 shown = new class_1277(1);
        shown.method_5447(0, data.shown());
        // Accepts any stack; on the server a new sample is also written to the display
        // immediately.
        method_7621(new GhostSlot(shown, 0, SHOWN_X, SHOWN_Y, stack -> true) {
            @Override
            public void method_7673(class_1799 stack) {
                super.method_7673(stack);
                if (display != null) {
                    display.setShown(stack);
                }
            }
        });
        PlayerInventorySlots.add(this::method_7621, inventory, 8, INVENTORY_TOP);
        // Seeded before registration so the first sync carries the opened state.
        animation.method_17404(data.animation().ordinal());
        method_17362(animation);
    }

    @Override
    public class_2338 pos() {
        return data.pos();
    }

    public DisplayAnimation animation() {
        DisplayAnimation[] all = DisplayAnimation.values();
        // floorMod keeps any synced value inside the enum.
        return all[Math.floorMod(animation.method_17407(), all.length)];
    }

    @Override
    public void method_7593(int slotIndex, int button, class_1713 type, class_1657 player) {
        // Ghost slot clicks are handled by GhostSlots.click and skip the default handling; other
        // indices, including negative ones, go to super.
        if (slotIndex >= 0 && slotIndex < field_7761.size() && field_7761.get(slotIndex) instanceof GhostSlot ghost) {
            GhostSlots.click(this, ghost, button, type);
            return;
        }
        super.method_7593(slotIndex, button, type, player);
    }

    @Override
    public boolean method_7604(class_1657 player, int buttonId) {
        // The client copy, any other button, or a player failing the reach and permission check
        // changes nothing.
        if (display == null || buttonId != CYCLE_ANIMATION || !method_7597(player)) {
            return false;
        }
        // Advances by one and wraps from the last animation back to the first.
        DisplayAnimation next = DisplayAnimation.values()[(animation().ordinal() + 1) % DisplayAnimation.values().length];
        display.setAnimation(next);
        // Updating the data slot lets the client's animation() follow the change.
        animation.method_17404(next.ordinal());
        return true;
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        // Returning empty means no stack is moved by this transfer override.
        return class_1799.field_8037;
    }

    /** The owner, or an admin holding the vendor key, within reach. */
    @Override
    public boolean method_7597(class_1657 player) {
        // Only the client copy has no display, and it needs no check.
        if (display == null) {
            return true;
        }
        // The display must not be removed, must share the player's level, and must be within 64.0
        // by method_5707 from its block centre. The player must be a server player who owns it or
        // is an admin holding the key.
        return !display.method_11015() && display.method_10997() == player.method_37908()
                && player.method_5707(class_243.method_24953(display.method_11016())) <= 64.0
                && player instanceof class_3222 serverPlayer
                && (display.isOwner(serverPlayer)
                    || VendingProtection.holdsKey(serverPlayer) && VendingProtection.isAdmin(serverPlayer));
    }
}
