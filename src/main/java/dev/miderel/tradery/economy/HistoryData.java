/*
 * Keeps one capped list of balance changes in the world's saved data, appended in time order by
 * EconomyService.change and read back per account. CodecSavedData loads and saves the whole list
 * through CODEC under NAME, and get returns the instance for a server. add appends, drops the
 * oldest entries past the cap and calls method_80 so the change is kept.
 */
package dev.miderel.tradery.economy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.util.CodecSavedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Saved history of every balance change: one entry per account a transaction touched, with its reason.
 */
public final class HistoryData extends class_18 {

    public static final String NAME = "tradery_history";

    /** One balance change: when, whose, by how much, the balance after it, and why. */
    public record Entry(long time, AccountId account, long delta, long balance, class_2960 reason,
            @Nullable String note) {
        /**
         * note is optional: a null note is saved as an absent field and read back as null.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("time").forGetter(Entry::time),
                AccountId.CODEC.fieldOf("account").forGetter(Entry::account),
                Codec.LONG.fieldOf("delta").forGetter(Entry::delta),
                Codec.LONG.fieldOf("balance").forGetter(Entry::balance),
                class_2960.field_25139.fieldOf("reason").forGetter(Entry::reason),
                Codec.STRING.optionalFieldOf("note").forGetter(e -> Optional.ofNullable(e.note()))
        ).apply(i, (time, account, delta, balance, reason, note) ->
                new Entry(time, account, delta, balance, reason, note.orElse(null))));
    }

    /**
     * Saved as one object with an "entries" list. Decoding builds a fresh HistoryData from the
     * list, and encoding reads the entries field directly, oldest first.
     */
    static final Codec<HistoryData> CODEC = Entry.CODEC.listOf().fieldOf("entries")
            .xmap(HistoryData::new, data -> data.entries)
            .codec();

    static final CodecSavedData.Factory<HistoryData> FACTORY = CodecSavedData.factory(NAME, CODEC, HistoryData::new);

    /**
     * Oldest first, since add only appends; of walks the list backwards to give newest first.
     */
    private final List<Entry> entries = new ArrayList<>();

    HistoryData() {
    }

    private HistoryData(List<Entry> loaded) {
        entries.addAll(loaded);
    }

    static HistoryData get(MinecraftServer server) {
        return CodecSavedData.get(server, FACTORY, NAME);
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        return CodecSavedData.save(CODEC, this, tag);
    }

    /** Records an entry; past {@code maxEntries} the oldest are dropped. */
    void add(Entry entry, int maxEntries) {
        entries.add(entry);
        if (entries.size() > maxEntries) {
            // For example, with maxEntries 3 and 4 entries, subList(0, 1).clear() drops the single
            // oldest entry. The cap is shared by all accounts, not applied per account.
            entries.subList(0, entries.size() - maxEntries).clear();
        }
        method_80();
    }

    /** The entries of one account, newest first. */
    List<Entry> of(AccountId account) {
        List<Entry> found = new ArrayList<>();
        // Scans the whole list on each call, so the cost grows with maxEntries.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).account().equals(account)) {
                found.add(entries.get(i));
            }
        }
        return found;
    }
}
