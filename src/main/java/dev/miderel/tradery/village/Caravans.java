package dev.miderel.tradery.village;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.VillagerTradeMenu;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1317;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_1948;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3468;
import net.minecraft.class_3730;
import net.minecraft.class_3986;
import net.minecraft.class_3988;
import net.minecraft.class_3989;
import net.minecraft.class_4538;
import net.minecraft.class_5819;
import net.minecraft.class_7477;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Caravans: trade between villages of different types. A village of high
 * enough level periodically sends one to a random village of another type
 * within the maximum distance. When it arrives, a wandering trader with llamas
 * appears at the destination bell, selling the origin's cheap goods and buying
 * the destination's other goods. Itineraries are kept in
 * {@link CaravanData}/{@link CaravanData.Caravan}; this class owns the
 * schedule, the goods and the arrival.
 */
public final class Caravans {
	public static final String TAG = "tradery_caravan";

	/** How often (ticks) the scheduling and traveling checks run, per level. */
	static final int CHECK_TICKS = 100;
	/** Llamas spawned with the trader. */
	static final int LLAMAS = 2;
	/** Radius around the destination bell for spawning the trader. */
	static final int SPAWN_RADIUS = 8;
	/** How far from the bell the trader may stray. */
	static final int HOME_RADIUS = 16;
	/** Radius around the trader for spawning the llamas. */
	static final int LLAMA_RADIUS = 4;
	/** Random spots tried before giving up on a spawn. */
	static final int SPAWN_ATTEMPTS = 10;
	/** Days a missing trader may go unseen before the caravan is closed. */
	static final long STALE_DAYS = 30;
	/** How far from the bell, in blocks, the arrival is announced. */
	static final int NEWS_RADIUS = 64;

	/**
	 * Origin key → first game day to look for a destination again, for origins
	 * that had none in range. Cleared when the server stops.
	 */
	private static final Map<String, Long> NO_DESTINATION_UNTIL = new HashMap<>();

	private Caravans() {
	}

	static VillagesConfig.Caravans config() {
		return Villages.config().caravans();
	}

	/** Whether caravans operate at all. Off without the economy. */
	public static boolean enabled() {
		return config().enabled() && EconomyService.INSTANCE.isReady();
	}

	/** Game days between a village's caravans, reduced by its built projects (floor 1). */
	public static int intervalDays(final VillageState village) {
		return Math.max(1, config().intervalDays() - VillageProjects.effects(village).caravanDaysLess());
	}

	/** Whether the village is of a known type and high enough level to send caravans. */
	public static boolean canSend(final VillageState village) {
		return village.census().known() && !village.census().type().isEmpty()
				&& Villages.level(village) >= config().minLevel();
	}

	/** The caravan behind a trader, if {@code merchant} is one. */
	@Nullable
	public static CaravanData.Caravan of(final class_3988 merchant) {
		if (merchant instanceof class_3989
				&& merchant.method_37908() instanceof class_3218 level
				&& merchant.method_5752().contains(TAG)) {
			return CaravanData.get(level.method_8503()).byTrader(merchant.method_5667());
		}
		return null;
	}

	/**
	 * Villages of another known type within the maximum distance of {@code
	 * origin}, in the same dimension, that no caravan is headed to yet.
	 */
	public static List<VillageState> destinations(final MinecraftServer server, final VillageState origin) {
		final String type = origin.census().type();
		final long maxSqr = (long) config().maxDistance() * config().maxDistance();
		final CaravanData caravans = CaravanData.get(server);
		final List<VillageState> found = new ArrayList<>();
		for (final VillageState village : VillageEconomy.get(server).all()) {
			if (village == origin || village.dimension() != origin.dimension()
					|| !village.census().known() || village.census().type().isEmpty()
					|| village.census().type().equals(type)
					|| caravans.receiving(village.key())) {
				continue;
			}
			final long dx = village.bell().method_10263() - origin.bell().method_10263();
			final long dz = village.bell().method_10260() - origin.bell().method_10260();
			if (dx * dx + dz * dz <= maxSqr) {
				found.add(village);
			}
		}
		return found;
	}

	/**
	 * Starts one caravan from {@code origin} to {@code destination}, taking a
	 * purse from the treasury of at most one interval's daily income. It arrives
	 * on the destination's next market day if that falls within the interval,
	 * otherwise today. The caller picks the destination.
	 */
	public static CaravanData.Caravan send(final MinecraftServer server, final VillageState origin, final VillageState destination) {
		final long today = VillagerPurchases.today(server);
		final int interval = intervalDays(origin);
		// The purse is capped both by the treasury and by one interval's income; saturated
		// multiply keeps a large income times interval from overflowing. Example: income 40 a day,
		// interval 5, treasury 150 gives a purse of 150.
		long purse = Math.min(origin.treasury(), Villages.saturatedMultiply(Villages.dailyIncome(origin), interval));
		// If the treasury cannot be charged the caravan still leaves, but with an empty purse.
		if (purse <= 0 || !Villages.takeFromTreasury(server, origin, purse)) {
			purse = 0;
		}
		final long marketDay = VillageCommerce.nextMarketDay(server, destination);
		// Arrival waits for the destination's market day only if it falls in [today, today +
		// interval); otherwise the caravan arrives today. Example: today 10, interval 4, market
		// day 13 arrives on 13; market day 14 arrives on 10.
		final long arriveDay = marketDay >= today && marketDay < today + interval ? marketDay : today;
		final CaravanData.Caravan caravan = new CaravanData.Caravan(UUID.randomUUID(), origin.key(), destination.key(),
				destination.dimension(), destination.bell(), today, arriveDay, purse, Optional.empty(), Optional.empty(), today, List.of());
		CaravanData.get(server).add(caravan);
		final VillageState.Events e = origin.events;
		// Records today as the origin's caravan day, which starts the next interval; the other
		// event fields are carried over unchanged.
		Villages.setEvents(server, origin, new VillageState.Events(e.ordersDay(), e.nextOrderId(), e.nextMarketDay(),
				today, e.restorationUntil(), e.raidActive()));
		return caravan;
	}

	/**
	 * The day the village's next caravan is due: one interval after the last
	 * one, or {@link Long#MIN_VALUE} if it never sent one.
	 */
	public static long nextCaravanDay(final VillageState village) {
		final long last = village.events.caravanDay();
		// A negative caravan day means none was ever sent, so the next one is due at once.
		return last < 0 ? Long.MIN_VALUE : last + intervalDays(village);
	}

	/**
	 * A trader's stock: the origin's cheap goods, a lot for one emerald each,
	 * and the destination's other goods, bought for one emerald a lot.
	 * {@link #values} holds each offer's value by offer index.
	 */
	public record Goods(List<class_1914> offers, List<Long> values) {
	}

	public static Goods goods(final VillageState origin, final VillageState destination, final class_5819 random) {
		final List<class_1914> offers = new ArrayList<>();
		final List<Long> values = new ArrayList<>();
		final Set<class_1792> selling = new HashSet<>();
		final VillageTypes.Region home = VillageTypes.region(origin.census().type());
		for (final VillageTypes.Entry entry : home.all()) {
			// Both loops stop adding offers once the list reaches 256 entries.
			if (entry.cheap() && offers.size() < VillagerTradeMenu.MAX_OFFERS) {
				final class_1792 item = entry.pick(random);
				final long price = item == null ? 0 : lotPrice(item, entry);
				// An item goes on sale only once; the set also keeps the buy loop from buying back
				// what the trader sells.
				if (price > 0 && selling.add(item)) {
					// The lot is capped at the item's stack size so the offer's result fits in one
					// stack.
					final int lot = Math.min(entry.lot(), new class_1799(item).method_7914());
					offers.add(new class_1914(new class_1799(class_1802.field_8687, 1), class_1799.field_8037,
							new class_1799(item, lot), 0, home.caravanTrades(), 1, 0f));
					// Sale values are at least 1, unlike buy payouts, which are already known to
					// be positive here.
					values.add(Math.max(1, price));
				}
			}
		}
		final VillageTypes.Region here = VillageTypes.region(destination.census().type());
		for (final VillageTypes.Entry entry : here.all()) {
			if (!entry.cheap() && offers.size() < VillagerTradeMenu.MAX_OFFERS) {
				final class_1792 item = entry.pick(random);
				if (item == null || selling.contains(item)) {
					continue;
				}
				final long payout = lotPrice(item, entry);
				if (payout <= 0) {
					continue;
				}
				final int lot = Math.min(entry.lot(), new class_1799(item).method_7914());
				offers.add(new class_1914(new class_1799(item, lot), class_1799.field_8037,
						new class_1799(class_1802.field_8687), 0, here.caravanTrades(), 1, 0f));
				values.add(payout);
			}
		}
		return new Goods(List.copyOf(offers), List.copyOf(values));
	}

	/** The value of an entry's lot in minor units, 0 for an unpriced item. */
	private static long lotPrice(final class_1792 item, final VillageTypes.Entry entry) {
		final Optional<BigDecimal> fair = VillagerMarket.fairPrice(new class_1799(item));
		if (fair.isEmpty()) {
			return 0;
		}
		// The lot here must match the lot used when building the offer, so the value matches the
		// stack traded.
		final int lot = Math.min(entry.lot(), new class_1799(item).method_7914());
		final BigDecimal price = fair.get().multiply(BigDecimal.valueOf(entry.factor())).multiply(BigDecimal.valueOf(lot));
		final long minor = VillagerPurchases.toMinor(price);
		// Long.MAX_VALUE is treated as an unpriceable result and counts as 0, which drops the
		// offer.
		return minor == Long.MAX_VALUE ? 0 : minor;
	}


	/** Name tag above the trader, naming the origin. */
	public static class_2561 name(final MinecraftServer server, final CaravanData.Caravan caravan) {
		return class_2561.method_48322("tradery.caravan.name", "Caravan from %s", originName(server, caravan));
	}

	private static class_2561 originName(final MinecraftServer server, final CaravanData.Caravan caravan) {
		final VillageState origin = Villages.byKey(server, caravan.origin);
		return origin != null ? Villages.displayName(origin)
				: class_2561.method_48321("tradery.caravan.far_village", "a distant village");
	}

	/**
	 * Spawns the trader at {@code at} with its llamas and links the caravan to
	 * it. False when either village is gone, the caravan has already arrived,
	 * or the trader can't spawn.
	 */
	public static boolean arrive(final class_3218 level, final CaravanData.Caravan caravan, class_2338 at) {
		final MinecraftServer server = level.method_8503();
		final VillageState origin = Villages.byKey(server, caravan.origin);
		final VillageState destination = Villages.byKey(server, caravan.destination);
		// Checking arrived() keeps a second call from spawning another trader for the same
		// caravan.
		if (origin == null || destination == null || caravan.arrived()) {
			return false;
		}
		final Goods goods = goods(origin, destination, level.method_8409());
		final class_3989 trader = class_1299.field_17713.method_47821(level, at, class_3730.field_16467);
		if (trader == null) {
			return false;
		}
		trader.method_5780(TAG);
		trader.method_5665(name(server, caravan));
		trader.method_18013(config().stayTicks());
		trader.method_18069(caravan.bell);
		trader.method_18408(caravan.bell, HOME_RADIUS);
		final class_1916 offers = trader.method_8264();
		// Clears the trader's own offers so it sells only the caravan goods, whose indexes line up
		// with the stored values.
		offers.clear();
		offers.addAll(goods.offers());
		for (int i = 0; i < LLAMAS; i++) {
			final class_2338 spot = findSpawn(level, trader.method_24515(), LLAMA_RADIUS);
			final class_3986 llama = spot == null ? null :
					class_1299.field_17714.method_47821(level, spot, class_3730.field_16467);
			if (llama != null) {
				// Llamas that cannot find a spot are skipped; the trader still arrives with fewer
				// or none.
				llama.method_5954(trader, true);
			}
		}
		caravan.trader = trader.method_5667();
		caravan.lastPos = trader.method_24515();
		caravan.lastSeenDay = VillagerPurchases.today(server);
		caravan.values = goods.values();
		// The caravan's fields are changed in place, so the data must be marked dirty by hand.
		CaravanData.get(server).method_80();
		final class_243 bell = class_243.method_24953(caravan.bell);
		final class_2561 news = Messages.tr("tradery.caravan.arrived", "A caravan from %s has come to the market of %s",
				originName(server, caravan), Villages.displayName(destination));
		for (final class_3222 player : level.method_18456()) {
			// Compares squared distances: 64 blocks is 4096.
			if (player.method_5707(bell) <= (double) NEWS_RADIUS * NEWS_RADIUS) {
				player.method_43496(news);
			}
		}
		return true;
	}

	/** A random ground position within {@code radius} of {@code bell} where a trader fits, or null. */
	@Nullable
	static class_2338 findSpawn(final class_3218 level, final class_2338 bell, final int radius) {
		final class_1317.class_1319 placement = class_1317.method_6159(class_1299.field_17713);
		final class_5819 random = level.method_8409();
		for (int i = 0; i < SPAWN_ATTEMPTS; i++) {
			// Offsets are uniform in [-radius, radius] on each axis.
			final int x = bell.method_10263() + random.method_43048(radius * 2 + 1) - radius;
			final int z = bell.method_10260() + random.method_43048(radius * 2 + 1) - radius;
			final int y = level.method_8624(class_1317.method_6160(class_1299.field_17713), x, z);
			final class_2338 pos = new class_2338(x, y, z);
			if (class_1948.method_8660(placement, level, pos, class_1299.field_17713)
					&& hasRoom(level, pos)) {
				return pos;
			}
		}
		return null;
	}

	private static boolean hasRoom(final class_4538 level, final class_2338 pos) {
		// Needs an empty 2x3x2 column from the ground position up, so a trader fits.
		for (class_2338 at : class_2338.method_10097(pos, pos.method_10069(1, 2, 1))) {
			if (!level.method_8320(at).method_26220(level, at).method_1110()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Books a trade with the caravan: what was paid goes into the purse, the
	 * payout comes out, and the destination gains prosperity.
	 */
	static void settle(final MinecraftServer server, final CaravanData.Caravan caravan, final long paid, final long payout) {
		// Paid money is added with saturation before the payout comes off, and the purse never
		// goes negative. Example: purse 100, paid 30, payout 200 leaves 0.
		caravan.purse = Math.max(0, Villages.saturatedAdd(caravan.purse, paid) - payout);
		CaravanData.get(server).method_80();
		final VillageState destination = Villages.byKey(server, caravan.destination);
		if (destination != null) {
			// Prosperity is based on the total moved either way, at factor 0.5.
			Villages.addProsperity(server, destination, Villages.points(Villages.saturatedAdd(paid, payout), Villages.POINTS_WINDOW_TRADE));
		}
	}

	/** Sets the caravan's purse, never below zero. */
	public static void setPurse(final MinecraftServer server, final CaravanData.Caravan caravan, final long purse) {
		caravan.purse = Math.max(0, purse);
		CaravanData.get(server).method_80();
	}

	/** Winds a caravan down: leftover money back to the treasury, out of the data. */
	public static void close(final MinecraftServer server, final CaravanData.Caravan caravan) {
		final VillageState origin = Villages.byKey(server, caravan.origin);
		if (origin != null && caravan.purse > 0) {
			Villages.addToTreasury(server, origin, caravan.purse);
		}
		// The purse is zeroed before removal, so a caravan still referenced elsewhere cannot
		// refund twice.
		caravan.purse = 0;
		CaravanData.get(server).remove(caravan.id);
	}

	public static void onServerStopped() {
		NO_DESTINATION_UNTIL.clear();
	}

	/** Every {@link #CHECK_TICKS}: sends due caravans and updates those in this level. */
	public static void onLevelTick(final class_3218 level) {
		// Runs only on game times that are multiples of 100.
		if (level.method_8510() % CHECK_TICKS != 0) {
			return;
		}
		final MinecraftServer server = level.method_8503();
		if (enabled()) {
			sendDue(level);
		}
		// Caravans are updated even while caravans are disabled, so existing ones can still close;
		// arrival itself checks enabled().
		for (final CaravanData.Caravan caravan : CaravanData.get(server).all()) {
			if (caravan.dimension == level.method_27983()) {
				update(level, caravan);
			}
		}
	}

	/** Sends a caravan from each qualifying village of this level whose day has come and that has a destination. */
	static void sendDue(final class_3218 level) {
		final MinecraftServer server = level.method_8503();
		final long today = VillagerPurchases.today(server);
		final CaravanData caravans = CaravanData.get(server);
		for (final VillageState origin : VillageEconomy.get(server).all()) {
			if (origin.dimension() != level.method_27983() || !canSend(origin)
					|| caravans.sending(origin.key())) {
				continue;
			}
			final long last = origin.events.caravanDay();
			// A caravan day in the future (today < last) counts as due, so a clock set back never
			// blocks sending.
			if (last >= 0 && today >= last && today - last < intervalDays(origin)) {
				continue;
			}
			final Long retry = NO_DESTINATION_UNTIL.get(origin.key());
			if (retry != null && today < retry) {
				continue;
			}
			final List<VillageState> destinations = destinations(server, origin);
			if (destinations.isEmpty()) {
				// With no destination the origin is skipped until tomorrow instead of scanning all
				// villages every check.
				NO_DESTINATION_UNTIL.put(origin.key(), today + 1);
				continue;
			}
			NO_DESTINATION_UNTIL.remove(origin.key());
			send(server, origin, destinations.get(level.method_8409().method_43048(destinations.size())));
		}
	}

	/** One caravan: arrives when due, closes once its time is up or its trader is lost. */
	public static void update(final class_3218 level, final CaravanData.Caravan caravan) {
		final MinecraftServer server = level.method_8503();
		final long today = VillagerPurchases.today(server);
		if (!caravan.arrived()) {
			final VillageState origin = Villages.byKey(server, caravan.origin);
			final VillageState destination = Villages.byKey(server, caravan.destination);
			final int interval = origin != null ? intervalDays(origin) : config().intervalDays();
			// today < sentDay catches a clock set back; a lost origin falls back to the configured
			// interval.
			if (destination == null || today >= caravan.arriveDay + interval
					|| today < caravan.sentDay) {
				// Destination gone, or the caravan's time is up.
				close(server, caravan);
			} else if (today >= caravan.arriveDay && enabled()
					&& level.method_37118(caravan.bell) && level.method_8530()
					&& level.method_19502(caravan.bell) == null
					&& level.method_19494().method_26339(class_7477.field_39292, caravan.bell)) {
				// Arrives by day at a loaded bell that is still there, and not during a raid.
				final class_2338 at = findSpawn(level, caravan.bell, SPAWN_RADIUS);
				if (at != null) {
					arrive(level, caravan, at);
				}
			}
			return;
		}
		final class_1297 trader = level.method_14190(caravan.trader);
		if (trader instanceof class_3989 wanderingTrader && wanderingTrader.method_5805()) {
			final class_2338 pos = wanderingTrader.method_24515();
			// Only marks dirty on a new day or a move into another chunk, so ordinary walking does
			// not trigger saves.
			if (caravan.lastPos == null || caravan.lastSeenDay != today
					|| pos.method_10263() >> 4 != caravan.lastPos.method_10263() >> 4
					|| pos.method_10260() >> 4 != caravan.lastPos.method_10260() >> 4) {
				CaravanData.get(server).method_80();
			}
			caravan.lastPos = pos;
			caravan.lastSeenDay = today;
			return;
		}
		// A trader missing in an unloaded chunk is kept; gone from a loaded spot or unseen too long ends it.
		final class_2338 last = caravan.lastPos != null ? caravan.lastPos : caravan.bell;
		// A trader missing while its last spot is loaded is gone for good; today < lastSeenDay
		// catches a clock set back.
		if (level.method_37118(last) || today - caravan.lastSeenDay >= STALE_DAYS || today < caravan.lastSeenDay) {
			close(server, caravan);
		}
	}

	/**
	 * A right-click on a caravan trader. Null for other entities, or when the
	 * normal interaction should run instead.
	 */
	@Nullable
	public static class_1269 interact(final class_3989 trader, final class_1657 player, final class_1268 hand) {
		if (!(player instanceof class_3222 serverPlayer) || !trader.method_5752().contains(TAG)) {
			return null;
		}
		// A villager spawn egg in hand, or a dead, already-trading or baby trader falls back to vanilla handling.
		if (player.method_5998(hand).method_31574(class_1802.field_8086) || !trader.method_5805() || trader.method_18009()
				|| trader.method_6109()) {
			return null;
		}
		// The talk statistic is counted once per click, only for the main hand.
		if (hand == class_1268.field_5808) {
			player.method_7281(class_3468.field_15384);
		}
		final CaravanData.Caravan caravan = of(trader);
		if (caravan == null) {
			serverPlayer.method_43502(Messages.tr("tradery.caravan.closed", "This caravan has packed up"), true);
			return class_1269.field_21466;
		}
		if (!enabled()) {
			serverPlayer.method_43502(Messages.tr("tradery.caravan.off", "The caravan isn't trading right now"), true);
			return class_1269.field_21466;
		}
		if (trader.method_8264().isEmpty()) {
			return class_1269.field_21466;
		}
		VillagerTrading.open(serverPlayer, trader);
		return class_1269.field_5812;
	}

	/** Caravan lines for {@code /village news}: arrivals and the next scheduled one. */
	public static List<class_2561> news(final MinecraftServer server, final VillageState village) {
		final List<class_2561> lines = new ArrayList<>();
		final long today = VillagerPurchases.today(server);
		boolean sending = false;
		for (final CaravanData.Caravan caravan : CaravanData.get(server).all()) {
			if (caravan.destination.equals(village.key())) {
				final class_2561 from = originName(server, caravan);
				if (caravan.arrived()) {
					lines.add(Messages.tr("tradery.caravan.news.here",
							"A caravan from %s is at the market", from));
				} else if (caravan.arriveDay <= today) {
					lines.add(Messages.tr("tradery.caravan.news.today",
							"A caravan from %s arrives today", from));
				} else {
					lines.add(caravan.arriveDay - today == 1
							? Messages.tr("tradery.caravan.news.tomorrow",
							"A caravan from %s arrives tomorrow", from)
							: Messages.tr("tradery.caravan.news.coming",
							"A caravan from %s arrives in %s days", from, caravan.arriveDay - today));
				}
			}
			if (caravan.origin.equals(village.key())) {
				sending = true;
				// The destination may be gone.
				final VillageState destination = Villages.byKey(server, caravan.destination);
				final class_2561 to = destination != null ? Villages.displayName(destination)
						: class_2561.method_48321("tradery.caravan.far_village", "a distant village");
				lines.add(Messages.tr("tradery.caravan.news.sent",
						"Our caravan went to %s", to));
			}
		}
		// The schedule line only shows while none of the village's caravans is on the road.
		if (!sending && config().enabled()) {
			if (!canSend(village)) {
				lines.add(Messages.tr("tradery.caravan.news.level",
						"Caravans set out from villages of level %s (%s)",
						config().minLevel(), Villages.levelName(config().minLevel())));
			} else {
				final long next = nextCaravanDay(village);
				// A due day not after today means the village is only waiting for a destination in
				// range.
				lines.add(next > today
						? Messages.tr("tradery.caravan.news.next",
						"Our next caravan sets out in %s days", next - today)
						: Messages.tr("tradery.caravan.news.ready",
						"Our next caravan sets out when a village of another type is near"));
			}
		}
		return List.copyOf(lines);
	}
}
