package dev.miderel.tradery.menu;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.network.PortCodecs;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.village.VillagerTrading;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1916;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3988;

import org.jetbrains.annotations.Nullable;

/**
 * Server half of the villager trade screen: a fully synced model rather
 * than an item container, the client sends button clicks and the server
 * answers with a fresh {@link Data} snapshot.
 */
public class VillagerTradeMenu extends class_1703 {

    /** Capacity of the synced offer list and its per-offer values. */
    public static final int MAX_OFFERS = 256;

    /** Maximum squared distance between player and villager. */
    private static final double MAX_DISTANCE_SQR = 7.0 * 7.0;

    /**
     * Everything the trade screen renders.
     *
     * @param offers        the villager's offers
     * @param level         villager level
     * @param xp            experience within the current level
     * @param showProgress  whether the level bar is shown
     * @param emeraldValue  fallback emerald value for offers without
     *                      their own value
     * @param wallet        the player's emeralds
     * @param offerValues   the emerald value per offer
     * @param caravan       whether this is a caravan listing
     */
    public record Data(class_1916 offers, int level, int xp,
                       boolean showProgress, long emeraldValue, long wallet,
                       List<Long> offerValues, boolean caravan) {
        /**
         * The size hint is ignored and each decode starts with an empty offer list.
         */
        private static final StreamCodec<class_2540, class_1916>
                OFFERS = ByteBufCodecs.collection(
                        size -> new class_1916(),
                        TraderyStreamCodecs.MERCHANT_OFFER, MAX_OFFERS);

        /**
         * This is capped by MAX_OFFERS, the same bound as the offers list, so each offer can carry
         * one value.
         */
        private static final StreamCodec<class_2540, List<Long>>
                VALUES = ByteBufCodecs.collection(ArrayList::new,
                        ByteBufCodecs.VAR_LONG, MAX_OFFERS);

        public static final StreamCodec<class_2540, Data>
                STREAM_CODEC = PortCodecs.composite(
                        OFFERS, Data::offers,
                        ByteBufCodecs.VAR_INT, Data::level,
                        ByteBufCodecs.VAR_INT, Data::xp,
                        ByteBufCodecs.BOOL, Data::showProgress,
                        ByteBufCodecs.VAR_LONG, Data::emeraldValue,
                        ByteBufCodecs.VAR_LONG, Data::wallet,
                        VALUES, Data::offerValues,
                        ByteBufCodecs.BOOL, Data::caravan,
                        Data::new);

        /**
         * List.copyOf makes the values immutable and throws if the list or any element is null.
         */
        public Data {
            offerValues = List.copyOf(offerValues);
        }

        /** The emerald value of offer {@code index} (fallback when out of range). */
        public long emeraldValue(int index) {
            // Indices outside the list fall back to the shared emeraldValue. This covers offers
            // synced without their own value.
            return index >= 0 && index < offerValues.size()
                    ? offerValues.get(index) : emeraldValue;
        }
    }

    /**
     * This is null on the client, where clicks are ignored and method_7597 always passes.
     */
    private final @Nullable class_3988 villager;
    private final class_1657 viewer;

    private Data data;

    /** Client constructor: the screen supplies its synced snapshot. */
    public VillagerTradeMenu(int containerId, class_1661 inventory,
                             Data data) {
        this(containerId, inventory, data, null);
    }

    /** Full constructor: the server binds the live villager. */
    public VillagerTradeMenu(int containerId, class_1661 inventory,
                             Data data, @Nullable class_3988 villager) {
        super(TraderyMenus.VILLAGER_TRADE.get(), containerId);
        this.villager = villager;
        this.viewer = inventory.field_7546;
        this.data = data;
    }

    public Data data() {
        return data;
    }

    /** Stores a fresh snapshot from the server. */
    public void update(Data data) {
        this.data = data;
    }

    /** The button-id encoding: {@code offer * 2 + all}. */
    public static int buttonId(int offer, boolean all) {
        // Bit 0 carries the "all" flag and the rest is the offer index. For example, offer 3 with
        // all gives 7, which decodes to 7 / 2 = 3 and 7 % 2 = 1.
        return offer * 2 + (all ? 1 : 0);
    }

    @Override
    public boolean method_7604(class_1657 player, int id) {
        // A negative id is rejected because id / 2 and id % 2 would give a negative offer and a
        // remainder of -1.
        if (!(player instanceof class_3222 sp) || this.villager == null
                || !method_7597(player) || id < 0) {
            return false;
        }
        // A throttled click returns true, so it counts as handled without trading.
        if (!VillagerTrading.allow(sp)) {
            reply(sp, false, Messages.tr(
                    "tradery.vending.too_fast",
                    "Slow down"));
            return true;
        }
        // The offer index is not range-checked here, so VillagerTrading.trade must handle indices
        // past the end of the offers.
        VillagerTrading.Outcome outcome = VillagerTrading.trade(
                sp, this.villager, id / 2, id % 2 == 1);
        // Send the updated offers after the trade.
        Platform.get().sendToPlayer(sp, new TraderyPayloads.VillagerTradeSyncPayload(
                this.field_7763, VillagerTrading.snapshot(this.villager)));
        reply(sp, outcome.success(), outcome.message());
        return true;
    }

    /** Reports a trade's outcome back to its player. */
    private void reply(class_3222 player, boolean success,
                       class_2561 message) {
        Platform.get().sendToPlayer(player, new TraderyPayloads.VendingResultPayload(
                this.field_7763, success, message));
    }

    @Override
    public void method_7623() {
        super.method_7623();
        // Also sync the viewer's own inventory menu on the server.
        if (this.villager != null) {
            this.viewer.field_7498.method_7623();
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // No slots to move between.
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // Without a villager (client side) the menu is always valid.
        return this.villager == null
                || (this.villager.method_8257() == player
                && this.villager.method_5805()
                && player.method_5858(this.villager) <= MAX_DISTANCE_SQR);
    }

    @Override
    public void method_7595(class_1657 player) {
        super.method_7595(player);
        // Release the villager if this player was still trading with it.
        if (this.villager != null && this.villager.method_8257() == player) {
            this.villager.method_8259(null);
        }
    }
}
