package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.util.CodecSavedData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_18;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_4208;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The server-wide index of shops (vending machines, counters and crates): where each one is, who owns it, and the
 * last {@link ShopSnapshot} read from it, so the ledger and the villagers know shops in unloaded chunks.
 */
public final class VendorsData extends class_18 {
    /**
     * The key this index is stored and fetched under, for both the factory and get.
     */
    public static final String NAME = "tradery_vendors";

    /** One indexed shop; a snapshot that fails to load is dropped and the entry kept. */
    public record Entry(class_4208 pos, AccountId owner, @Nullable ShopSnapshot snapshot) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                class_4208.field_25066.fieldOf("pos").forGetter(Entry::pos),
                AccountId.CODEC.fieldOf("owner").forGetter(Entry::owner),
                ShopSnapshot.CODEC.optionalFieldOf("snapshot").forGetter(e -> Optional.ofNullable(e.snapshot()))
        ).apply(i, (pos, owner, snapshot) -> new Entry(pos, owner, snapshot.orElse(null))));
    }

    /**
     * Saved as a list under "vendors". Data without that list loads as an empty index.
     */
    public static final Codec<VendorsData> CODEC = Entry.CODEC.listOf()
            .optionalFieldOf("vendors", List.of())
            .xmap(VendorsData::new, data -> List.copyOf(data.entries.values()))
            .codec();

    private static final CodecSavedData.Factory<VendorsData> FACTORY =
            CodecSavedData.factory(NAME, CODEC, VendorsData::new);

    /**
     * Insertion order is kept for saving and all(). Putting a key that is already present keeps
     * its original place.
     */
    private final Map<class_4208, Entry> entries = new LinkedHashMap<>();

    public VendorsData() {
    }

    private VendorsData(List<Entry> loaded) {
        // If two loaded entries share a position, the later one wins.
        loaded.forEach(entry -> entries.put(entry.pos(), entry));
    }

    public static VendorsData get(MinecraftServer server) {
        return CodecSavedData.get(server, FACTORY, NAME);
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        return CodecSavedData.save(CODEC, this, tag);
    }

    /**
     * Indexes a shop. A placed shop starts a new entry; one registered again on load keeps its stored snapshot
     * while the owner is the same.
     */
    public void add(class_3218 level, class_2338 pos, AccountId owner, boolean placed) {
        class_4208 key = class_4208.method_19443(level.method_27983(), pos.method_10062());
        Entry known = entries.get(key);
        // Only a re-registration on load with the same owner keeps the stored snapshot. A fresh
        // placement, or a new owner, resets it to null.
        if (!placed && known != null && known.owner().equals(owner)) {
            return;
        }
        entries.put(key, new Entry(key, owner, null));
        method_80();
    }

    public void remove(class_3218 level, class_2338 pos) {
        // Only a removal that found an entry calls method_80.
        if (entries.remove(class_4208.method_19443(level.method_27983(), pos)) != null) {
            method_80();
        }
    }

    /** Stores the latest snapshot of an indexed shop; shops not in the index are left out. */
    public void updateSnapshot(class_3218 level, class_2338 pos, ShopSnapshot snapshot) {
        class_4208 key = class_4208.method_19443(level.method_27983(), pos);
        Entry known = entries.get(key);
        // An equal snapshot changes nothing, and a position that isn't indexed is ignored.
        if (known != null && !snapshot.equals(known.snapshot())) {
            entries.put(key, new Entry(key, known.owner(), snapshot));
            method_80();
        }
    }

    @Nullable
    public Entry get(class_4208 pos) {
        return entries.get(pos);
    }

    public Collection<Entry> all() {
        // This is a copy, so later changes to the index do not show in it.
        return List.copyOf(entries.values());
    }

    public Collection<Entry> ownedBy(AccountId owner) {
        // This scans every entry, and countOwnedBy builds the full list just to count it.
        List<Entry> owned = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.owner().equals(owner)) {
                owned.add(entry);
            }
        }
        return owned;
    }

    public int countOwnedBy(AccountId owner) {
        return ownedBy(owner).size();
    }
}
