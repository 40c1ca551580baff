package dev.miderel.tradery.vending;

import dev.miderel.tradery.mixin.PlayerListAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks chunks changed by trades. Once such a chunk is saved, the overworld's saved data
 * and the players who traded there are saved too, on the next {@link #flush}.
 */
public final class TradePersistence {
	/** Per world: chunk pos → players who traded inside it and still await a save. */
	private static final Map<class_5321<class_1937>, Map<Long, Set<UUID>>> PENDING = new HashMap<>();
	/** Players with a villager trade that awaits a save. */
	private static final Set<UUID> VILLAGER_TRADERS = new HashSet<>();
	/** Players to save on the next flush. */
	private static final Set<UUID> SAVE_PLAYERS = new HashSet<>();
	/** A chunk with pending trades was saved: the next flush has work to do. */
	private static boolean saveDue;

	private TradePersistence() {}

	/** Record a trade by the player in the chunk containing the given position. */
	public static void traded(class_3218 level, class_2338 pos, class_3222 trader) {
		// Keyed by packed chunk position, so all trades in one chunk share one set of players.
		PENDING.computeIfAbsent(level.method_27983(), w -> new HashMap<>())
			.computeIfAbsent(class_1923.method_37232(pos), c -> new HashSet<>())
			.add(trader.method_5667());
	}

	/** Mark the chunk containing the given position as changed, without a player to save. */
	public static void traded(class_3218 level, class_2338 pos) {
		// An empty set still marks the chunk, so its next save makes a flush due.
		PENDING.computeIfAbsent(level.method_27983(), w -> new HashMap<>())
			.computeIfAbsent(class_1923.method_37232(pos), c -> new HashSet<>());
	}

	/** Record a villager trade by the player. */
	public static void tradedWithVillager(class_3222 trader) {
		VILLAGER_TRADERS.add(trader.method_5667());
	}

	/** A leaving player with a pending villager trade forces a save of the overworld's saved data. */
	public static void onPlayerLeave(class_3222 player) {
		// The save happens only when this player had a pending villager trade, which is then
		// dropped.
		if (VILLAGER_TRADERS.remove(player.method_5667())) {
			player.field_13995.method_30002().method_17983().method_125();
		}
	}

	/** A chunk was saved: if trades changed it, schedule its traders for the next flush. */
	public static void chunkSaved(class_3218 level, class_1923 chunk) {
		var pending = PENDING.get(level.method_27983());
		// Removing the entry means each traded chunk schedules its players only once per save.
		var traders = pending == null ? null : pending.remove(chunk.method_8324());
		if (traders == null) return;
		saveDue = true;
		SAVE_PLAYERS.addAll(traders);
		// Pending villager traders are saved along with them.
		SAVE_PLAYERS.addAll(VILLAGER_TRADERS);
		VILLAGER_TRADERS.clear();
	}

	/** Save the overworld's saved data and all scheduled players that are online. */
	public static void flush(MinecraftServer server) {
		// Without a chunk save since the last flush nothing is written, even with players
		// scheduled.
		if (!saveDue) return;
		saveDue = false;
		server.method_30002().method_17983().method_125();
		for (UUID uuid : SAVE_PLAYERS) {
			class_3222 player = server.method_3760().method_14602(uuid);
			// Offline players are skipped but still cleared, so they are not saved later.
			if (player != null) {
				((PlayerListAccessor) server.method_3760()).tradery$save(player);
			}
		}
		SAVE_PLAYERS.clear();
	}

	/** Does the player have a villager trade that still awaits a save? */
	public static boolean villagerTradePending(class_3222 player) {
		return VILLAGER_TRADERS.contains(player.method_5667());
	}

	/** Players with pending trades in the position's chunk. */
	public static Set<UUID> pending(class_3218 level, class_2338 pos) {
		var pending = PENDING.get(level.method_27983());
		var traders = pending == null ? null : pending.get(class_1923.method_37232(pos));
		// A copy is returned so callers cannot change the pending state.
		return traders == null ? Set.of() : Set.copyOf(traders);
	}

	/** Does the position's chunk hold trades that still await a save? */
	public static boolean waitsForSave(class_3218 level, class_2338 pos) {
		var pending = PENDING.get(level.method_27983());
		return pending != null && pending.containsKey(class_1923.method_37232(pos));
	}

	/** Forget all pending state. */
	public static void clear() {
		PENDING.clear();
		VILLAGER_TRADERS.clear();
		SAVE_PLAYERS.clear();
		saveDue = false;
	}
}
