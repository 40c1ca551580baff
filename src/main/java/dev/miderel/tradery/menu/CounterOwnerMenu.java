package dev.miderel.tradery.menu;

import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.CounterOffer;
import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.VendingConfigurator;
import dev.miderel.tradery.vending.VendingProtection;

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
import net.minecraft.class_3222;
import net.minecraft.class_3915;

import org.jetbrains.annotations.Nullable;

/**
 * Owner/admin view of a counter:
 *
 * <ul>
 *   <li><b>Stock</b>: a 3×9 chest grid of the counter's stock, taking only items that match one of the samples.</li>
 *   <li><b>Offers</b>: six rows, each a ghost slot holding the offer's sample and step buttons adjusting it.</li>
 * </ul>
 *
 * {@link #draft} turns the samples, the given prices and the villager toggle into the settings to save.
 */
public class CounterOwnerMenu extends class_1703 implements VendingMenu {
    /**
     * Slot order matters: 27 stock cells from 0, 6 samples from 27, then 36 player slots from 33
     * up to 69.
     */
    public static final int STOCK_START = 0, SAMPLE_START = 27, INVENTORY_START = 33, INVENTORY_END = 69;
    /** Step buttons per offer row: -1, +1, -8, +8. */
    public static final int STEPS = 4, MINUS = 0, PLUS = 1, MINUS_8 = 2, PLUS_8 = 3;
    /** Button id of the villager on/off toggle, kept clear of every step button id. */
    public static final int TOGGLE_VILLAGERS = 100;

    // layout, shared with the screen
    public static final int GRID_LEFT = 8, GRID_TOP = 18;
    public static final int INVENTORY_TOP = 85, CHEST_HEIGHT = INVENTORY_TOP + 83;
    /** Where the offer rows start, to the right of the chest. */
    public static final int PANEL_LEFT = 176;
    /** x of the sample ghost slots. */
    public static final int SAMPLE_X = PANEL_LEFT + 9;
    public static final int OFFER_TOP = 19, OFFER_ROW = 22;
    public static int sampleY(int offer) {
        // Offer 1's sample sits at y = 19 + 22 + 2 = 43.
        return OFFER_TOP + offer * OFFER_ROW + 2;
    }
    /** Button id for a step on an offer row. */
    public static int buttonId(int offer, int step) {
        return offer * STEPS + step;
    }

    public record Data(class_2338 pos, CounterSettings settings, boolean adminMode, String feePercent) {
        public static final StreamCodec<class_2540, Data> STREAM_CODEC = StreamCodec.composite(
                TraderyStreamCodecs.BLOCK_POS, Data::pos,
                CounterSettings.STREAM_CODEC, Data::settings,
                ByteBufCodecs.BOOL, Data::adminMode,
                ByteBufCodecs.stringUtf8(16), Data::feePercent,
                Data::new);
    }

    /** The offer samples, filled from the settings this menu was opened with. */
    private final class_1277 samples = new class_1277(CounterSettings.MAX_OFFERS);
    private final class_3915 villagers = class_3915.method_17403();
    @Nullable
    private final MarketCounterBlockEntity counter;
    private final Data data;

    /** Server side: bound to the live counter and its stock. */
    public CounterOwnerMenu(int containerId, class_1661 inventory, Data data, MarketCounterBlockEntity counter) {
        // Server side, the slots are bound to the counter's own container, so moves change real
        // stock.
        this(containerId, inventory, data, counter, counter.stock());
    }

    /** Client side: a local container stands in for the stock. */
    public CounterOwnerMenu(int containerId, class_1661 inventory, Data data) {
        // The client only mirrors stock; the server syncs the actual contents into this container.
        this(containerId, inventory, data, null, new class_1277(MarketCounterBlockEntity.STOCK_SIZE));
    }

    private CounterOwnerMenu(int containerId, class_1661 inventory, Data data, @Nullable MarketCounterBlockEntity counter, class_1263 stock) {
        super(TraderyMenus.COUNTER_OWNER.get(), containerId);
        this.counter = counter;
        this.data = data;
        for (int offer = 0; offer < CounterSettings.MAX_OFFERS; offer++) {
            // Samples are only ghost copies; changing them never takes items from anyone.
            samples.method_5447(offer, data.settings().offer(offer).goods());
        }

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                method_7621(new StockSlot(stock, col + row * 9, GRID_LEFT + col * PlayerInventorySlots.SLOT_SIZE, GRID_TOP + row * PlayerInventorySlots.SLOT_SIZE));
            }
        }
        for (int offer = 0; offer < CounterSettings.MAX_OFFERS; offer++) {
            // gates ghost input by tradeability
            method_7621(new GhostSlot(samples, offer, SAMPLE_X, sampleY(offer), VendingConfigurator::isTradeable));
        }

        PlayerInventorySlots.add(this::method_7621, inventory, GRID_LEFT, INVENTORY_TOP);

        villagers.method_17404(data.settings().villagers() ? 1 : 0);
        // Registered as a data slot so a toggle on the server shows up on the client.
        method_17362(villagers);
    }

    public Data data() {
        return data;
    }

    @Override
    public class_2338 pos() {
        return data.pos();
    }

    public class_1799 sample(int offer) {
        return samples.method_5438(offer);
    }

    public boolean villagers() {
        return villagers.method_17407() != 0;
    }

    public boolean adminMode() {
        return data.adminMode();
    }

    /**
     * The settings to save: samples × the given prices plus the villager toggle. Empty samples become {@link CounterOffer#EMPTY}; a missing price
     * counts as 0.
     */
    public CounterSettings draft(List<Long> prices) {
        List<CounterOffer> offers = new ArrayList<>(CounterSettings.MAX_OFFERS);
        for (int offer = 0; offer < CounterSettings.MAX_OFFERS; offer++) {
            class_1799 goods = sample(offer);
            // A shorter price list only makes the later offers free; it never throws.
            long price = offer < prices.size() ? prices.get(offer) : 0;
            offers.add(goods.method_7960() ? CounterOffer.EMPTY : new CounterOffer(goods, price));
        }
        return new CounterSettings(offers, villagers());
    }

    /** The live counter server-side, {@code null} on the client. */
    @Nullable
    public MarketCounterBlockEntity counter() {
        return counter;
    }

    @Override
    public void method_7593(int slotIndex, int buttonNum, class_1713 containerInput, class_1657 player) {
        // ghost samples get the ghost mechanics; every other slot behaves normally
        if (slotIndex >= 0 && slotIndex < field_7761.size() && field_7761.get(slotIndex) instanceof GhostSlot ghost) {
            GhostSlots.click(this, ghost, buttonNum, containerInput);
            return;
        }
        super.method_7593(slotIndex, buttonNum, containerInput, player);
    }

    @Override
    public boolean method_7604(class_1657 player, int buttonId) {
        // Toggles and steps act only on the server menu, after rechecking ownership and reach.
        if (!(player instanceof class_3222) || counter == null || !method_7597(player)) {
            return false;
        }

        if (buttonId == TOGGLE_VILLAGERS) {
            villagers.method_17404(villagers.method_17407() == 0 ? 1 : 0);
            return true;
        }
        if (buttonId < 0 || buttonId >= CounterSettings.MAX_OFFERS * STEPS) {
            return false;
        }

        // Sample slots sit at indices 27 to 32 in the order they were added, so the cast holds.
        GhostSlot slot = (GhostSlot) field_7761.get(SAMPLE_START + buttonId / STEPS);
        int delta = switch (buttonId % STEPS) {
            case MINUS -> -1;
            case PLUS -> 1;
            case MINUS_8 -> -8;
            default -> 8;
        };
        GhostSlots.adjust(slot, delta);
        return true;
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        class_1735 slot = field_7761.get(slotIndex);
        // Ghost samples hold no real items, so shift-clicking them must never produce a stack.
        if (slot instanceof GhostSlot || !slot.method_7681()) {
            return class_1799.field_8037;
        }

        class_1799 stack = slot.method_7677();
        class_1799 original = stack.method_7972();

        if (slotIndex < SAMPLE_START) {
            // stock → player inventory
            if (!method_7616(stack, INVENTORY_START, INVENTORY_END, true)) {
                return class_1799.field_8037;
            }
        } else if (!method_7616(stack, STOCK_START, SAMPLE_START, false)) {
            // player inventory → stock
            return class_1799.field_8037;
        }

        // Clears an emptied slot; otherwise only marks it changed so the container saves.
        if (stack.method_7960()) {
            slot.method_48931(class_1799.field_8037);
        } else {
            slot.method_7668();
        }

        return original;
    }

    @Override
    public boolean method_7613(class_1799 carried, class_1735 target) {
        // Double-click collecting skips samples, so ghost copies never join a real stack.
        return !(target instanceof GhostSlot) && super.method_7613(carried, target);
    }

    @Override
    public boolean method_7615(class_1735 slot) {
        return !(slot instanceof GhostSlot); // ghost samples take no drag-splitting
    }

    /**
     * Re-checked on every container action: within reach, and the owner — or an admin when opened in admin mode. The client mirror is always open.
     */
    @Override
    public boolean method_7597(class_1657 player) {
        if (counter == null) {
            return true;
        }
        return counter.isWithinReach(player) && player instanceof class_3222 serverPlayer
                && (counter.isOwner(serverPlayer) || data.adminMode() && VendingProtection.isAdmin(serverPlayer));
    }

    /** Stock cell that only takes items matching one of the samples. */
    private final class StockSlot extends class_1735 {
        StockSlot(class_1263 container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean method_7680(class_1799 stack) {
            for (int offer = 0; offer < CounterSettings.MAX_OFFERS; offer++) {
                if (StackMath.matches(stack, sample(offer))) {
                    return true;
                }
            }
            return false;
        }
    }
}
