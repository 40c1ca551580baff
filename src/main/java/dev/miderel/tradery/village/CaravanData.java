package dev.miderel.tradery.village;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.miderel.tradery.util.CodecSavedData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_18;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_4844;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Every caravan currently out on the road, keyed by its id. Entries are
 * server-wide; each carries the dimension of its destination.
 */
public final class CaravanData extends class_18 {

	/**
	 * One caravan on the road. {@link #trader} is null until it has arrived.
	 * Mutable in place; changes are saved by marking the data dirty.
	 */
	public static final class Caravan {
		/**
		 * Purse, trader, last position, last-seen day and values are optional fields, so a caravan
		 * saved before arrival decodes with defaults: purse 0, no trader, last-seen day -1 and no
		 * values.
		 */
		static final Codec<Caravan> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				class_4844.field_41525.fieldOf("id").forGetter(c -> c.id),
				Codec.STRING.fieldOf("origin").forGetter(c -> c.origin),
				Codec.STRING.fieldOf("destination").forGetter(c -> c.destination),
				class_5321.method_39154(class_7924.field_41223).fieldOf("dimension").forGetter(c -> c.dimension),
				class_2338.field_25064.fieldOf("bell").forGetter(c -> c.bell),
				Codec.LONG.fieldOf("sent_day").forGetter(c -> c.sentDay),
				Codec.LONG.fieldOf("arrive_day").forGetter(c -> c.arriveDay),
				Codec.LONG.optionalFieldOf("purse", 0L).forGetter(c -> c.purse),
				class_4844.field_41525.optionalFieldOf("trader").forGetter(c -> Optional.ofNullable(c.trader)),
				class_2338.field_25064.optionalFieldOf("last_pos").forGetter(c -> Optional.ofNullable(c.lastPos)),
				Codec.LONG.optionalFieldOf("last_seen_day", -1L).forGetter(c -> c.lastSeenDay),
				Codec.LONG.listOf().optionalFieldOf("values", List.of()).forGetter(c -> c.values))
				.apply(instance, Caravan::new));

		final UUID id;
		final String origin;
		final String destination;
		final class_5321<class_1937> dimension;
		final class_2338 bell;
		final long sentDay;
		final long arriveDay;
		/** Money the caravan carries, in minor units. */
		long purse;
		/**
		 * Null until {@link Caravans#arrive} spawns the trader; after that, the
		 * uuid of the wandering trader.
		 */
		@Nullable UUID trader;
		/** The trader's last known position. */
		@Nullable class_2338 lastPos;
		/** The last game day on which the trader was seen. */
		long lastSeenDay;
		/** Value of each generated offer, by offer index, sampled once at arrival. */
		List<Long> values;

		Caravan(final UUID id, final String origin, final String destination, final class_5321<class_1937> dimension,
				final class_2338 bell, final long sentDay, final long arriveDay, final long purse,
				final Optional<UUID> trader, final Optional<class_2338> lastPos, final long lastSeenDay, final List<Long> values) {
			this.id = id;
			this.origin = origin;
			this.destination = destination;
			this.dimension = dimension;
			// The bell position is stored as an immutable copy, so a mutable position passed in
			// cannot change it later.
			this.bell = bell.method_10062();
			this.sentDay = sentDay;
			this.arriveDay = arriveDay;
			this.purse = purse;
			this.trader = trader.orElse(null);
			this.lastPos = lastPos.orElse(null);
			this.lastSeenDay = lastSeenDay;
			// The values list is copied into an immutable list; it is replaced whole on arrival,
			// never edited in place.
			this.values = List.copyOf(values);
		}

		public UUID id() {
			return this.id;
		}

		public String origin() {
			return this.origin;
		}

		public String destination() {
			return this.destination;
		}

		public long arriveDay() {
			return this.arriveDay;
		}

		public long purse() {
			return this.purse;
		}

		public boolean arrived() {
			return this.trader != null;
		}

		@Nullable
		public UUID trader() {
			return this.trader;
		}

		public List<Long> values() {
			return this.values;
		}
	}

	/**
	 * Caravans are saved as a list and rebuilt into the map on load; a missing "caravans" field
	 * decodes as no caravans.
	 */
	static final Codec<CaravanData> CODEC = Caravan.CODEC.listOf().optionalFieldOf("caravans", List.of())
			.xmap(CaravanData::new, data -> List.copyOf(data.caravans.values()))
			.codec();
	static final String NAME = "tradery_caravans";

	public static final CodecSavedData.Factory<CaravanData> FACTORY = CodecSavedData.factory(NAME, CODEC, CaravanData::new);

	/**
	 * Insertion order is kept, so all(), byTrader and the news lines visit caravans in the order
	 * they were sent or loaded.
	 */
	private final Map<UUID, Caravan> caravans = new LinkedHashMap<>();

	public CaravanData() {
	}

	/**
	 * If two loaded caravans share an id, the later one in the list replaces the earlier.
	 */
	private CaravanData(final List<Caravan> list) {
		for (final Caravan caravan : list) {
			this.caravans.put(caravan.id, caravan);
		}
	}

	public static CaravanData get(final MinecraftServer server) {
		return CodecSavedData.get(server, FACTORY, NAME);
	}

	/**
	 * Returns a copy so callers can close or remove caravans while iterating over it.
	 */
	public List<Caravan> all() {
		return new ArrayList<>(this.caravans.values());
	}

	@Nullable
	public Caravan get(final UUID id) {
		return this.caravans.get(id);
	}

	/** The caravan a trader belongs to, or null for an unknown one. */
	@Nullable
	public Caravan byTrader(final UUID trader) {
		// A linear scan over every caravan; caravans without a trader never match because the
		// argument is compared with a null field.
		for (final Caravan caravan : this.caravans.values()) {
			if (trader.equals(caravan.trader)) {
				return caravan;
			}
		}
		return null;
	}

	/** Whether any caravan from the village is on the road. */
	boolean sending(final String village) {
		for (final Caravan caravan : this.caravans.values()) {
			if (caravan.origin.equals(village)) {
				return true;
			}
		}
		return false;
	}

	/** Whether any caravan is headed to {@code village}. */
	boolean receiving(final String village) {
		for (final Caravan caravan : this.caravans.values()) {
			if (caravan.destination.equals(village)) {
				return true;
			}
		}
		return false;
	}

	void add(final Caravan caravan) {
		this.caravans.put(caravan.id, caravan);
		// Every change through add or remove marks the data dirty so it is written on the next
		// save.
		this.method_80();
	}

	void remove(final UUID id) {
		// Removing an unknown id leaves the data clean.
		if (this.caravans.remove(id) != null) {
			this.method_80();
		}
	}

	public class_2487 method_75(final class_2487 tag) {
		return CodecSavedData.save(CODEC, this, tag);
	}
}
