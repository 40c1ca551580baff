/*
 * Binds a trade crate to a menu with three groups of slots. The constants place ghost wants at
 * 0–2, payment storage at 3–11, received storage at 12–20 and the player inventory at 21–56. On
 * the server the slots read and write the crate itself; on the client they are backed by new
 * containers, and the wants are filled from the synced Data. open snapshots the crate into Data,
 * which the platform sends along with the menu. Ghost-slot clicks go to GhostSlots instead of
 * moving items. Quick moves only run between crate storage and the player inventory, and received
 * slots can be emptied but never filled.
 */
package dev.miderel.tradery.menu;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.VendingConfigurator;
import dev.miderel.tradery.vending.VendingProtection;
import dev.miderel.tradery.village.TradeCrates;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1263;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_747;

import org.jetbrains.annotations.Nullable;

/**
 * Menu of a trade crate: three ghost slots for wanted items, a row of payment
 * storage and a row of received items that can only be taken out.
 */
public class TradeCrateMenu extends class_1703 implements VendingMenu {

    // Slot indices
    public static final int WANT_START = 0;
    public static final int PAYMENT_START = 3;
    public static final int RECEIVED_START = 12;
    public static final int INVENTORY_START = 21;
    /**
     * The upper bound is exclusive, as used in the quick-move range.
     */
    public static final int INVENTORY_END = 57; // 21 + 36

    // Layout
    public static final int GRID_LEFT = 8;
    public static final int WANT_X = 62;
    public static final int WANT_Y = 18;
    public static final int PAYMENT_Y = 50;
    public static final int RECEIVED_Y = 82;
    public static final int INVENTORY_TOP = 114;
    public static final int HEIGHT = 197;

    @Nullable
    private final TradeCrateBlockEntity crate;
    private final Data data;

    /**
     * Client-side constructor, built from the synced data.
     */
    public TradeCrateMenu(int containerId, class_1661 inventory, Data data) {
        // The client's storage starts as an empty container of the crate's full size.
        this(containerId, inventory, data, null, clientWants(data), new class_1277(TradeCrateBlockEntity.SIZE));
    }

    /**
     * Server-side constructor, backed by the crate itself.
     */
    public TradeCrateMenu(int containerId, class_1661 inventory, Data data, TradeCrateBlockEntity crate) {
        // The crate is passed twice: its wants container backs the ghost slots, and the crate
        // itself backs both storage rows.
        this(containerId, inventory, data, crate, crate.wants(), crate);
    }

    private TradeCrateMenu(int containerId, class_1661 inventory, Data data,
                           @Nullable TradeCrateBlockEntity crate, class_1263 wants, class_1263 stores) {
        super(TraderyMenus.TRADE_CRATE.get(), containerId);
        this.crate = crate;
        this.data = data;

        // Each ghost slot gets VendingConfigurator::isTradeable as its filter.
        for (int i = 0; i < TradeCrateBlockEntity.WANTS; i++) {
            method_7621(new GhostSlot(wants, i, WANT_X + i * PlayerInventorySlots.SLOT_SIZE, WANT_Y,
                    VendingConfigurator::isTradeable));
        }

        for (int i = 0; i < TradeCrateBlockEntity.STORE_SIZE; i++) {
            method_7621(new class_1735(stores, i, GRID_LEFT + i * PlayerInventorySlots.SLOT_SIZE, PAYMENT_Y));
        }

        // Received items live in the second half of the crate storage
        for (int i = 0; i < TradeCrateBlockEntity.STORE_SIZE; i++) {
            // The storage index is offset by the block entity's RECEIVED_START, which is separate
            // from this menu's RECEIVED_START slot index.
            method_7621(new ReceivedSlot(stores, TradeCrateBlockEntity.RECEIVED_START + i,
                    GRID_LEFT + i * PlayerInventorySlots.SLOT_SIZE, RECEIVED_Y));
        }

        // Registered last, so the player slots follow every crate slot in menu order.
        PlayerInventorySlots.add(this::method_7621, inventory, GRID_LEFT, INVENTORY_TOP);
    }

    private static class_1263 clientWants(Data data) {
        class_1277 wants = new class_1277(TradeCrateBlockEntity.WANTS);
        // Bounding by the list size avoids an index error when the synced list holds fewer than
        // WANTS stacks.
        for (int i = 0; i < Math.min(TradeCrateBlockEntity.WANTS, data.wants().size()); i++) {
            wants.method_5447(i, data.wants().get(i));
        }
        return wants;
    }

    public static void open(class_3222 player, TradeCrateBlockEntity crate, boolean adminMode) {
        List<class_1799> wants = new ArrayList<>(TradeCrateBlockEntity.WANTS);
        for (int i = 0; i < TradeCrateBlockEntity.WANTS; i++) {
            // Copies keep the sent Data from sharing stacks with the crate's live wants.
            wants.add(crate.wants().method_5438(i).method_7972());
        }
        Data data = new Data(crate.method_11016(), wants, adminMode, TradeCrates.emeraldsAsMoney());

        // A crate with an empty owner name gets the plain block title; otherwise the owner's name
        // is put into the title.
        class_2561 title = crate.ownerName().isEmpty()
                ? Messages.tr("block.tradery.trade_crate", "Trade Crate")
                : Messages.tr("tradery.crate.title", "%s's Trade Crate", crate.ownerName());
        Platform.get().openMenu(player,
                new class_747((id, inv, p) -> new TradeCrateMenu(id, inv, data, crate), title),
                Data.STREAM_CODEC, data);
    }

    public Data data() {
        return data;
    }

    @Override
    public class_2338 pos() {
        return data.pos();
    }

    public class_1799 want(int index) {
        // index is relative to the ghost slots, so 0 to WANTS - 1.
        return field_7761.get(WANT_START + index).method_7677();
    }

    @Override
    public void method_7593(int slotIndex, int buttonNum, class_1713 containerInput, class_1657 player) {
        // Ghost slots never take or give real items
        if (slotIndex >= 0 && slotIndex < field_7761.size() && field_7761.get(slotIndex) instanceof GhostSlot slot) {
            GhostSlots.click(this, slot, buttonNum, containerInput);
            return;
        }
        super.method_7593(slotIndex, buttonNum, containerInput, player);
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        class_1735 slot = field_7761.get(slotIndex);
        // Ghost slots and empty slots give nothing to transfer.
        if (slot instanceof GhostSlot || !slot.method_7681()) {
            return class_1799.field_8037;
        }
        class_1799 stack = slot.method_7677();
        // The pre-move copy is what gets returned, since stack is shrunk in place by the move.
        class_1799 original = stack.method_7972();

        if (slotIndex < INVENTORY_START) {
            // Crate slots (0–20) move into the player inventory, filled starting from the end.
            if (!method_7616(stack, INVENTORY_START, INVENTORY_END, true)) {
                return class_1799.field_8037;
            }
        } else if (!method_7616(stack, PAYMENT_START, RECEIVED_START, false)) {
            return class_1799.field_8037;
        }

        // A fully moved stack leaves the slot set to empty; a partly moved one only marks the slot
        // changed.
        if (stack.method_7960()) {
            slot.method_48931(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        return original;
    }

    @Override
    public boolean method_7615(class_1735 slot) {
        // Both ghost and received slots are excluded here.
        return !(slot instanceof GhostSlot) && !(slot instanceof ReceivedSlot);
    }

    @Override
    public boolean method_7613(class_1799 carried, class_1735 target) {
        // Ghost slots are excluded before the default check runs.
        return !(target instanceof GhostSlot) && super.method_7613(carried, target);
    }

    @Override
    public boolean method_7597(class_1657 player) {
        if (crate == null) {
            return true;
        }
        // && binds tighter than ||, so an owner always passes, while a non-owner also needs admin
        // mode and admin rights; reach and a server player are needed in both cases.
        return crate.isWithinReach(player) && player instanceof class_3222 serverPlayer
                && (crate.isOwner(serverPlayer) || data.adminMode() && VendingProtection.isAdmin(serverPlayer));
    }

    /**
     * Slot that items can be taken from but not placed into.
     */
    private static final class ReceivedSlot extends class_1735 {

        ReceivedSlot(class_1263 container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            // Placement is always refused, so received items can only be taken out.
            return false;
        }
    }

    public record Data(class_2338 pos, List<class_1799> wants, boolean adminMode, boolean emeraldsAsMoney) {

        /**
         * Wants are capped at WANTS stacks on the wire, and the fields are sent in the order pos,
         * wants, adminMode, emeraldsAsMoney.
         */
        public static final StreamCodec<class_2540, Data> STREAM_CODEC = StreamCodec.composite(
                TraderyStreamCodecs.BLOCK_POS, Data::pos,
                TraderyStreamCodecs.ITEM_STACK.apply(ByteBufCodecs.list(TradeCrateBlockEntity.WANTS)), Data::wants,
                ByteBufCodecs.BOOL, Data::adminMode,
                ByteBufCodecs.BOOL, Data::emeraldsAsMoney,
                Data::new);
    }
}
