package dev.miderel.tradery.fabric.compat.placeholders;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.economy.EconomyService;

import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;

import org.jetbrains.annotations.Nullable;

/**
 * Placeholders for texts of other mods: {@code %tradery:balance%} is the player's
 * balance in the default currency, formatted.
 */
public final class TraderyPlaceholders {

    private TraderyPlaceholders() {
    }

    public static void register() {
        // The id tradery:balance is what other mods' texts write as %tradery:balance%.
        Placeholders.register(Tradery.id("balance"), TraderyPlaceholders::balance);
    }

    /** Invalid without a player, or while the economy is not running; the argument is ignored. */
    private static PlaceholderResult balance(PlaceholderContext context, @Nullable String argument) {
        if (!context.hasPlayer()) {
            return PlaceholderResult.invalid("No player!");
        }
        EconomyService economy = EconomyService.INSTANCE;
        // Checked before any account is looked up, so nothing is read from a stopped economy.
        if (!economy.isReady()) {
            return PlaceholderResult.invalid("The economy is not running");
        }
        // Formatted through Messages.coins, with the balance in the default currency.
        long balance = economy.account(context.player().method_5667()).balance(economy.defaultCurrency());
        return PlaceholderResult.value(Messages.coins(balance));
    }
}
