/*
 * Keeps the ledger accounts in a map keyed by account id, in insertion order, and persists them
 * through CodecSavedData: get loads or creates the instance with FACTORY, and method_75 writes it
 * with the same CODEC, which stores the accounts as a list under "accounts".
 */
package dev.miderel.tradery.economy;

import com.mojang.serialization.Codec;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.util.CodecSavedData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

/**
 * Saved balances of every player and system account, apart from the infinite server account.
 */
public final class Ledger extends class_18 {

    public static final String NAME = "tradery_ledger";

    /**
     * Decoding rebuilds the map from the list; encoding takes a snapshot of the map's values in
     * insertion order.
     */
    static final Codec<Ledger> CODEC = LedgerAccount.CODEC.listOf().fieldOf("accounts")
            .xmap(Ledger::new, ledger -> List.copyOf(ledger.accounts.values()))
            .codec();

    static final CodecSavedData.Factory<Ledger> FACTORY = CodecSavedData.factory(NAME, CODEC, Ledger::new);

    final Map<AccountId, LedgerAccount> accounts = new LinkedHashMap<>();

    Ledger() {
    }

    private Ledger(List<LedgerAccount> loaded) {
        // If the saved list repeats an id, the later account wins but keeps the position of the
        // first.
        loaded.forEach(account -> accounts.put(account.id(), account));
    }

    static Ledger get(MinecraftServer server) {
        return CodecSavedData.get(server, FACTORY, NAME);
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        return CodecSavedData.save(CODEC, this, tag);
    }

    /** All money held in {@code currencyId} across the ledger; the server account's is not counted. */
    public long total(class_2960 currencyId) {
        // Only the default currency has stored balances, so any other id totals 0.
        if (!currencyId.equals(EconomyService.CURRENCY_ID)) {
            return 0L;
        }
        long total = 0;
        for (LedgerAccount account : accounts.values()) {
            // addExact throws ArithmeticException instead of wrapping when the sum passes
            // Long.MAX_VALUE.
            total = Math.addExact(total, account.balance);
        }
        return total;
    }
}
