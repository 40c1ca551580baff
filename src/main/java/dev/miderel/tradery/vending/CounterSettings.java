package dev.miderel.tradery.vending;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

/**
 * What a {@link MarketCounterBlockEntity} sells: a priced offer per slot, plus whether villagers may buy.
 */
public record CounterSettings(List<CounterOffer> offers, boolean villagers) {
    public static final int MAX_OFFERS = 6;
    /**
     * Villagers may buy by default, matching the codec's default.
     */
    public static final CounterSettings EMPTY = new CounterSettings(List.of(), true);

    public static final Codec<CounterSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            CounterOffer.CODEC.listOf().optionalFieldOf("offers", List.of()).forGetter(CounterSettings::offers),
            Codec.BOOL.optionalFieldOf("villagers", true).forGetter(CounterSettings::villagers)
    ).apply(i, CounterSettings::new));

    public static final StreamCodec<class_2540, CounterSettings> STREAM_CODEC = StreamCodec.composite(
            CounterOffer.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_OFFERS)), CounterSettings::offers,
            ByteBufCodecs.BOOL, CounterSettings::villagers,
            CounterSettings::new
    );

    public CounterSettings {
        // Pad or truncate to exactly six offers, replacing missing or null entries with EMPTY.
        final List<CounterOffer> normalized = new ArrayList<>(MAX_OFFERS);
        for (int i = 0; i < MAX_OFFERS; i++) {
            // Entries past the sixth are dropped; a short or null-holding list is filled with
            // EMPTY, so offers always has exactly six entries.
            normalized.add(i < offers.size() && offers.get(i) != null ? offers.get(i) : CounterOffer.EMPTY);
        }
        // An immutable copy, so no caller can change the offers after construction.
        offers = List.copyOf(normalized);
    }

    /** The offer at {@code index}, {@link CounterOffer#EMPTY} when out of range, so a caller indexes without checking. */
    public CounterOffer offer(final int index) {
        return index >= 0 && index < MAX_OFFERS ? offers.get(index) : CounterOffer.EMPTY;
    }

    /**
     * Counts the slots with goods set; an empty one never counts, whatever its price.
     */
    public int configuredCount() {
        int count = 0;
        for (final CounterOffer offer : offers) {
            if (offer.isConfigured()) {
                count++;
            }
        }
        return count;
    }

    /** Whether at least one offer is configured. */
    public boolean isConfigured() {
        return configuredCount() > 0;
    }

    public CounterSettings withVillagers(final boolean value) {
        return new CounterSettings(offers, value);
    }

    /** Whether every offer has the same goods and price, ignoring the villager flag. */
    public boolean sameOffers(final CounterSettings other) {
        for (int i = 0; i < MAX_OFFERS; i++) {
            if (!offer(i).sameAs(other.offer(i))) {
                return false;
            }
        }
        return true;
    }

    /** Same offers and the same villager flag. */
    public boolean sameAs(final CounterSettings other) {
        return villagers == other.villagers && sameOffers(other);
    }
}
