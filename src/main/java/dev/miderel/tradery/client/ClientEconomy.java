package dev.miderel.tradery.client;

import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.util.Money;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

import org.jetbrains.annotations.Nullable;

/**
 * The client's copy of the server's currency and of the player's balance, as last synced. Before the
 * first sync, and on servers without the mod, there is no currency.
 */
public final class ClientEconomy {
    @Nullable
    private static CurrencyView currency;
    /**
     * In minor units; 0 before the first sync and after reset.
     */
    private static long balance;

    private ClientEconomy() {
    }

    @Nullable
    public static CurrencyView currency() {
        return currency;
    }

    public static long balance() {
        return balance;
    }

    /** The same currency keeps its view, so panels that compare views by identity do not rebuild. */
    static void onSync(TraderyPayloads.BalancePayload payload) {
        CurrencyView view = new CurrencyView(payload.symbol(), payload.decimals());
        // The record compares symbol and decimals, so an equal view keeps the old instance and
        // panels see no change.
        if (!view.equals(currency)) {
            currency = view;
        }
        // The balance is always replaced, even when the currency is unchanged.
        balance = payload.balance();
    }

    static void reset() {
        currency = null;
        balance = 0;
    }

    /** The currency as the client shows it, formatted as the server formats it: {@code 1.50 ¤}. */
    public record CurrencyView(String symbol, int decimals) {
        public String formatNumber(long amount) {
            // Both numbers and money text go through this, so the client formats exactly as the
            // server's Money does.
            return Money.toMajor(amount, decimals).toPlainString();
        }

        public class_5250 money(long amount) {
            // An empty symbol leaves the bare number, with no trailing space.
            return class_2561.method_43470(formatNumber(amount) + (symbol.isEmpty() ? "" : " " + symbol));
        }
    }
}
