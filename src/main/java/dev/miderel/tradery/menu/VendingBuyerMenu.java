/*
 * A trading menu with no slots, bound on the server to a VendingBlockEntity and the viewing
 * player. On each sync it recomputes two data slots that the client reads through available() and
 * affordable(): the lots the machine can make and the lots the viewer can afford. A button press
 * must pass reach, the VendingTrades.allow rate check, and a comparison with the settings captured
 * in Data when the menu opened. Only then does VendingTrades.execute run for 1, 8 or up to 9999
 * lots, and the outcome goes back to the player as a VendingResultPayload.
 */
package dev.miderel.tradery.menu;

import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingConfigurator;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;

import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3915;

import org.jetbrains.annotations.Nullable;

/**
 * What other players see at a vending machine: its one offer and three buttons (1, 8, as many as possible) that
 * buy, or sell into a buyback machine. No slots; the machine's stock and what the viewer can pay for are synced
 * as data slots.
 */
public class VendingBuyerMenu extends class_1703 implements VendingMenu {
    /**
     * Button ids; method_7604 rejects any id outside 0 to 2.
     */
    public static final int BUY_ONE = 0, BUY_EIGHT = 1, BUY_MAX = 2;

    public record Data(class_2338 pos, VendingSettings settings, String ownerName) {
        /**
         * The owner name is limited to 64 characters by the codec.
         */
        public static final StreamCodec<class_2540, Data> STREAM_CODEC = StreamCodec.composite(
                TraderyStreamCodecs.BLOCK_POS, Data::pos,
                VendingSettings.STREAM_CODEC, Data::settings,
                ByteBufCodecs.stringUtf8(64), Data::ownerName,
                Data::new);
    }

    @Nullable
    private final VendingBlockEntity vendor;
    private final class_1657 viewer;
    private final Data data;
    /**
     * Both data slots read 0 on the client until the first server sync.
     */
    private final class_3915 available = class_3915.method_17403();
    private final class_3915 affordable = class_3915.method_17403();

    public VendingBuyerMenu(int containerId, class_1661 inventory, Data data) {
        this(containerId, inventory, data, null);
    }

    public VendingBuyerMenu(int containerId, class_1661 inventory, Data data, @Nullable VendingBlockEntity vendor) {
        super(TraderyMenus.VENDING_BUYER.get(), containerId);
        this.vendor = vendor;
        this.viewer = inventory.field_7546;
        this.data = data;
        method_17362(available);
        method_17362(affordable);
    }

    public Data data() {
        return data;
    }

    @Override
    public class_2338 pos() {
        return data.pos();
    }

    /** Trades the machine can still make, as last synced: stock for a sale, room for a buyback. */
    public int available() {
        return available.method_17407();
    }

    /** Trades the viewer can pay for (or, at a buyback, deliver), as last synced. */
    public int affordable() {
        return affordable.method_17407();
    }

    @Override
    public void method_7623() {
        if (vendor != null && !vendor.method_11015()) {
            VendingSettings cfg = vendor.settings();
            // For a limited buyback the lots are the free room for goods divided by perTrade,
            // capped at 9999; room for 30 bread at 4 per lot gives 7. Otherwise the machine's
            // tradesInStock is used.
            available.method_17404(cfg.isBuyback() && !vendor.admin().infiniteStock()
                    ? (int) Math.min(9999, StackMath.space(vendor.stock().getItems(), cfg.goods()) / cfg.perTrade())
                    : vendor.tradesInStock());
            // Only a server player has an account and inventory to measure; the client copy keeps
            // the synced value.
            if (viewer instanceof class_3222 player) {
                affordable.method_17404(affordable(player, cfg));
            }
        }
        // The data slots are set before super so the new values go out in this same sync.
        super.method_7623();
        // After a trade the viewer's own items change, so the menu in viewer.field_7498 is synced
        // too.
        if (vendor != null) {
            viewer.field_7498.method_7623();
        }
    }

    private static int affordable(class_3222 player, VendingSettings cfg) {
        List<class_1799> inventory = player.method_31548().field_7547;
        if (cfg.isBuyback()) {
            // At a buyback the viewer delivers goods, so the lots are the goods they carry divided
            // by perTrade.
            return (int) Math.min(9999, StackMath.count(inventory, cfg.goods()) / cfg.perTrade());
        }
        if (cfg.priceMode() == PriceMode.ITEM) {
            // Item pricing: lots are the price items carried divided by the price per trade.
            return (int) Math.min(9999, StackMath.count(inventory, cfg.priceItem()) / cfg.pricePerTrade());
        }
        // A zero or negative price would make the division below meaningless, so it counts as
        // unlimited.
        if (cfg.price() <= 0) {
            return 9999;
        }
        EconomyService economy = EconomyService.INSTANCE;
        // Integer division rounds down: a balance of 250 at price 100 gives 2 lots.
        return (int) Math.min(9999, economy.account(player.method_5667()).balance(economy.defaultCurrency()) / cfg.price());
    }

    @Override
    public boolean method_7604(class_1657 player, int buttonId) {
        // Client calls, the client copy, out-of-reach viewers and unknown ids are rejected without
        // a reply.
        if (!(player instanceof class_3222 serverPlayer) || vendor == null || !method_7597(player)
                || buttonId < BUY_ONE || buttonId > BUY_MAX) {
            return false;
        }
        if (!VendingTrades.allow(serverPlayer)) {
            reply(serverPlayer, false, Messages.tr("tradery.vending.too_fast", "Slow down"));
            // Returning true marks the button as handled even though no trade ran.
            return true;
        }
        // a screen opened before the owner changed the offer must not trade on the old terms
        if (!VendingConfigurator.sameOffer(data.settings(), vendor.settings())) {
            reply(serverPlayer, false, Messages.tr("tradery.vending.offer_changed", "This offer just changed: open the machine again"));
            return true;
        }
        // BUY_MAX asks for 9999 lots; execute trades fewer when fewer are possible, as the buyback
        // test shows with a cap of one lot.
        int lots = buttonId == BUY_ONE ? 1 : buttonId == BUY_EIGHT ? 8 : 9999;
        VendingTrades.Outcome outcome = VendingTrades.execute(serverPlayer, vendor, lots);
        reply(serverPlayer, outcome.success(), outcome.message());
        // Resyncs immediately so the counts shown reflect the trade.
        method_7623();
        return true;
    }

    private void reply(class_3222 player, boolean success, class_2561 message) {
        // Carries this menu's container id with the result.
        Platform.get().sendToPlayer(player, new TraderyPayloads.VendingResultPayload(field_7763, success, message));
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // Reach is the only condition; the client copy has no vendor and always passes.
        return vendor == null || vendor.isWithinReach(player);
    }
}
