/*
 * Holds one counter's state: the owner account and display name, its CounterSettings, a 27-slot
 * stock container, a bitmask of offers that can currently be traded, and a one-item preview per
 * offer. Changes to owner, settings or stock mark the entity changed. On the server they issue a
 * block update when client-visible data changed and refresh the owner's snapshot in VendorsData
 * through refreshIndex. writeShared puts owner, name, settings and mask into both the saved tag
 * and the method_16887 tag, while stock goes only into the saved tag.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.registry.TraderyBlocks;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_1262;
import net.minecraft.class_1264;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketCounterBlockEntity extends class_2586 implements OwnedBlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger("Tradery");

    public static final int STOCK_SIZE = 27;

    /**
     * onStockChanged is passed to the container as its change callback.
     */
    private final VendingContainer stock = new VendingContainer(STOCK_SIZE, this::onStockChanged);

    @Nullable
    private AccountId owner;
    private String ownerName = "";
    private CounterSettings settings = CounterSettings.EMPTY;

    /**
     * Bit i is set when offer i can cover at least one full trade from stock. It is stored in the
     * tags so readers get it without the stock itself.
     */
    private int stockedMask;
    /**
     * shown[i] is a one-count copy of offer i's goods, or class_1799.field_8037 when the offer is
     * unconfigured. The constructor fills the array so no slot is null.
     */
    private final class_1799[] shown = new class_1799[CounterSettings.MAX_OFFERS];

    public MarketCounterBlockEntity(class_2338 pos, class_2680 state) {
        super(TraderyBlocks.MARKET_COUNTER_BLOCK_ENTITY.get(), pos, state);
        Arrays.fill(shown, class_1799.field_8037);
    }

    public VendingContainer stock() {
        return stock;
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

    public CounterSettings settings() {
        return settings;
    }

    public void setSettings(CounterSettings settings) {
        this.settings = settings;
        // The preview and the mask are recomputed before changedAndSync, so the update already
        // reflects the new settings.
        updateShown();
        stockedMask = computeStockedMask();
        changedAndSync();
        refreshIndex();
    }

    public int tradesInStock(int index) {
        CounterOffer offer = settings.offer(index);
        if (!offer.isConfigured()) return 0;
        // Gives the whole trades the stock can cover, capped at 9999. For example, 40 matching
        // items with perTrade 16 gives 40 / 16 = 2. Unconfigured offers give 0.
        return (int) Math.min(9999, StackMath.count(stock.getItems(), offer.goods()) / offer.perTrade());
    }

    public boolean isStocked(int index) {
        // Out-of-range indices return false instead of reading a shifted bit.
        return index >= 0 && index < CounterSettings.MAX_OFFERS && (stockedMask & (1 << index)) != 0;
    }

    public int stockedMask() {
        return stockedMask;
    }

    public class_1799 shown(int index) {
        // There is no range check; the index must lie in 0 to MAX_OFFERS - 1 or the array access
        // throws.
        return shown[index];
    }

    public boolean canConfigure(class_3222 player) {
        return isOwner(player) || VendingProtection.isAdmin(player);
    }

    public boolean isWithinReach(class_1657 player) {
        // True only when all of these hold: the entity is not removed, it is in the player's
        // level, it is still the entity at its own position, and method_5707 to that position's
        // vector is at most 64.
        return !method_11015()
                && field_11863 == player.method_37908()
                && field_11863.method_8321(field_11867) == this
                && player.method_5707(class_243.method_24953(field_11867)) <= 64.0;
    }

    public boolean isOwnedBy(UUID player) {
        return owner instanceof AccountId.Player p && p.uuid().equals(player);
    }

    /**
     * Marks the entity changed on every stock change. A sync happens only on the server and only
     * when the mask actually changes, so edits that don't cross a whole-trade boundary cause no
     * block update. refreshIndex always runs and skips clients and ownerless counters itself.
     */
    private void onStockChanged() {
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            int mask = computeStockedMask();
            if (mask != stockedMask) {
                stockedMask = mask;
                changedAndSync();
            }
        }
        refreshIndex();
    }

    private int computeStockedMask() {
        int mask = 0;
        // The mask is an int, so only offers 0 to 31 can each get their own bit.
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            if (tradesInStock(i) > 0) mask |= 1 << i;
        }
        return mask;
    }

    private void updateShown() {
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            CounterOffer offer = settings.offer(i);
            shown[i] = offer.isConfigured() ? offer.goods().method_46651(1) : class_1799.field_8037;
        }
    }

    public void refreshIndex() {
        // Nothing is sent unless the level is a server level, an owner is set, and the entity is
        // not removed.
        if (field_11863 instanceof class_3218 serverLevel && owner != null && !method_11015()) {
            VendorsData.get(serverLevel.method_8503()).updateSnapshot(serverLevel, field_11867, ShopSnapshot.of(this));
        }
    }

    private void changedAndSync() {
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            // Passes the current state as both old and new state, so an update is issued without
            // any state change.
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    public void method_31662(class_1937 level) {
        super.method_31662(level);
        // On a server level the stored mask is rebuilt from the loaded stock. An owned counter is
        // re-registered with VendorsData using false, unlike the true passed at placement, and its
        // snapshot is refreshed.
        if (level instanceof class_3218 serverLevel) {
            stockedMask = computeStockedMask();
            if (owner != null) {
                VendorsData.get(serverLevel.method_8503()).add(serverLevel, field_11867, owner, false);
                refreshIndex();
            }
        }
    }

    void removedForGood() {
        class_2338 pos = field_11867;
        // Menus at this position are closed first. The stock is then dropped at the position and
        // cleared, and the VendorsData entry is removed. On a client level nothing happens.
        if (field_11863 instanceof class_3218 serverLevel) {
            VendingMenus.closeAllFor(serverLevel, pos);
            class_1264.method_5451(serverLevel, pos, stock);
            stock.method_5448();
            VendorsData.get(serverLevel.method_8503()).remove(serverLevel, pos);
        }
    }

    @Override
    public void method_11014(class_2487 tag) {
        super.method_11014(tag);
        // A missing or unreadable owner becomes null and missing settings become
        // CounterSettings.EMPTY. Every stock slot is emptied first, so slots absent from the tag,
        // or the whole stock when the tag has no "stock" entry as with the method_16887 tag, don't
        // keep old items.
        owner = TagCodecs.read(tag, "owner", AccountId.CODEC).orElse(null);
        ownerName = tag.method_10558("owner_name");
        settings = TagCodecs.read(tag, "settings", CounterSettings.CODEC).orElse(CounterSettings.EMPTY);
        stockedMask = tag.method_10550("stocked");
        updateShown();
        stock.getItems().replaceAll(stack -> class_1799.field_8037);
        if (tag.method_10545("stock")) {
            class_1262.method_5429(tag.method_10562("stock"), stock.getItems());
        }
    }

    @Override
    protected void method_11007(class_2487 tag) {
        super.method_11007(tag);
        writeShared(tag);
        tag.method_10566("stock", class_1262.method_5427(new class_2487(), stock.getItems(), true));
    }

    private void writeShared(class_2487 tag) {
        TagCodecs.putNullable(tag, "owner", AccountId.CODEC, owner);
        tag.method_10582("owner_name", ownerName);
        TagCodecs.put(tag, "settings", CounterSettings.CODEC, settings);
        tag.method_10569("stocked", stockedMask);
    }

    @Nullable
    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887() {
        class_2487 tag = new class_2487();
        writeShared(tag);
        return tag;
    }
}
