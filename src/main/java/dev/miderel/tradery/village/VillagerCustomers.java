package dev.miderel.tradery.village;

import dev.miderel.tradery.api.Account;
import dev.miderel.tradery.api.AccountId;
import dev.miderel.tradery.config.ServerConfig;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.vending.CounterTrades;
import dev.miderel.tradery.vending.MarketCounterBlockEntity;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.TradeCrateBlockEntity;
import dev.miderel.tradery.vending.VendingBlockEntity;
import dev.miderel.tradery.vending.VendingSettings;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.vending.VendorsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_4095;
import net.minecraft.class_4099;
import net.minecraft.class_4140;
import net.minecraft.class_4142;
import net.minecraft.class_4168;
import net.minecraft.class_4208;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Sends villagers to shop at player stalls: vending machines, market counters and trade crates.
 *
 * <p>A villager picks a nearby player stall, walks to the cell in front of it, stands there
 * for a while, then trades and goes back to its routine. The trip is abandoned if the
 * villager dies, sleeps, panics or the stall stops trading.
 *
 * <p>In-flight customers live in {@link #CUSTOMERS}, keyed by villager UUID, and
 * are driven from {@link #onLevelTick}.
 */
public final class VillagerCustomers {

    /** How close counts as "at the stall". */
    static final int ARRIVED_DISTANCE = 1;
    /** Ticks between re-asserting the walk-to-stall target. */
    static final int REASSERT_TICKS = 10;

    /**
     * The highest reputation factor a villager can bring; the first visit roll is bounded by it.
     */
    static final double MAX_REPUTATION_FACTOR = 2.0;

    /** The activities a villager will leave to go shopping. */
    private static final Set<class_4168> SHOPPING_ACTIVITIES = Set.of(
        class_4168.field_18596,
        class_4168.field_18598,
        class_4168.field_18595,
        class_4168.field_18885
    );

    /** Where a customer is in their visit. */
    private enum Phase { WALKING, BROWSING }

    /**
     * One villager on a trip to a stall. The stall is re-checked against its live
     * configuration every tick, so a trade the owner has since switched off is never completed.
     */
    private static final class Customer {
        final UUID villager;
        final class_5321<class_1937> dimension;
        final class_2338 vendor;
        final class_2338 stand;
        /** Game time at which an unreached customer gives up. */
        final long deadline;
        final int browseTicks;
        /** Whether the villager comes to sell goods to a machine that buys from villagers. */
        final boolean supplier;
        /** Offer index at a counter or crate, or {@code -1} for machines. */
        final int offer;
        Phase phase = Phase.WALKING;
        long browseUntil;
        long lastAssert; // game time we last re-issued the walk task (rate-limited)

        Customer(UUID villager, class_5321<class_1937> dimension, class_2338 vendor,
                 class_2338 stand, long now, int walkTimeout, int browseTicks, boolean supplier,
                 int offer) {
            this.villager = villager;
            this.dimension = dimension;
            this.vendor = vendor;
            this.stand = stand;
            this.deadline = now + walkTimeout;
            this.browseTicks = browseTicks;
            this.supplier = supplier;
            this.offer = offer;
            this.lastAssert = now;
        }
    }

    /**
     * Insertion order is kept, so customers are ticked in the order their trips started.
     */
    private static final Map<UUID, Customer> CUSTOMERS = new LinkedHashMap<>();

    /** How long a stall's nearest-bell lookup stays cached. */
    private static final int BELL_CACHE_TICKS = 1200;

    private record BellLookup(@Nullable class_2338 bell, long until) {}

    /** Cached {@link Villages#nearestBell} results per stall. */
    private static final Map<class_4208, BellLookup> BELLS = new HashMap<>();

    private VillagerCustomers() {}

    // ---------------------------------------------------------------- tick

    public static void onLevelTick(class_3218 level) {
        if (!EconomyService.INSTANCE.isReady()) return;

        ServerConfig.VillagersSection config = TraderyConfig.server().villagers();
        // Customers are kept while either shops or crates are enabled; when both are off, every
        // trip in this dimension is ended with the usual cooldown.
        if (!config.enabled() && !TradeCrates.enabled()) {
            if (!CUSTOMERS.isEmpty()) cancelAll(level);
            return;
        }

        if (!CUSTOMERS.isEmpty()) tickCustomers(level, config);
        long time = level.method_8510();
        scan(level, config, time);

        // The ledger is pruned once a day, driven by the overworld.
        if (level.method_27983() == class_1937.field_25179 && time % 24000L == 0L) {
            VillagerLedger.get(level.method_8503()).prune(VillagerPurchases.today(level.method_8503()));
        }
    }

    public static void onVillagerDeath(class_1646 villager) {
        CUSTOMERS.remove(villager.method_5667());
        if (villager.method_37908() instanceof class_3218 level) {
            VillagerLedger.get(level.method_8503()).forget(villager.method_5667());
        }
    }

    public static void onServerStopped() {
        CUSTOMERS.clear();
        BELLS.clear();
    }

    // ---------------------------------------------------------------- queries

    /** Whether this villager can take a shopping trip right now. */
    public static boolean isEligible(class_1646 villager) {
        if (!(villager.method_37908() instanceof class_3218 level)) return false;
        if (!villager.method_5805() || villager.method_6109() || villager.method_6113()
                || villager.method_18009() || villager.method_5934() || villager.method_5765()) return false;
        if (CUSTOMERS.containsKey(villager.method_5667())) return false;

        class_4095<class_1646> brain = villager.method_18868();
        if (isPanicking(brain)) return false;
        if (!brain.method_24538().map(SHOPPING_ACTIVITIES::contains).orElse(false)) return false;

        // Optionally require both a home and a job site.
        if (TraderyConfig.server().villagers().requireHomeAndJob()
                && (!brain.method_18896(class_4140.field_18438) || !brain.method_18896(class_4140.field_18439))) {
            return false;
        }
        return !VillagerLedger.get(level.method_8503()).onCooldown(villager.method_5667(), level.method_8510());
    }

    /** Whether the villager is panicking. */
    private static boolean isPanicking(class_4095<class_1646> brain) {
        return brain.method_18896(class_4140.field_39408)
                || brain.method_18906(class_4168.field_18599);
    }

    /** The cell in front of any shop block - where a customer stands - or null if that cell is blocked. */
    @Nullable
    public static class_2338 standPos(class_2586 stall) {
        class_1937 level = stall.method_10997();
        class_2680 state = stall.method_11010();
        if (level == null || !state.method_28498(class_2741.field_12481)) return null;

        class_2350 facing = state.method_11654(class_2741.field_12481);
        class_2338 stand = stall.method_11016().method_10093(facing);
        // Both the stand cell and the cell above it must have an empty collision shape, leaving
        // room for a villager two blocks tall.
        boolean free = level.method_8320(stand).method_26220(level, stand).method_1110()
                && level.method_8320(stand.method_10084()).method_26220(level, stand.method_10084()).method_1110();
        return free ? stand : null;
    }

    /** Whether this villager is on a shopping trip. */
    public static boolean isCustomer(UUID villager) {
        return CUSTOMERS.containsKey(villager);
    }

    /** Whether an in-flight customer comes to sell goods to a machine. */
    public static boolean isSupplier(UUID villager) {
        Customer customer = CUSTOMERS.get(villager);
        return customer != null && customer.supplier;
    }

    /** Whether some customer already heads for this stall. A stall serves one visit at a time. */
    private static boolean busy(class_5321<class_1937> dimension, class_2338 vendor) {
        for (Customer customer : CUSTOMERS.values()) {
            if (customer.vendor.equals(vendor) && customer.dimension == dimension) {
                return true;
            }
        }
        return false;
    }

    /** Whether this machine still trades in the direction the customer came for. */
    private static boolean takes(VendingBlockEntity vendor, boolean supplier) {
        return supplier ? VendingTrades.buysFromVillagers(vendor) : VendingTrades.servesVillagers(vendor);
    }

    /**
     * The village-level scaling of the visit chance. Village projects raise it for buying
     * customers only; the result is never negative.
     */
    public static double visitFactor(MinecraftServer server, @Nullable VillageState village,
                                     UUID owner, boolean supplier) {
        if (village == null) return 1.0;
        double factor = VillageCommerce.visitFactor(server, village, owner);
        if (!supplier) {
            factor *= 1.0 + VillageProjects.effects(village).visitChance();
        }
        // A negative project bonus could push the factor below zero, so it is clamped to zero,
        // which then turns the visit roll off.
        return Math.max(0.0, factor);
    }

    /**
     * How far a customer will come for this stall: the configured radius, scaled by the
     * village's radius factor, at least one block.
     */
    public static int visitRadius(MinecraftServer server, @Nullable VillageState village, UUID owner) {
        int base = TraderyConfig.server().villagers().visitRadius();
        if (village == null) return base;
        // Even a zero or negative radius factor still gives at least one block; a base of 16 with
        // a factor of 1.5 gives 24.
        return (int) Math.max(1, Math.round(base * Math.max(0.0, VillageCommerce.radiusFactor(server, village, owner))));
    }

    // ---------------------------------------------------------------- scanning

    /** Whether the villager is inside the base area or belongs to the stall's village. */
    private static boolean inReach(class_1646 villager, class_238 base,
                                   @Nullable VillageState village) {
        if (base.method_1006(villager.method_19538())) return true;
        if (village == null) return false;
        class_4208 bell = Villages.bellOf(villager).orElse(null);
        return bell != null && bell.method_19442() == village.dimension()
                && bell.method_19446().equals(village.bell());
    }

    private static void scan(class_3218 level, ServerConfig.VillagersSection config, long time) {
        // Shops and crates are gated by their own visit chances, independently of each other.
        boolean shops = config.enabled() && config.visitChance() > 0.0;
        boolean crates = TradeCrates.enabled() && TraderyConfig.server().tradeCrates().visitChance() > 0.0;
        if (!shops && !crates) return;

        // Drop cached bell lookups that expired long ago.
        if (time % BELL_CACHE_TICKS == 0L) BELLS.values().removeIf(lookup -> time > lookup.until() + BELL_CACHE_TICKS);
        class_5819 random = level.method_8409();
        int interval = config.checkIntervalTicks();
        for (VendorsData.Entry entry : VendorsData.get(level.method_8503()).all()) {
            if (entry.pos().method_19442() != level.method_27983()) continue;
            if (!(entry.owner() instanceof AccountId.Player owner)) continue; // only player-owned stalls
            class_2338 pos = entry.pos().method_19446();
            // Each stall is checked once per interval, staggered by its position.
            if (Math.floorMod(time + Long.hashCode(pos.method_10063()), interval) != 0) continue;
            // Only loaded chunks are scanned, and a stall that already has a customer on the way
            // is skipped, so a stall never has more than one visit in flight.
            if (!level.method_37118(pos) || busy(level.method_27983(), pos)) continue;

            if (level.method_8321(pos) instanceof TradeCrateBlockEntity crate) {
                if (crates) scanCrate(level, crate, config, random);
            } else if (shops) {
                // A counter must be tested before the vending check, and the order of the crate,
                // counter and vending tests decides which scan a block entity gets if it matches
                // more than one type.
                if (level.method_8321(pos) instanceof MarketCounterBlockEntity counter) {
                    if (CounterTrades.servesVillagers(counter)) scanCounter(level, counter, owner.uuid(), config, random);
                } else if (level.method_8321(pos) instanceof VendingBlockEntity vendor) {
                    // A machine that serves villagers never also draws suppliers; the supplier
                    // path is only tried when it does not sell to them.
                    if (VendingTrades.servesVillagers(vendor)) scanCustomer(level, vendor, owner.uuid(), config, random);
                    else if (VendingTrades.buysFromVillagers(vendor)) scanSupplier(level, vendor, owner.uuid(), config, random);
                }
            }
        }
    }

    /** Roll a single customer for this stall, weighted by who is nearby. */
    private static void scanCustomer(class_3218 level, VendingBlockEntity vendor, UUID owner,
                                     ServerConfig.VillagersSection config, class_5819 random) {
        class_1799 goods = vendor.settings().goods();
        if (vendor.tradesInStock() <= 0) return;
        if (!VillagerMarket.anyoneWants(goods) || VillagerMarket.fairPrice(goods).isEmpty()) return;

        class_2338 stand = standPos(vendor);
        if (stand == null) return;

        MinecraftServer server = level.method_8503();
        VillageState village = villageNear(level, vendor.method_11016());
        double factor = visitFactor(server, village, owner, false);
        double roll = random.method_43058();
        // The first roll uses the highest possible reputation factor so the stall can be skipped
        // before gathering candidates; the same roll is checked again below with the chosen
        // villager's real factor. With visitChance 0.1, factor 1 and a roll of 0.15, the stall
        // passes here (0.15 < 0.2) but fails later for a villager whose reputation factor is 1.0
        // (0.15 >= 0.1).
        if (roll >= config.visitChance() * MAX_REPUTATION_FACTOR * factor) return;

        List<class_1646> nearby = candidates(level, vendor.method_11016(), config.visitRadius(),
            visitRadius(server, village, owner), village);
        class_1646 customer = pickCustomer(nearby, goods, random);
        if (customer == null) return;
        // Reusing the earlier roll rather than drawing a new one makes the overall chance equal
        // visitChance times this villager's reputation factor times the village factor, as long as
        // that reputation factor stays within MAX_REPUTATION_FACTOR.
        if (roll >= config.visitChance() * VillagerPurchases.reputationFactor(customer, owner) * factor) return;
        start(level, customer, vendor, stand, config, false);
    }

    /**
     * Roll a customer for this counter. Each nearby villager picks the offer it would buy,
     * and villagers are weighted by how much their profession wants that offer's goods.
     */
    private static void scanCounter(class_3218 level, MarketCounterBlockEntity counter, UUID owner,
                                    ServerConfig.VillagersSection config, class_5819 random) {
        class_2338 stand = standPos(counter);
        if (stand == null) return;

        MinecraftServer server = level.method_8503();
        VillageState village = villageNear(level, counter.method_11016());
        double factor = visitFactor(server, village, owner, false);
        double roll = random.method_43058();
        if (roll >= config.visitChance() * MAX_REPUTATION_FACTOR * factor) return;

        List<class_1646> nearby = candidates(level, counter.method_11016(), config.visitRadius(),
            visitRadius(server, village, owner), village);

        // One offer choice per villager, weighted by its profession's demand for those goods.
        int[] offers = new int[nearby.size()];
        int[] weights = new int[nearby.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            var profession = VillagerCompat.profession(nearby.get(i));
            offers[i] = CounterTrades.pickOffer(counter, goods ->
                VillagerMarket.weight(profession, goods) > 0 && VillagerMarket.fairPrice(goods).isPresent());
            weights[i] = offers[i] < 0 ? 0
                : VillagerMarket.weight(profession, counter.settings().offer(offers[i]).goods());
            total += weights[i];
        }
        if (total <= 0) return;

        // The cumulative walk stops at the first villager whose running weight takes pick below
        // zero. With weights 2, 0, 3 (total 5), picks 0 to 1 choose the first villager and picks 2
        // to 4 choose the third.
        int pick = random.method_43048(total);
        for (int i = 0; i < weights.length; i++) {
            // A villager with weight 0 never takes pick below zero here, so it can never be
            // chosen.
            if ((pick -= weights[i]) >= 0) continue;
            class_1646 customer = nearby.get(i);
            if (roll >= config.visitChance() * VillagerPurchases.reputationFactor(customer, owner) * factor) return;
            start(level, customer, counter.method_11016(), stand, config, false, offers[i], config.browseTicks());
            return;
        }
    }

    /** Roll a supplier for this stall - a machine buying goods, rather than selling them. */
    private static void scanSupplier(class_3218 level, VendingBlockEntity vendor, UUID owner,
                                     ServerConfig.VillagersSection config, class_5819 random) {
        VendingSettings settings = vendor.settings();
        class_1799 goods = settings.goods();
        if (!VillagerSupplies.anyoneProduces(goods) || VillagerMarket.fairPrice(goods).isEmpty()) return;
        // The machine must have room for a whole trade batch, and the owner must be able to pay,
        // before any supplier is sent.
        if (StackMath.space(vendor.stock().getItems(), goods) < settings.perTrade()) return;
        if (!ownerCanPay(vendor, settings.price())) return;

        class_2338 stand = standPos(vendor);
        if (stand == null) return;

        MinecraftServer server = level.method_8503();
        VillageState village = villageNear(level, vendor.method_11016());
        double factor = visitFactor(server, village, owner, true);
        double roll = random.method_43058();
        if (roll >= config.visitChance() * MAX_REPUTATION_FACTOR * factor) return;

        List<class_1646> nearby = candidates(level, vendor.method_11016(), config.visitRadius(),
            visitRadius(server, village, owner), village);
        class_1646 supplier = pickSupplier(nearby, vendor, VillagerPurchases.today(server), random);
        if (supplier == null) return;
        if (roll >= config.visitChance() * VillagerPurchases.reputationFactor(supplier, owner) * factor) return;
        start(level, supplier, vendor, stand, config, true);
    }

    /**
     * Roll a customer for a crate: a uniform pick among nearby villagers that have an offer
     * they can fill.
     */
    private static void scanCrate(class_3218 level, TradeCrateBlockEntity crate,
                                  ServerConfig.VillagersSection config, class_5819 random) {
        // Crates use only their own visit chance. Reputation and village factors do not apply, and
        // the village radius is not used either.
        if (crate.wanted().isEmpty() || random.method_43058() >= TraderyConfig.server().tradeCrates().visitChance()) {
            return;
        }

        class_2338 stand = standPos(crate);
        if (stand == null) return;

        List<class_1646> able = new ArrayList<>();
        List<Integer> offers = new ArrayList<>();
        for (class_1646 villager : candidates(level, crate.method_11016(),
                config.visitRadius(), config.visitRadius(), null)) {
            int offer = TradeCrates.findOffer(villager, crate);
            if (offer < 0) continue;
            able.add(villager);
            offers.add(offer);
        }
        if (able.isEmpty()) return;

        int pick = random.method_43048(able.size());
        start(level, able.get(pick), crate.method_11016(), stand, config,
            false, offers.get(pick), TraderyConfig.server().tradeCrates().browseTicks());
    }

    /** Whether the machine's owner account can pay the price. */
    private static boolean ownerCanPay(VendingBlockEntity vendor, long price) {
        Account account = VendingTrades.ownerAccount(vendor);
        return account.isInfinite() || account.balance(EconomyService.INSTANCE.defaultCurrency()) >= price;
    }

    /** Eligible villagers currently in range of the stall. */
    private static List<class_1646> candidates(class_3218 level, class_2338 vendor,
                                               int baseRadius, int radius,
                                               @Nullable VillageState village) {
        // The search box uses the larger of the two radii, while inReach still accepts a villager
        // outside the base box only if it belongs to the stall's village.
        class_238 base = new class_238(vendor).method_1014(baseRadius);
        return level.method_8390(class_1646.class,
            new class_238(vendor).method_1014(Math.max(baseRadius, radius)),
            villager -> isEligible(villager) && inReach(villager, base, village));
    }

    /** Weighted pick by what each villager's profession demands of this stall's goods. */
    @Nullable
    private static class_1646 pickCustomer(List<class_1646> nearby, class_1799 goods, class_5819 random) {
        if (nearby.isEmpty()) return null;

        int[] weights = new int[nearby.size()];
        int total = 0;
        for (int i = 0; i < weights.length; i++) {
            weights[i] = VillagerMarket.weight(VillagerCompat.profession(nearby.get(i)), goods);
            total += weights[i];
        }
        if (total <= 0) return null;

        int pick = random.method_43048(total);
        for (int i = 0; i < weights.length; i++) {
            if ((pick -= weights[i]) < 0) return nearby.get(i);
        }
        return null;
    }

    /** A uniform pick among nearby villagers able to supply this machine. */
    @Nullable
    private static class_1646 pickSupplier(List<class_1646> nearby, VendingBlockEntity vendor,
                                           long today, class_5819 random) {
        List<class_1646> able = new ArrayList<>();
        for (class_1646 villager : nearby) {
            if (VillagerSupplies.canSupply(villager, vendor, today)) able.add(villager);
        }
        return able.isEmpty() ? null : able.get(random.method_43048(able.size()));
    }

    // ---------------------------------------------------------------- driving

    /**
     * Sends a specific villager to a specific machine; returns false if the villager
     * isn't free to go or the machine doesn't trade with villagers.
     */
    public static boolean invite(class_1646 villager, VendingBlockEntity vendor) {
        if (!(villager.method_37908() instanceof class_3218 level)) return false;
        if (vendor.method_10997() != level || !isEligible(villager)) return false;
        if (busy(level.method_27983(), vendor.method_11016())) return false;
        boolean supplier = VendingTrades.buysFromVillagers(vendor);
        // Re-check demand so a closed or full machine is never walked to.
        if (supplier
                ? !VillagerSupplies.canSupply(villager, vendor, VillagerPurchases.today(level.method_8503()))
                : !VendingTrades.servesVillagers(vendor)) {
            return false;
        }

        class_2338 stand = standPos(vendor);
        if (stand == null) return false;
        start(level, villager, vendor, stand, TraderyConfig.server().villagers(), supplier);
        return true;
    }

    /** As {@link #invite(class_1646, VendingBlockEntity)}, for a crate: the offer is found per villager. */
    public static boolean invite(class_1646 villager, TradeCrateBlockEntity crate) {
        if (!(villager.method_37908() instanceof class_3218 level)) return false;
        if (crate.method_10997() != level || !TradeCrates.enabled() || !isEligible(villager)) return false;
        if (busy(level.method_27983(), crate.method_11016())) return false;

        int offer = TradeCrates.findOffer(villager, crate);
        class_2338 stand = standPos(crate);
        if (offer < 0 || stand == null) return false;
        start(level, villager, crate.method_11016(), stand, TraderyConfig.server().villagers(),
            false, offer, TraderyConfig.server().tradeCrates().browseTicks());
        return true;
    }

    /** Stops a villager mid-trip without buying anything. */
    public static void cancel(class_1646 villager) {
        Customer customer = CUSTOMERS.remove(villager.method_5667());
        if (customer != null && villager.method_37908() instanceof class_3218 level) {
            finish(level, villager, customer, TraderyConfig.server().villagers());
        }
    }

    private static void start(class_3218 level, class_1646 villager, VendingBlockEntity vendor,
                              class_2338 stand, ServerConfig.VillagersSection config, boolean supplier) {
        start(level, villager, vendor.method_11016(), stand, config, supplier, -1, config.browseTicks());
    }

    /** As {@link #start(class_3218, class_1646, VendingBlockEntity, class_2338, ServerConfig.VillagersSection, boolean)}, for any stall with an offer index and browse time. */
    private static void start(class_3218 level, class_1646 villager, class_2338 stall, class_2338 stand,
                              ServerConfig.VillagersSection config, boolean supplier, int offer, int browseTicks) {
        Customer customer = new Customer(villager.method_5667(), level.method_27983(),
            stall.method_10062(), stand.method_10062(),
            level.method_8510(), config.walkTimeoutTicks(), browseTicks, supplier, offer);
        // A repeated UUID would replace the earlier entry, but every caller first checks
        // eligibility, which refuses villagers already in the map.
        CUSTOMERS.put(customer.villager, customer);
        walkTo(villager, customer);
    }

    // -------------------------------------------------------------- management

    private static void tickCustomers(class_3218 level, ServerConfig.VillagersSection config) {
        long now = level.method_8510();
        Iterator<Customer> it = CUSTOMERS.values().iterator();
        while (it.hasNext()) {
            Customer customer = it.next();
            // The map holds customers from every dimension, and each level only drives and removes
            // its own.
            if (customer.dimension != level.method_27983()) continue; // another dimension - leave it

            // A villager that is unloaded or gone resolves to null and ends the trip below, with
            // finish skipping the brain cleanup.
            class_1646 villager = level.method_14190(customer.villager) instanceof class_1646 found ? found : null;
            // An unloaded stall counts as closed, so its customer is dropped rather than kept
            // waiting.
            class_2586 stall = level.method_8477(customer.vendor) ? level.method_8321(customer.vendor) : null;
            VendingBlockEntity vendor = stall instanceof VendingBlockEntity asVendor ? asVendor : null;
            MarketCounterBlockEntity counter = stall instanceof MarketCounterBlockEntity asCounter ? asCounter : null;
            TradeCrateBlockEntity crate = stall instanceof TradeCrateBlockEntity asCrate ? asCrate : null;

            // The stall is re-checked now, not just when the visit began: a stall that was
            // switched off, emptied or destroyed ends the trip. A counter offer that no
            // longer serves villagers fails here too.
            boolean open = crate != null ? TradeCrates.enabled() && !crate.wanted().isEmpty()
                : vendor != null ? config.enabled()
                    && customer.offer < 0
                    && takes(vendor, customer.supplier)
                : counter != null && config.enabled()
                    && !customer.supplier
                    && CounterTrades.servesVillagers(counter, customer.offer);
            if (villager == null || !villager.method_5805() || villager.method_6113()
                    || villager.method_18009() || isPanicking(villager.method_18868()) || !open) {
                it.remove();
                finish(level, villager, customer, config);
                continue;
            }

            if (customer.phase == Phase.WALKING) {
                // Distance is measured from the villager's block position, so being within
                // ARRIVED_DISTANCE of the stand cell counts as arriving.
                if (villager.method_24515().method_19455(customer.stand) <= ARRIVED_DISTANCE) {
                    customer.phase = Phase.BROWSING;
                    customer.browseUntil = now + customer.browseTicks;
                    // The walk target is cleared on arrival so the villager's own tasks do not
                    // carry it past the stall.
                    villager.method_18868().method_18875(class_4140.field_18445);
                    villager.method_5942().method_6340(); // stop by the stall
                    lookAtStall(villager, customer);
                    continue;
                }
                if (now >= customer.deadline) {
                    it.remove();
                    finish(level, villager, customer, config);
                    continue;
                }
                // The walk target is only re-set when the villager's brain has replaced it, and at
                // most once every REASSERT_TICKS.
                if (!walksToStall(villager, customer) && now - customer.lastAssert >= REASSERT_TICKS) {
                    walkTo(villager, customer);
                    customer.lastAssert = now;
                }
                continue;
            }

            // BROWSING - clear any other walk target so the villager stays at the stall.
            class_4095<class_1646> brain = villager.method_18868();
            // The one-block slack beyond ARRIVED_DISTANCE keeps small shuffles at the stall from
            // triggering a walk back.
            if (villager.method_24515().method_19455(customer.stand) > ARRIVED_DISTANCE + 1) {
                // Drifted away; walk back, rate-limited.
                if (!walksToStall(villager, customer) && now - customer.lastAssert >= REASSERT_TICKS) {
                    walkTo(villager, customer);
                    customer.lastAssert = now;
                }
            } else if (brain.method_18896(class_4140.field_18445) && !walksToStall(villager, customer)) {
                brain.method_18875(class_4140.field_18445);
            }
            lookAtStall(villager, customer);

            if (now >= customer.browseUntil) {
                // The customer is removed before the trade runs, so nothing the trade does can act
                // on it as still in flight.
                it.remove();
                if (crate != null) {
                    TradeCrates.visit(villager, crate, customer.offer);
                } else if (counter != null) {
                    // Purchases get a fresh random value, while a supplier visit takes none.
                    VillagerPurchases.visit(villager, counter, customer.offer, level.method_8409().method_43058());
                } else if (customer.supplier) {
                    VillagerSupplies.visit(villager, vendor);
                } else {
                    VillagerPurchases.visit(villager, vendor, level.method_8409().method_43058());
                }
                finish(level, villager, customer, config);
            }
        }
    }

    private static boolean walksToStall(class_1646 villager, Customer customer) {
        return villager.method_18868().method_18904(class_4140.field_18445)
            .map(target -> target.method_19094().method_18989().equals(customer.stand))
            .orElse(false);
    }

    private static void walkTo(class_1646 villager, Customer customer) {
        villager.method_18868().method_18878(class_4140.field_18445,
            new class_4142(customer.stand, 0.5F, 0));
    }

    private static void lookAtStall(class_1646 villager, Customer customer) {
        class_4095<class_1646> brain = villager.method_18868();
        if (brain.method_18904(class_4140.field_18446)
                .map(target -> target.method_18989().equals(customer.vendor))
                .orElse(false)) return;
        brain.method_18878(class_4140.field_18446, new class_4099(customer.vendor));
    }

    // ---------------------------------------------------------------- wrap-up

    /**
     * The village of the bell nearest to this stall, with the bell lookup cached per stall
     * for {@link #BELL_CACHE_TICKS}.
     */
    @Nullable
    private static VillageState villageNear(class_3218 level, class_2338 pos) {
        // The key uses an immutable copy of the position so that a mutable position passed in
        // cannot change the cache key later.
        class_4208 key = class_4208.method_19443(level.method_27983(), pos.method_10062());
        long now = level.method_8510();
        BellLookup cached = BELLS.get(key);
        if (cached == null || now >= cached.until()) {
            class_2338 bell = Villages.nearestBell(level, pos, Villages.config().boardRadius()).orElse(null);
            cached = new BellLookup(bell, now + BELL_CACHE_TICKS);
            BELLS.put(key, cached);
        }
        // A missing bell is cached as null as well, so stalls outside villages are not looked up
        // again until the entry expires.
        return cached.bell() == null ? null : Villages.at(level.method_8503(), level.method_27983(), cached.bell());
    }

    private static void finish(class_3218 level, @Nullable class_1646 villager,
                               Customer customer, ServerConfig.VillagersSection config) {
        MinecraftServer server = level.method_8503();
        if (villager != null && villager.method_5805()) {
            class_4095<class_1646> brain = villager.method_18868();
            // Only memories that still point at this trip are cleared, so walk or look targets the
            // villager set for other reasons are left alone.
            if (walksToStall(villager, customer)) brain.method_18875(class_4140.field_18445);
            if (brain.method_18904(class_4140.field_18446)
                    .map(target -> target.method_18989().equals(customer.vendor))
                    .orElse(false)) {
                brain.method_18875(class_4140.field_18446);
            }
        }
        // Cool down whether or not they bought.
        VillagerLedger.get(server).setCooldown(customer.villager,
            level.method_8510() + config.customerCooldownTicks(), VillagerPurchases.today(server));
    }

    private static void cancelAll(class_3218 level) {
        ServerConfig.VillagersSection config = TraderyConfig.server().villagers();
        Iterator<Customer> it = CUSTOMERS.values().iterator();
        while (it.hasNext()) {
            Customer customer = it.next();
            if (customer.dimension != level.method_27983()) continue;
            it.remove();
            finish(level, level.method_14190(customer.villager) instanceof class_1646 found ? found : null, customer, config);
        }
    }
}
