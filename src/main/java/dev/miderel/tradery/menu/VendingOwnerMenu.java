/*
 * The owner or admin editor for a vending machine. On the server its stock and takings slots are
 * the machine's own containers; on the client they are local containers of the same sizes. The two
 * samples live in a private two-slot container and the toggles in data slots, all seeded from the
 * Data settings. Buttons and ghost clicks change only this draft, so the machine's settings change
 * only when draft() is passed to VendingConfigurator.save with the typed price. Ghost slots are
 * excluded from quick moves, drags and pickup merges.
 */
package dev.miderel.tradery.menu;

import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.DisplayAnimation;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingConfigurator;
import dev.miderel.tradery.vending.VendingProtection;
import dev.miderel.tradery.vending.VendingSettings;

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
import net.minecraft.class_3222;
import net.minecraft.class_3915;

import org.jetbrains.annotations.Nullable;

/**
 * Owner/admin view of a vending machine: the goods sample and the price-item sample (ghost slots), the 27 stock
 * slots, the 9 takings slots (take only), and buttons for the draft: sample steps, price mode, direction,
 * animation and villagers. {@link #draft} plus the price typed on the screen is what
 * {@code VendingConfigurator.save} applies.
 */
public class VendingOwnerMenu extends class_1703 implements VendingMenu {
    /**
     * Slot indices in the order they are added: 0 goods sample, 1 price sample, 2 to 28 stock, 29
     * to 37 takings, then the 36 inventory slots 38 to 73, with INVENTORY_END exclusive.
     */
    public static final int GOODS = 0, PRICE_ITEM = 1, STOCK_START = 2, REVENUE_START = 29, INVENTORY_START = 38,
            INVENTORY_END = 74;
    /** Buttons: -1, +1, -8, +8 on the goods (0-3) and on the price item (4-7), then the toggles. */
    public static final int STEPS = 4, PRICE_STEPS = 4, TOGGLE_PRICE_MODE = 8, TOGGLE_BUYBACK = 9,
            CYCLE_ANIMATION = 10, TOGGLE_VILLAGERS = 11;
    /**
     * Indexed by buttonId % STEPS, so buttons 0, 4 give -1 and 3, 7 give +8.
     */
    private static final int[] DELTAS = {-1, 1, -8, 8};
    public static final int GRID_LEFT = 8, GRID_TOP = 18, REVENUE_TOP = 76, INVENTORY_TOP = 108, SAMPLE_X = 184,
            GOODS_Y = 18, PRICE_ITEM_Y = 40;

    /**
     * The fee percent travels as text of at most 16 characters.
     */
    public record Data(class_2338 pos, VendingSettings settings, boolean adminMode, String feePercent) {
        public static final StreamCodec<class_2540, Data> STREAM_CODEC = StreamCodec.composite(
                TraderyStreamCodecs.BLOCK_POS, Data::pos,
                VendingSettings.STREAM_CODEC, Data::settings,
                ByteBufCodecs.BOOL, Data::adminMode,
                ByteBufCodecs.stringUtf8(16), Data::feePercent,
                Data::new);
    }

    @Nullable
    private final VendingBlockEntity vendor;
    private final Data data;
    /**
     * Draft samples separate from the machine's settings, so ghost clicks never touch the machine.
     */
    private final class_1277 samples = new class_1277(2);
    /**
     * Draft toggles held as data slots so server-side button changes reach the client's getters.
     */
    private final class_3915 priceMode = class_3915.method_17403();
    private final class_3915 buyback = class_3915.method_17403();
    private final class_3915 animation = class_3915.method_17403();
    private final class_3915 villagers = class_3915.method_17403();

    /** Client side: local containers stand in for stock and takings. */
    public VendingOwnerMenu(int containerId, class_1661 inventory, Data data) {
        // Container sizes match the machine's, so slot indices agree on both sides.
        this(containerId, inventory, data, null, new class_1277(VendingBlockEntity.STOCK_SIZE), new class_1277(VendingBlockEntity.REVENUE_SIZE));
    }

    /** Server side: bound to the live machine. */
    public VendingOwnerMenu(int containerId, class_1661 inventory, Data data, VendingBlockEntity vendor) {
        this(containerId, inventory, data, vendor, vendor.stock(), vendor.revenue());
    }

    private VendingOwnerMenu(int containerId, class_1661 inventory, Data data, @Nullable VendingBlockEntity vendor,
                             class_1263 stock, class_1263 revenue) {
        super(TraderyMenus.VENDING_OWNER.get(), containerId);
        this.vendor = vendor;
        this.data = data;
        VendingSettings settings = data.settings();
        // The samples start from the settings the menu was opened with.
        samples.method_5447(GOODS, settings.goods());
        samples.method_5447(PRICE_ITEM, settings.priceItem());
        // Both samples accept only what VendingConfigurator.isTradeable allows.
        method_7621(new GhostSlot(samples, GOODS, SAMPLE_X, GOODS_Y, VendingConfigurator::isTradeable));
        method_7621(new GhostSlot(samples, PRICE_ITEM, SAMPLE_X, PRICE_ITEM_Y, VendingConfigurator::isTradeable));
        for (int i = 0; i < VendingBlockEntity.STOCK_SIZE; i++) {
            // Nine slots per row; stock slot 10 sits in column 1 of row 1.
            method_7621(new class_1735(stock, i, GRID_LEFT + i % 9 * PlayerInventorySlots.SLOT_SIZE, GRID_TOP + i / 9 * PlayerInventorySlots.SLOT_SIZE) {
                // The test uses the current goods sample, so changing the draft goods changes what
                // may be placed before anything is saved.
                @Override
                public boolean method_7680(class_1799 stack) {
                    // only the goods go into the stock
                    return StackMath.matches(stack, samples.method_5438(GOODS));
                }
            });
        }
        for (int i = 0; i < VendingBlockEntity.REVENUE_SIZE; i++) {
            // The takings occupy a single row.
            method_7621(new class_1735(revenue, i, GRID_LEFT + i * PlayerInventorySlots.SLOT_SIZE, REVENUE_TOP) {
                @Override
                public boolean method_7680(class_1799 stack) {
                    // Takings can be taken out but never put in.
                    return false;
                }
            });
        }
        PlayerInventorySlots.add(this::method_7621, inventory, GRID_LEFT, INVENTORY_TOP);
        // Booleans are stored as 1 and 0, enums as their ordinals.
        priceMode.method_17404(settings.priceMode().ordinal());
        buyback.method_17404(settings.buyback() ? 1 : 0);
        animation.method_17404(settings.animation().ordinal());
        villagers.method_17404(settings.villagers() ? 1 : 0);
        method_17362(priceMode);
        method_17362(buyback);
        method_17362(animation);
        method_17362(villagers);
    }

    public Data data() {
        return data;
    }

    @Override
    public class_2338 pos() {
        return data.pos();
    }

    /** The live machine server-side, null on the client. */
    @Nullable
    public VendingBlockEntity vendor() {
        return vendor;
    }

    public class_1799 goods() {
        return samples.method_5438(GOODS);
    }

    public class_1799 priceItem() {
        return samples.method_5438(PRICE_ITEM);
    }

    public PriceMode priceMode() {
        // floorMod keeps any synced value inside the enum.
        return PriceMode.values()[Math.floorMod(priceMode.method_17407(), PriceMode.values().length)];
    }

    public boolean buyback() {
        return buyback.method_17407() != 0;
    }

    public DisplayAnimation animation() {
        return DisplayAnimation.values()[Math.floorMod(animation.method_17407(), DisplayAnimation.values().length)];
    }

    public boolean villagers() {
        return villagers.method_17407() != 0;
    }

    /** The settings to save: the samples and toggles with {@code price}. */
    public VendingSettings draft(long price) {
        // The price is passed in because the screen holds it rather than a data slot.
        return new VendingSettings(goods(), priceMode(), price, priceItem(), buyback(), animation(), villagers());
    }

    @Override
    public void method_7593(int slotIndex, int button, class_1713 type, class_1657 player) {
        // Ghost slot clicks go to GhostSlots.click; all other clicks get the default handling.
        if (slotIndex >= 0 && slotIndex < field_7761.size() && field_7761.get(slotIndex) instanceof GhostSlot ghost) {
            GhostSlots.click(this, ghost, button, type);
            return;
        }
        super.method_7593(slotIndex, button, type, player);
    }

    /** Draft changes only; nothing reaches the machine before Save. */
    @Override
    public boolean method_7604(class_1657 player, int buttonId) {
        // The client copy and any player failing the owner or admin check cannot edit.
        if (!(player instanceof class_3222) || vendor == null || !method_7597(player)) {
            return false;
        }
        switch (buttonId) {
            // Each toggle flips or advances its data slot; price mode and animation wrap from last
            // to first.
            case TOGGLE_PRICE_MODE -> priceMode.method_17404((priceMode().ordinal() + 1) % PriceMode.values().length);
            case TOGGLE_BUYBACK -> buyback.method_17404(buyback() ? 0 : 1);
            case CYCLE_ANIMATION -> animation.method_17404((animation().ordinal() + 1) % DisplayAnimation.values().length);
            case TOGGLE_VILLAGERS -> villagers.method_17404(villagers() ? 0 : 1);
            default -> {
                // Ids 0 to 7 remain; id / STEPS picks slot 0 or 1, the two ghost slots added
                // first. For example, id 6 adjusts the price item by -8.
                if (buttonId < 0 || buttonId >= STEPS + PRICE_STEPS) {
                    return false;
                }
                GhostSlots.adjust((GhostSlot) field_7761.get(buttonId / STEPS), DELTAS[buttonId % STEPS]);
            }
        }
        return true;
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        class_1735 slot = field_7761.get(slotIndex);
        // Samples and empty slots return empty, so a quick move never copies or creates a sample.
        if (slot instanceof GhostSlot || !slot.method_7681()) {
            return class_1799.field_8037;
        }
        class_1799 stack = slot.method_7677();
        // The untouched copy is returned as the moved stack once something has moved.
        class_1799 original = stack.method_7972();
        // Machine slots (stock and takings) move into the player inventory with the flag true.
        // Inventory stacks move only into the stock range 2 to 28, never into the takings.
        if (slotIndex < INVENTORY_START) {
            if (!method_7616(stack, INVENTORY_START, INVENTORY_END, true)) {
                return class_1799.field_8037;
            }
        } else if (!method_7616(stack, STOCK_START, REVENUE_START, false)) {
            return class_1799.field_8037;
        }
        // A fully moved stack empties its slot; otherwise the slot is told that its stack changed.
        if (stack.method_7960()) {
            slot.method_48931(class_1799.field_8037);
        } else {
            slot.method_7668();
        }
        return original;
    }

    @Override
    public boolean method_7613(class_1799 carried, class_1735 target) {
        // Merging a carried stack never touches a sample.
        return !(target instanceof GhostSlot) && super.method_7613(carried, target);
    }

    @Override
    public boolean method_7615(class_1735 slot) {
        // Ghost slots are never included in a drag.
        return !(slot instanceof GhostSlot);
    }

    /** Within reach, and the owner, or an admin when opened with the vendor key. */
    @Override
    public boolean method_7597(class_1657 player) {
        if (vendor == null) {
            return true;
        }
        // An admin passes only in admin mode, that is, when the menu was opened with the vendor
        // key.
        return vendor.isWithinReach(player) && player instanceof class_3222 serverPlayer
                && (vendor.isOwner(serverPlayer) || data.adminMode() && VendingProtection.isAdmin(serverPlayer));
    }
}
