/*
 * Handles a save from a counter's owner menu. It checks the menu and the request rate, clamps the
 * submitted prices, rejects goods that can't be traded, and lets VendingConfiguredEvent listeners
 * cancel or reprice each configured offer. Only then does it store the result on the counter.
 * Apart from the first guard, every exit answers the client through reply, and open buyer menus
 * are closed only when the offers themselves changed.
 */
package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.event.VendingConfiguredEvent;
import dev.miderel.tradery.api.vending.PriceMode;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.CounterOwnerMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Validates and saves the offers edited in a counter's owner menu. */
public final class CounterConfigurator {
    private CounterConfigurator() {
    }

    /**
     * @param prices one price per offer slot, each clamped to the server's balance cap
     */
    public static void save(final class_3222 player, final CounterOwnerMenu menu, final List<Long> prices) {
        final MarketCounterBlockEntity counter = menu.counter();
        // This guard returns silently with no reply: the counter is gone, the menu is no longer
        // valid for this player, or the counter is not in a server level.
        if (counter == null || !menu.method_7597(player) || !(counter.method_10997() instanceof class_3218 level)) {
            return;
        }
        if (!VendingTrades.allow(player)) {
            reply(player, menu, false, Messages.tr("tradery.vending.too_fast", "Slow down"));
            return;
        }
        // One price per slot is required, so a list of any other length is rejected outright
        // rather than padded.
        if (prices.size() != CounterSettings.MAX_OFFERS) {
            reply(player, menu, false, Messages.failure(FailReason.INVALID_AMOUNT));
            return;
        }

        // Clamp each price into [0, cap]; a non-positive cap means there is no upper bound.
        // A negative cap is folded to 0, which then means no upper bound. For example, cap 1000
        // turns 5000 into 1000 and -3 into 0.
        final long cap = Math.max(0L, EconomyService.INSTANCE.maxBalance());
        final List<Long> clamped = new ArrayList<>(CounterSettings.MAX_OFFERS);
        for (final long requested : prices) {
            clamped.add(Math.max(0L, cap > 0L ? Math.min(requested, cap) : requested));
        }
        // Every check below runs on this draft; the counter itself is untouched until setSettings.
        final CounterSettings draft = menu.draft(clamped);

        // All offers are screened before any event is posted, so one untradeable item rejects the
        // whole save and listeners never see any offer.
        for (final CounterOffer offer : draft.offers()) {
            if (offer.isConfigured() && !VendingConfigurator.isTradeable(offer.goods())) {
                reply(player, menu, false, Messages.tr("tradery.vending.blacklisted", "%s can't be traded here", offer.goods().method_7964()));
                return;
            }
        }

        // Counters always price in currency; listeners may cancel the save or change an offer's price.
        final List<CounterOffer> applied = new ArrayList<>(CounterSettings.MAX_OFFERS);
        // Empty slots skip the event and become EMPTY, discarding whatever price was submitted for
        // them.
        for (final CounterOffer offer : draft.offers()) {
            if (!offer.isConfigured()) {
                applied.add(CounterOffer.EMPTY);
                continue;
            }
            final VendingConfiguredEvent event = VendingConfiguredEvent.EVENT.post(new VendingConfiguredEvent(
                    player, level, counter.method_11016(), offer.goods(), PriceMode.CURRENCY,
                    class_1799.field_8037, offer.price(), false));
            // The first cancellation ends the save with the counter unchanged, even though events
            // for earlier offers were already posted.
            if (event.isCancelled()) {
                reply(player, menu, false, event.cancelMessage() != null ? event.cancelMessage()
                        : Messages.tr("tradery.vending.config_denied", "These settings aren't allowed here"));
                return;
            }
            // A negative price returned by a listener is stored as 0.
            applied.add(new CounterOffer(offer.goods(), Math.max(0L, event.price())));
        }

        // Only the offers come from the events; the villager flag is taken straight from the
        // draft.
        final CounterSettings settings = new CounterSettings(applied, draft.villagers());
        // This comparison has to run before setSettings, because afterwards counter.settings()
        // returns the new value. A change to the villager flag alone leaves buyer menus open.
        final boolean offersChanged = !settings.sameOffers(counter.settings());
        counter.setSettings(settings);
        if (offersChanged) {
            CounterMenus.closeBuyers(level, counter.method_11016());
        }
        reply(player, menu, true, Messages.tr("tradery.vending.saved", "Saved"));
    }

    private static void reply(final class_3222 player, final CounterOwnerMenu menu, final boolean success, final class_2561 message) {
        Platform.get().sendToPlayer(player, new TraderyPayloads.VendingResultPayload(menu.field_7763, success, message));
    }
}
