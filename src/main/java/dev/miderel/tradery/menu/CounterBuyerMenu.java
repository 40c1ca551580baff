package dev.miderel.tradery.menu;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.CounterSettings;
import dev.miderel.tradery.vending.CounterTrades;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.VendingTrades;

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
 * What players see when they interact with a counter: the offers it has in stock, and buy buttons. No slots at all — everything exchanged goes through
 * direct inventory edits, so nothing can be shift-clicked out of the screen.
 *
 * <p>Three buttons per offer — 1, 8 and MAX. Stock and affordable amounts per offer are computed on the server and synced as data slots.
 */
public class CounterBuyerMenu extends class_1703 implements VendingMenu {
    /** The three buy buttons of an offer, as button ids ({@code offer * AMOUNTS + amount}), left to right. */
    public static final int BUY_ONE = 0;
    /**
     * Button ids pack offer and amount, so offer 2's MAX button is 2 * 3 + 2 = 8.
     */
    public static final int BUY_EIGHT = 1;
    public static final int BUY_MAX = 2;
    public static final int AMOUNTS = 3;

    /** Client-side menus never have a block entity — {@code counter} tells sides apart. */
    @Nullable
    private final MarketCounterBlockEntity counter;
    private final class_1657 viewer;
    private final Data data;
    /**
     * Six offers per counter; these arrays and the loops below assume that count.
     */
    private final class_3915[] available = new class_3915[CounterSettings.MAX_OFFERS]; // the server's stock, mirrored to the client
    private final class_3915[] affordable = new class_3915[CounterSettings.MAX_OFFERS]; // per offer, computed server-side

    public record Data(class_2338 pos, CounterSettings settings, String ownerName) {
        public static final StreamCodec<class_2540, Data> STREAM_CODEC = StreamCodec.composite(
                TraderyStreamCodecs.BLOCK_POS, Data::pos,
                CounterSettings.STREAM_CODEC, Data::settings,
                ByteBufCodecs.stringUtf8(64), Data::ownerName,
                Data::new);
    }

    public CounterBuyerMenu(int containerId, class_1661 inventory, Data data) {
        this(containerId, inventory, data, null);
    }

    /** Server side: bound to the live counter. */
    public CounterBuyerMenu(int containerId, class_1661 inventory, Data data, @Nullable MarketCounterBlockEntity counter) {
        super(TraderyMenus.COUNTER_BUYER.get(), containerId);
        this.counter = counter;
        this.viewer = inventory.field_7546;
        this.data = data;
        for (int i = 0; i < CounterSettings.MAX_OFFERS; i++) {
            // Registering each data slot makes the menu send its value to the client whenever it
            // changes.
            available[i] = method_17362(class_3915.method_17403());
            affordable[i] = method_17362(class_3915.method_17403());
        }
    }

    /** The button id for an offer's amount button. */
    public static int buttonId(int offer, int amount) {
        return offer * AMOUNTS + amount;
    }

    public Data data() {
        return data;
    }

    @Override
    public class_2338 pos() {
        return data.pos();
    }

    /** Stock of an offer as last mirrored — a snapshot; the server decides again on every buy. */
    public int available(int offer) {
        return available[offer].method_17407();
    }

    /** How many of an offer the viewer could pay for, as last mirrored. */
    public int affordable(int offer) {
        return affordable[offer].method_17407();
    }

    @Override
    public void method_7623() {
        // Only the server has a counter; a removed block entity is left alone so its stock isn't
        // read.
        if (counter != null && !counter.method_11015()) {
            for (int offer = 0; offer < CounterSettings.MAX_OFFERS; offer++) {
                available[offer].method_17404(counter.tradesInStock(offer));
                // Affordability needs the server player's inventory, so other viewers keep their
                // last value.
                if (viewer instanceof class_3222 player) {
                    affordable[offer].method_17404(CounterTrades.affordable(player, counter, offer));
                }
            }
        }
        super.method_7623();
        // buying changes the viewer's own inventory, which this slotless menu doesn't track — sync the inventory menu too
        if (counter != null) {
            viewer.field_7498.method_7623();
        }
    }

    @Override
    public boolean method_7604(class_1657 player, int buttonId) {
        if (!(player instanceof class_3222 serverPlayer) || counter == null
                || !method_7597(player) || buttonId < 0 || buttonId >= CounterSettings.MAX_OFFERS * AMOUNTS) {
            return false;
        }

        int offer = buttonId / AMOUNTS;
        if (!data.settings().offer(offer).isConfigured()) {
            return false; // button of an unconfigured offer
        }
        if (!VendingTrades.allow(serverPlayer)) {
            reply(serverPlayer, false, Messages.tr("tradery.vending.too_fast", "Slow down"));
            // Returns true after a rejection, so the click counts as handled and the message
            // reaches the player.
            return true;
        }
        // the offer shown may be stale — a change since opening must not be bought on the old terms
        if (!data.settings().offer(offer).sameAs(counter.settings().offer(offer))) {
            reply(serverPlayer, false, Messages.tr("tradery.counter.offer_changed", "This offer just changed: open the counter again"));
            return true;
        }

        int amount = switch (buttonId % AMOUNTS) {
            case BUY_ONE -> 1;
            case BUY_EIGHT -> 8;
            // Deliberately larger than any stack; CounterTrades.buy caps it at what stock and
            // payment allow.
            default -> 9999; // as many as the server allows
        };
        VendingTrades.Outcome outcome = CounterTrades.buy(serverPlayer, counter, offer, amount);
        reply(serverPlayer, outcome.success(), outcome.message());
        // Pushes the new stock and affordable counts right away instead of waiting for the next
        // tick.
        method_7623();
        return true;
    }

    private void reply(class_3222 player, boolean success, class_2561 message) {
        Platform.get().sendToPlayer(player, new TraderyPayloads.VendingResultPayload(field_7763, success, message));
    }

    @Override
    public class_1799 method_7601(class_1657 player, int slotIndex) {
        return class_1799.field_8037; // no slots to move
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return counter == null || counter.isWithinReach(player);
    }
}
