package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;

import dev.miderel.tradery.util.CodecSavedData;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side saved data holding the durable state of every village known
 * to the server, keyed by {@link VillageState#key()}.
 *
 * <p>Mutate the per-village object it hands back, then call
 * {@link #method_80()}. Instances are obtained via
 * {@link #get(MinecraftServer)}.
 */
public final class VillageEconomy extends class_18 {
    /**
     * How long a village may go unseen before its remembered state is
     * pruned, provided it holds nothing worth keeping.
     */
    public static final long FORGET_AFTER_DAYS = 60L;

    /**
     * The serialized form is just the key-to-state map, with no wrapper, so the map keys must stay
     * the village keys.
     */
    static final Codec<VillageEconomy> CODEC = Codec.unboundedMap(Codec.STRING, VillageState.CODEC)
        .xmap(VillageEconomy::new, data -> data.villages);

    static final String NAME = "tradery_villages";

    public static final CodecSavedData.Factory<VillageEconomy> FACTORY =
        CodecSavedData.factory(NAME, CODEC, VillageEconomy::new);

    private final Map<String, VillageState> villages = new HashMap<>();

    public VillageEconomy() {}

    private VillageEconomy(Map<String, VillageState> loaded) {
        // Copied into a mutable HashMap because the decoded map may not accept puts or removals.
        this.villages.putAll(loaded);
    }

    public static VillageEconomy get(MinecraftServer server) {
        return CodecSavedData.get(server, FACTORY, NAME);
    }

    @Nullable
    public VillageState get(String key) {
        return villages.get(key);
    }

    /**
     * Returns the state stored under {@code key}, creating and storing one
     * from {@code factory} if absent; marks the saved data dirty on insert.
     */
    VillageState getOrCreate(String key, Supplier<VillageState> factory) {
        var state = villages.get(key);
        if (state == null) {
            state = factory.get();
            villages.put(key, state);
            // Marked dirty on insert, so a new village persists even if the caller changes
            // nothing.
            method_80();
        }
        return state;
    }

    public Collection<VillageState> all() {
        // A snapshot lets callers iterate while villages are added or pruned.
        return List.copyOf(villages.values());
    }

    /** Drops a village's state. Marks the saved data dirty when removing. */
    void remove(String key) {
        if (villages.remove(key) != null) {
            method_80();
        }
    }

    /**
     * Drops villages not seen for more than {@link #FORGET_AFTER_DAYS} that
     * have no projects, treasury, orders or licences. Marks the saved data
     * dirty if anything was pruned.
     */
    public void prune(long today) {
        long cutoff = today - FORGET_AFTER_DAYS;
        // A village is kept if it still holds projects, treasury, orders or licences, however long
        // it has gone unseen. The comparison is strict: with a 60 day limit and today at 100, a
        // village last seen on day 40 is kept and one seen on day 39 is pruned.
        if (villages.values().removeIf(v -> v.seenDay < cutoff
                && v.projects.isEmpty() && v.treasury == 0 && v.orders.isEmpty()
                && v.licences.isEmpty())) {
            method_80();
        }
    }

    @Override
    public class_2487 method_75(class_2487 tag) {
        return CodecSavedData.save(CODEC, this, tag);
    }
}
