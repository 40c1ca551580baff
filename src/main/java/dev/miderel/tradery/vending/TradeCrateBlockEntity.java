package dev.miderel.tradery.vending;

import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.registry.TraderyBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1262;
import net.minecraft.class_1264;
import net.minecraft.class_1278;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Trade Crate — a player-owned barter shop.
 *
 * <p>The owner configures up to {@link #WANTS} wanted stacks. The first {@link #STORE_SIZE}
 * slots hold payments, the rest hold received items. When enabled in the config, hoppers
 * insert into the payment slots from any side but below and extract received items from below.
 */
public class TradeCrateBlockEntity extends class_2586 implements OwnedBlockEntity, class_1278 {
	private static final Logger LOGGER = LoggerFactory.getLogger("Tradery");

	public static final int WANTS = 3;
	public static final int STORE_SIZE = 9;
	/**
	 * Received items sit right after the payments, so slots 0-8 are payments and 9-17 are
	 * received.
	 */
	public static final int RECEIVED_START = STORE_SIZE;
	public static final int SIZE = RECEIVED_START + STORE_SIZE;

	private static final int[] PAYMENT_SLOTS = range(0, STORE_SIZE);
	private static final int[] RECEIVED_SLOTS = range(RECEIVED_START, SIZE);

	private static int[] range(int from, int to) {
		int[] slots = new int[to - from];
		for (int i = 0; i < slots.length; i++) {
			slots[i] = from + i;
		}
		return slots;
	}

	/** All {@link #SIZE} slots: payments (0-8) and received items (9-17). */
	private final class_2371<class_1799> items = class_2371.method_10213(SIZE, class_1799.field_8037);
	private final VendingContainer wants = new VendingContainer(WANTS, this::onWantsChanged);
	/** Set on placement; null while the crate has no owner. */
	@Nullable
	private AccountId owner;
	private String ownerName = "";

	public TradeCrateBlockEntity(class_2338 pos, class_2680 state) {
		super(TraderyBlocks.TRADE_CRATE_BLOCK_ENTITY.get(), pos, state);
	}

	@Nullable
	@Override
	public AccountId owner() {
		return owner;
	}

	public String ownerName() {
		return this.ownerName;
	}

	public void setOwner(@Nullable AccountId owner, String ownerName) {
		this.owner = owner;
		this.ownerName = ownerName;
		changedAndSync();
	}

	public VendingContainer wants() {
		return this.wants;
	}

	/** The non-empty wanted stacks. */
	public List<class_1799> wanted() {
		// Empty wanted slots are skipped, so the list may hold fewer than WANTS stacks or none.
		List<class_1799> wanted = new ArrayList<>(WANTS);
		for (int i = 0; i < WANTS; i++) {
			class_1799 want = this.wants.method_5438(i);
			if (!want.method_7960()) {
				wanted.add(want);
			}
		}
		return wanted;
	}

	public List<class_1799> payment() {
		// The returned view writes straight into the slots, without marking the crate changed.
		return this.items.subList(0, STORE_SIZE);
	}

	public List<class_1799> received() {
		return this.items.subList(RECEIVED_START, SIZE);
	}

	public boolean canConfigure(class_3222 player) {
		return isOwner(player) || VendingProtection.isAdmin(player);
	}

	/** The standard container adjacency check. */
	public boolean isWithinReach(class_1657 player) {
		// Reach is a squared distance to the block centre: 64 means 8 blocks.
		return !method_11015() && this.field_11863 == player.method_37908()
				&& this.field_11863.method_8321(this.field_11867) == this
				&& player.method_5707(class_243.method_24953(this.field_11867)) <= 64;
	}

	public boolean isOwnedBy(java.util.UUID player) {
		// Only a player account can match; a null or non-player owner never does.
		return this.owner instanceof AccountId.Player p && p.uuid().equals(player);
	}

	private void onWantsChanged() {
		changedAndSync();
		refreshIndex();
	}

	/** Republish this crate's shop snapshot to the vendor index. */
	public void refreshIndex() {
		// An unowned or removed crate is never published to the index.
		if (this.field_11863 instanceof class_3218 level && this.owner != null && !method_11015()) {
			VendorsData.get(level.method_8503()).updateSnapshot(level, this.field_11867, ShopSnapshot.of(this));
		}
	}

	private void changedAndSync() {
		method_5431();
		if (this.field_11863 != null && !this.field_11863.method_8608()) {
			// Flag 2 sends the block update to clients so they receive the new update tag.
			this.field_11863.method_8413(this.field_11867, method_11010(), method_11010(), 2);
		}
	}

	// ---- Container implementation ----

	@Override
	public int method_5439() {
		return SIZE;
	}

	@Override
	public boolean method_5442() {
		for (class_1799 stack : this.items) {
			if (!stack.method_7960()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public class_1799 method_5438(int slot) {
		// Out-of-range slots read as empty instead of throwing.
		return slot >= 0 && slot < SIZE ? this.items.get(slot) : class_1799.field_8037;
	}

	@Override
	public class_1799 method_5434(int slot, int amount) {
		class_1799 removed = class_1262.method_5430(this.items, slot, amount);
		if (!removed.method_7960()) {
			method_5431();
		}
		return removed;
	}

	@Override
	public class_1799 method_5441(int slot) {
		return class_1262.method_5428(this.items, slot);
	}

	@Override
	public void method_5447(int slot, class_1799 stack) {
		if (slot < 0 || slot >= SIZE) {
			return;
		}
		this.items.set(slot, stack);
		// The stack is trimmed in place to the smaller of the container and item limits.
		stack.method_7939(Math.min(stack.method_7947(), Math.min(method_5444(), stack.method_7914())));
		method_5431();
	}

	@Override
	public void method_5431() {
		super.method_5431();
		// Every change republishes the shop snapshot.
		refreshIndex();
	}

	@Override
	public boolean method_5443(class_1657 player) {
		return isWithinReach(player);
	}

	@Override
	public void method_5448() {
		this.items.clear();
		method_5431();
	}

	// ---- Automation: hoppers insert payments and pull received items out from below ----

	/** Only the payment slots accept items. */
	@Override
	public boolean method_5437(int slot, class_1799 stack) {
		// Received slots 9-17 never accept items through the container.
		return slot < STORE_SIZE;
	}

	@Override
	public int[] method_5494(class_2350 side) {
		// Hoppers below see only received slots; every other side sees only payment slots.
		return side == class_2350.field_11033 ? RECEIVED_SLOTS : PAYMENT_SLOTS;
	}

	@Override
	public boolean method_5492(int slot, class_1799 stack, @Nullable class_2350 side) {
		// Insertion is refused from below as well, and only when hopper automation is enabled.
		return side != class_2350.field_11033 && slot < STORE_SIZE && TraderyConfig.server().tradeCrates().hoppers();
	}

	@Override
	public boolean method_5493(int slot, class_1799 stack, class_2350 side) {
		return side == class_2350.field_11033 && slot >= RECEIVED_START && TraderyConfig.server().tradeCrates().hoppers();
	}

	// ---- Lifecycle ----

	@Override
	public void method_31662(class_1937 level) {
		super.method_31662(level);
		// Register an owned crate with the vendor index once it has its level.
		if (level instanceof class_3218 serverLevel && this.owner != null) {
			// False marks a load-time registration, unlike the true passed at placement.
			VendorsData.get(serverLevel.method_8503()).add(serverLevel, this.field_11867, this.owner, false);
			refreshIndex();
		}
	}

	/**
	 * Called from the block's {@code onRemove}: closes open menus, drops the contents and
	 * unregisters the crate.
	 */
	void removedForGood() {
		class_2338 pos = this.field_11867;
		if (this.field_11863 instanceof class_3218 level) {
			VendingMenus.closeAllFor(level, pos);
			// Contents drop before the clear, so nothing is dropped twice or left behind.
			class_1264.method_5451(level, pos, this);
			this.items.clear();
			VendorsData.get(level.method_8503()).remove(level, pos);
		}
	}

	// ---- Persistence ----

	@Override
	public void method_11014(class_2487 tag) {
		super.method_11014(tag);
		// A missing owner tag leaves the crate unowned; a missing name reads as empty.
		this.owner = TagCodecs.read(tag, "owner", AccountId.CODEC).orElse(null);
		this.ownerName = tag.method_10558("owner_name");
		List<class_1799> loaded = TagCodecs.read(tag, "wants", class_1799.field_24671.listOf()).orElse(List.of());
		for (int i = 0; i < WANTS; i++) {
			// Extra saved wants beyond WANTS are ignored, and missing ones become empty.
			this.wants.getItems().set(i, i < loaded.size() ? loaded.get(i) : class_1799.field_8037);
		}
		// Without a "stores" key the crate stays empty.
		this.items.replaceAll(stack -> class_1799.field_8037);
		if (tag.method_10545("stores")) {
			class_1262.method_5429(tag.method_10562("stores"), this.items);
		}
	}

	@Override
	protected void method_11007(class_2487 tag) {
		super.method_11007(tag);
		writeShared(tag);
		// True writes empty slots too, so cleared slots overwrite older saved contents.
		tag.method_10566("stores", class_1262.method_5427(new class_2487(), this.items, true));
	}

	/**
	 * Write owner and wants; used both for saving and for the client update tag
	 * ({@link #method_16887()}). The slot contents are only saved, not synced.
	 */
	private void writeShared(class_2487 tag) {
		TagCodecs.putNullable(tag, "owner", AccountId.CODEC, this.owner);
		tag.method_10582("owner_name", this.ownerName);
		TagCodecs.put(tag, "wants", class_1799.field_24671.listOf(), List.copyOf(this.wants.getItems()));
	}

	@Nullable
	@Override
	public class_2596<class_2602> method_38235() {
		// The packet carries method_16887, so clients see owner and wants but no contents.
		return class_2622.method_38585(this);
	}

	@Override
	public class_2487 method_16887() {
		class_2487 tag = new class_2487();
		writeShared(tag);
		return tag;
	}
}
