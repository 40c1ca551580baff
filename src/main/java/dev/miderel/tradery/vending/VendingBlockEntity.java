/*
 * Holds a machine's owner, offer, operator flags, facade and two item containers, and keeps the
 * STOCKED block state and the VendorsData snapshot in step with them. Every container edit and
 * every change of settings or flags goes through onContentsChanged, which saves the entity,
 * re-lights the front and refreshes the index. Owner, settings, flags and facade reach clients
 * through changedAndSync and the update packet, which carry only writeShared's fields. Loading
 * into a server level re-registers an owned machine, and removedForGood drops contents and
 * unregisters it.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.registry.TraderyBlocks;

import java.util.UUID;

import net.minecraft.class_1262;
import net.minecraft.class_1264;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * A vending machine: its owner, one offer ({@link VendingSettings}), 27 slots of stock (goods to sell, or goods
 * bought back) and 9 slots of takings for item prices. Market stalls add {@link AdminFlags} and may show another
 * block's front (the facade).
 */
public class VendingBlockEntity extends class_2586 implements OwnedBlockEntity {
    public static final int STOCK_SIZE = 27;
    public static final int REVENUE_SIZE = 9;

    /**
     * Both containers report every edit to onContentsChanged, so any insert or take re-checks
     * STOCKED and the index.
     */
    private final VendingContainer stock = new VendingContainer(STOCK_SIZE, this::onContentsChanged);
    private final VendingContainer revenue = new VendingContainer(REVENUE_SIZE, this::onContentsChanged);
    /**
     * Null until a player places the machine; while it is null, refreshIndex and re-registration
     * on load skip the machine.
     */
    @Nullable
    private AccountId owner;
    /**
     * Empty until setOwner; while it is empty the menu title falls back to the generic machine
     * name.
     */
    private String ownerName = "";
    private VendingSettings settings = VendingSettings.EMPTY;
    private AdminFlags admin = AdminFlags.NONE;
    /**
     * Only its block is saved, so after loading it comes back as that block's default state.
     */
    @Nullable
    private class_2680 facade;

    public VendingBlockEntity(class_2338 pos, class_2680 state) {
        super(TraderyBlocks.VENDING_BLOCK_ENTITY.get(), pos, state);
    }

    public VendingContainer stock() {
        return stock;
    }

    /** Payment items taken in by an item-priced machine. */
    public VendingContainer revenue() {
        return revenue;
    }

    @Nullable
    @Override
    public AccountId owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    public void setOwner(@Nullable AccountId owner, String name) {
        this.owner = owner;
        this.ownerName = name;
        changedAndSync();
    }

    public boolean isOwnedBy(UUID player) {
        return owner instanceof AccountId.Player p && p.uuid().equals(player);
    }

    public VendingSettings settings() {
        return settings;
    }

    public void setSettings(VendingSettings settings) {
        this.settings = settings;
        changedAndSync();
        // Sync first for clients, then onContentsChanged, because a new offer or flag can change
        // whether the machine can trade.
        onContentsChanged();
    }

    public AdminFlags admin() {
        return admin;
    }

    public void setAdmin(AdminFlags admin) {
        this.admin = admin;
        changedAndSync();
        onContentsChanged();
    }

    /** The block whose look the machine's front takes, or null for its own. */
    @Nullable
    public class_2680 facade() {
        return facade;
    }

    /** Whole trades the stock fills, capped at 9999; infinite stock always has 9999. */
    public int tradesInStock() {
        // Example: with goods count 4 and 30 matching items in stock, 30 / 4 gives 7 trades; 3
        // items give 0.
        if (!settings.isConfigured()) return 0;
        if (admin.infiniteStock()) return 9999;
        // perTrade is at least 1, so the division is defined, and the long count is capped before
        // the int cast.
        return (int) Math.min(9999, StackMath.count(stock.getItems(), settings.goods()) / settings.perTrade());
    }

    public boolean isWithinReach(class_1657 player) {
        // Fails once the entity is removed, in another level, or replaced at its position; 64.0 is
        // a squared distance, so the limit is 8 blocks from the block centre.
        return !method_11015()
                && field_11863 == player.method_37908()
                && field_11863.method_8321(field_11867) == this
                && player.method_5707(class_243.method_24953(field_11867)) <= 64.0;
    }

    /** Stock or takings changed: save, light or dim the front, and refresh the index. */
    private void onContentsChanged() {
        // Marked dirty first so the change is saved even when the state update below is skipped.
        method_5431();
        if (field_11863 instanceof class_3218 level && !method_11015()) {
            class_2680 state = method_11010();
            boolean stocked = canTrade();
            // Writes only when the lit flag actually differs, so slot edits don't each cause a
            // block update; method_28498 guards states without the property. Flag 3 notifies
            // neighbours and clients.
            if (state.method_28498(VendingBlock.STOCKED) && state.method_11654(VendingBlock.STOCKED) != stocked) {
                level.method_8652(field_11867, state.method_11657(VendingBlock.STOCKED, stocked), 3);
            }
        }
        refreshIndex();
    }

    /** A sale has stock; a buyback has room for one more lot. */
    private boolean canTrade() {
        if (!settings.isConfigured()) return false;
        if (settings.isBuyback()) {
            // A buyback can trade while the stock has room for one more lot; for example, a lot of
            // 16 needs space for at least 16 of those goods.
            return admin.infiniteStock() || StackMath.space(stock.getItems(), settings.goods()) >= settings.perTrade();
        }
        return tradesInStock() > 0;
    }

    public void refreshIndex() {
        // Skips client levels, ownerless machines and removed entities.
        if (field_11863 instanceof class_3218 level && owner != null && !method_11015()) {
            VendorsData.get(level.method_8503()).updateSnapshot(level, field_11867, ShopSnapshot.of(this));
        }
    }

    private void changedAndSync() {
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            // Flag 2 sends the block to clients, which makes the game ask method_38235 for an
            // update packet with the shared fields.
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    public void method_31662(class_1937 level) {
        super.method_31662(level);
        // Runs whenever the entity gets its level, including chunk loads, so an owned machine
        // re-enters the index; here add gets false where placement passes true.
        if (level instanceof class_3218 serverLevel && owner != null) {
            VendorsData.get(serverLevel.method_8503()).add(serverLevel, field_11867, owner, false);
            refreshIndex();
        }
    }

    /** Called once when the block is replaced: menus close, stock and takings drop, the index forgets it. */
    void removedForGood() {
        if (field_11863 instanceof class_3218 level) {
            // Screens close first so no open menu keeps working on containers that are about to
            // drop.
            VendingMenus.closeAllFor(level, field_11867);
            // infinite stock is not real stock, so a market stall drops nothing of it
            if (!admin.infiniteStock()) {
                class_1264.method_5451(level, field_11867, stock);
            }
            // Takings drop whatever the admin flags say.
            class_1264.method_5451(level, field_11867, revenue);
            // Cleared after dropping so the entity keeps none of what went into the world.
            stock.getItems().clear();
            revenue.getItems().clear();
            VendorsData.get(level.method_8503()).remove(level, field_11867);
        }
    }

    @Override
    public void method_11014(class_2487 tag) {
        super.method_11014(tag);
        // A missing or undecodable key falls back to a null owner, EMPTY settings and NONE flags.
        owner = TagCodecs.read(tag, "owner", AccountId.CODEC).orElse(null);
        // method_10558 gives an empty string when the key is missing.
        ownerName = tag.method_10558("owner_name");
        settings = TagCodecs.read(tag, "settings", VendingSettings.CODEC).orElse(VendingSettings.EMPTY);
        admin = TagCodecs.read(tag, "admin", AdminFlags.CODEC).orElse(AdminFlags.NONE);
        facade = TagCodecs.read(tag, "facade", class_7923.field_41175.method_39673()).map(class_2248::method_9564).orElse(null);
        // Slots are emptied first because reading fills only the slots listed in the tag, so old
        // items would survive in slots missing from it.
        stock.getItems().replaceAll(stack -> class_1799.field_8037);
        revenue.getItems().replaceAll(stack -> class_1799.field_8037);
        if (tag.method_10545("stock")) {
            class_1262.method_5429(tag.method_10562("stock"), stock.getItems());
        }
        if (tag.method_10545("revenue")) {
            class_1262.method_5429(tag.method_10562("revenue"), revenue.getItems());
        }
    }

    @Override
    protected void method_11007(class_2487 tag) {
        super.method_11007(tag);
        writeShared(tag);
        // The true argument writes the list even when every slot is empty, so an emptied machine
        // saves as empty.
        tag.method_10566("stock", class_1262.method_5427(new class_2487(), stock.getItems(), true));
        tag.method_10566("revenue", class_1262.method_5427(new class_2487(), revenue.getItems(), true));
    }

    /** What clients see: no stock and no takings. */
    private void writeShared(class_2487 tag) {
        // A null owner writes no key and reads back as null.
        TagCodecs.putNullable(tag, "owner", AccountId.CODEC, owner);
        tag.method_10582("owner_name", ownerName);
        TagCodecs.put(tag, "settings", VendingSettings.CODEC, settings);
        TagCodecs.put(tag, "admin", AdminFlags.CODEC, admin);
        if (facade != null) {
            TagCodecs.put(tag, "facade", class_7923.field_41175.method_39673(), facade.method_26204());
        }
    }

    @Nullable
    @Override
    public class_2596<class_2602> method_38235() {
        // The packet carries the tag from method_16887.
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887() {
        // Chunk data for clients holds the shared fields only, so stock and takings never leave
        // the server.
        class_2487 tag = new class_2487();
        writeShared(tag);
        return tag;
    }
}
