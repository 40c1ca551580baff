package dev.miderel.tradery.village;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.vending.StackMath;
import dev.miderel.tradery.vending.TradePersistence;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3852;
import net.minecraft.class_4139;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The village order board: items the village wants, posted daily and paid
 * for from the village treasury.
 *
 * <p><b>What villagers want:</b> weighted by the village's professions (plus
 * the jobless), and by which goods the village currently pays more for.
 *
 * <p><b>Reward:</b> fair price times the markup times the village's price
 * factor. The full reward of an order is reserved from the treasury when it is
 * posted and refunded for whatever is left when it expires.
 *
 * <p>Delivery is plain-items-only. Orders are remembered by item id.
 */
public final class VillageOrders {
    /** Smallest order worth posting. */
    public static final int MIN_AMOUNT = 8;

    /** Biggest amount a single order asks for. */
    public static final int MAX_AMOUNT = 64;

    /** Scale passed to the prosperity points of a delivery. */
    static final double POINTS_PER_UNIT = 1.0;

    /** Smallest share of a slot's budget an order spends. */
    private static final double MIN_BUDGET_SHARE = 0.5;

    /** Weight per villager for goods the village currently pays more for. */
    private static final double DEAR_GOODS_WEIGHT = 1.0;

    private VillageOrders() {}

    // ── posting ────────────────────────────────────────────────────

    /**
     * Daily upkeep: expire dead orders (sweeping their reserve back to the
     * treasury), then, once per village and day, post fresh orders.
     */
    public static void refresh(MinecraftServer server, VillageState village) {
        long today = VillagerPurchases.today(server);
        Villages.touch(server, village);
        expire(server, village, today);
        // Expiry runs on every refresh, but posting happens only once per day, keyed by the day
        // stored in the village events.
        if (village.events.ordersDay() != today) {
            post(server, village, today, class_5819.method_43049(seed(village, today)));
        }
    }

    /**
     * Removes filled orders, expired ones, and ones dated further out than a
     * lifetime, refunding what they still reserve to the treasury.
     */
    static void expire(MinecraftServer server, VillageState village, long today) {
        int lifetime = Villages.config().orders().lifetimeDays();
        long refund = 0;
        boolean changed = false;
        Iterator<VillageState.Order> it = village.orders.iterator();
        while (it.hasNext()) {
            VillageState.Order order = it.next();
            // An order is kept only while it still needs items and its expiry falls within (today,
            // today + lifetime]; an expiry date too far ahead is treated as stale.
            if (order.remaining() > 0 && order.expiresDay() > today
                    && order.expiresDay() <= today + lifetime) {
                continue;
            }
            // Removed orders refund what they still reserve, with a saturating sum so the refund
            // cannot overflow.
            refund = Villages.saturatedAdd(refund, reserved(order));
            it.remove();
            changed = true;
        }
        if (refund > 0) {
            Villages.addToTreasury(server, village, refund);
        }
        if (changed) {
            VillageEconomy.get(server).method_80();
        }
    }

    /**
     * The coin an order still holds in reserve for its remaining items.
     * Saturating, so it never wraps negative.
     */
    static long reserved(VillageState.Order order) {
        return Villages.saturatedMultiply(order.remaining(), order.rewardPerItem());
    }

    private static long seed(VillageState village, long today) {
        // The seed depends only on the village key and the day, so the same village rolls the same
        // board for a given day.
        return village.key().hashCode() * 31L + today;
    }

    /** The fill, with rolls drawn from {@code random}. Returns the orders posted. */
    static int post(MinecraftServer server, VillageState village, long today, class_5819 random) {
        VillagesConfig config = Villages.config();
        long expires = today + config.orders().lifetimeDays();
        Set<class_1792> open = new HashSet<>();
        int openRegular = 0;
        for (VillageState.Order order : village.orders) {
            // Items whose id no longer resolves are left out of the open set, but they still count
            // toward openRegular.
            class_7923.field_41178.method_17966(order.item()).ifPresent(open::add);
            if (!order.restoration()) {
                openRegular++;
            }
        }

        /*
         * Restoration orders come first and do not count against the daily cap.
         * They carry the threat markup on top of the order markup.
         */
        List<class_1792> restoration = new ArrayList<>();
        if (Villages.restorationDue(server, village)) {
            for (class_1792 item : restorationItems(village)) {
                if (!open.contains(item)) {
                    restoration.add(item);
                }
            }
        }

        // The daily cap counts the regular orders already open; restoration orders are not counted
        // against it.
        int regular = Math.max(0, Villages.byLevel(config.levels().ordersPerDay(), Villages.level(village)) - openRegular);
        // The treasury is split across every slot still to fill, so each restoration order gets
        // treasury / slots and later ones see fewer slots.
        int slots = restoration.size() + regular;
        int posted = 0;

        double restorationMarkup = config.orders().rewardMarkup() * config.threats().restorationMarkup();
        for (class_1792 item : restoration) {
            class_1799 stack = new class_1799(item);
            Optional<BigDecimal> fair = VillagerMarket.fairPrice(stack);
            if (fair.isPresent() && postOne(server, village, stack, fair.get(), restorationMarkup, slots, expires, true, random)) {
                posted++;
                open.add(item);
            }
            // The slot count drops even when posting fails, so the later orders get a larger
            // share.
            slots--;
        }

        // Then the ordinary, need-weighted board.
        List<Candidate> candidates = candidates(server, village, open);
        // Every pick removes its candidate, so this loop ends when the candidates run out even if
        // postOne keeps failing.
        while (regular > 0 && !candidates.isEmpty()) {
            Candidate pick = pick(candidates, random);
            // Ordinary orders divide the treasury by the regular slots still open, which by now
            // reflects what restoration already took.
            if (postOne(server, village, new class_1799(pick.item()), pick.fair(), config.orders().rewardMarkup(), regular, expires, false, random)) {
                posted++;
                regular--;
            }
        }
        VillageState.Events events = village.events;
        // Only ordersDay changes here; the order id is read fresh from village.events, since add
        // may have bumped it.
        Villages.setEvents(server, village, new VillageState.Events(
                today, events.nextOrderId(), events.nextMarketDay(), events.caravanDay(),
                events.restorationUntil(), events.raidActive()));
        return posted;
    }

    /** Posts one affordable order, shared by restoration and ordinary passes. */
    private static boolean postOne(MinecraftServer server, VillageState village, class_1799 stack,
            BigDecimal fair, double markup, int slots, long expires, boolean restoration, class_5819 random) {
        long reward = rewardPerItem(village, stack, fair, markup);
        // Long.MAX_VALUE is rejected as a reward, as it likely comes from a saturated conversion.
        if (reward <= 0L || reward == Long.MAX_VALUE || slots <= 0) {
            return false;
        }
        long budget = village.treasury / slots;
        // share is drawn from [0.5, 1.0). For example, a treasury of 1000 over 2 slots with share
        // 0.8 gives 400; at a reward of 10 that is 40 items, capped at 64.
        double share = MIN_BUDGET_SHARE + random.method_43058() * (1.0 - MIN_BUDGET_SHARE);
        long amount = Math.min(MAX_AMOUNT, (long) (budget * share) / reward);
        if (amount < MIN_AMOUNT) {
            return false;
        }
        return add(server, village, stack.method_7909(), (int) amount, reward, expires, restoration) != null;
    }

    /**
     * The raw posting primitive: reserve the budget, append, bump the order id.
     * Null when the village cannot fund it.
     */
    @Nullable
    static VillageState.Order add(MinecraftServer server, VillageState village,
            class_1792 item, int amount, long rewardPerItem, long expiresDay, boolean restoration) {
        long total;
        try {
            // amount is an int widened to long; an overflowing total funds nothing.
            total = Math.multiplyExact(amount, rewardPerItem);
        } catch (ArithmeticException e) {
            return null;
        }
        // The total is taken from the treasury before the order is added, which keeps the rule
        // that every open order has its reserve held.
        if (amount <= 0 || rewardPerItem <= 0L || !Villages.takeFromTreasury(server, village, total)) {
            return null;
        }
        VillageState.Events events = village.events;
        VillageState.Order order = new VillageState.Order(events.nextOrderId(),
                class_7923.field_41178.method_10221(item), amount, 0, rewardPerItem, expiresDay, restoration);
        village.orders.add(order);
        Villages.setEvents(server, village, new VillageState.Events(
                events.ordersDay(), events.nextOrderId() + 1, events.nextMarketDay(),
                events.caravanDay(), events.restorationUntil(), events.raidActive()));
        return order;
    }

    /**
     * Fair price times the markup times the village's price factor. Zero when
     * the factor or the markup is not positive, or the factor is infinite.
     */
    static long rewardPerItem(VillageState village, class_1799 stack, BigDecimal fair, double markup) {
        double factor = VillageCommerce.priceFactor(village, stack);
        if (factor <= 0.0 || markup <= 0.0 || Double.isInfinite(factor)) {
            return 0L;
        }
        return VillagerPurchases.toMinor(fair
                .multiply(BigDecimal.valueOf(markup))
                .multiply(BigDecimal.valueOf(factor)));
    }

    /**
     * The items a village asks for while restoration is due: planks of a wood
     * matching the village type, followed by three fixed items.
     */
    static List<class_1792> restorationItems(VillageState village) {
        String type = village.census().type();
        int colon = type.indexOf(':');
        String biome = colon < 0 ? type : type.substring(colon + 1);
        class_1792 planks = switch (biome) {
            case "savanna" -> class_1802.field_8651;
            case "taiga", "snow" -> class_1802.field_8113;
            case "jungle" -> class_1802.field_8842;
            default -> class_1802.field_8118;
        };
        return List.of(planks, class_1802.field_8280, class_1802.field_20412, class_1802.field_8810);
    }

    /** A weighted order candidate, weights normalised away at pick time. */
    private record Candidate(class_1792 item, BigDecimal fair, double weight) {}

    private static List<Candidate> candidates(MinecraftServer server, VillageState village, Set<class_1792> exclude) {
        VillageState.Census census = village.census();
        Map<class_6880<class_3852>, Integer> professions = new HashMap<>();
        for (Map.Entry<String, Integer> entry : census.professions().entrySet()) {
            class_2960 id = class_2960.method_12829(entry.getKey());
            if (id != null) {
                class_7923.field_41195
                        .method_40264(class_5321.method_29179(class_7924.field_41234, id))
                        .ifPresent(holder -> professions.merge(holder, entry.getValue(), Integer::sum));
            }
        }
        // When the census is not known, at least one jobless villager is assumed, so the board
        // never has zero weight.
        int jobless = Math.max(census.known() ? 0 : 1, census.population() - census.employed());
        if (jobless > 0) {
            professions.merge(VillagerCompat.holder(class_3852.field_17051), jobless, Integer::sum);
        }

        // Goods the village currently pays more for get a weight per villager.
        Set<class_1792> dear = new HashSet<>();
        for (VillageCommerce.PriceShift shift : VillageCommerce.priceShifts(village)) {
            if (shift.factor() > 1.0 && !shift.icon().method_7960()) {
                dear.add(shift.icon().method_7909());
            }
        }
        // Dear goods get weight once per villager, with a floor of 1. For example, a population of
        // 12 adds 12.0.
        double dearWeight = DEAR_GOODS_WEIGHT * Math.max(1, census.population());

        List<Candidate> candidates = new ArrayList<>();
        for (class_1792 item : pricedItems()) {
            if (exclude.contains(item)) {
                continue;
            }
            class_1799 stack = new class_1799(item);
            Optional<BigDecimal> fair = VillagerMarket.fairPrice(stack);
            if (fair.isEmpty()) {
                continue;
            }
            double weight = dear.contains(item) ? dearWeight : 0.0;
            for (Map.Entry<class_6880<class_3852>, Integer> entry : professions.entrySet()) {
                weight += entry.getValue() * VillagerMarket.weight(entry.getKey(), stack);
            }
            if (weight > 0.0) {
                candidates.add(new Candidate(item, fair.get(), weight));
            }
        }
        return candidates;
    }

    /** Priceable items, cached against the market's generation. */
    private static List<class_1792> pricedItems = List.of();
    private static int pricedGeneration = -1;

    private static List<class_1792> pricedItems() {
        int generation = VillagerMarket.generation();
        // The list is rebuilt only when the market generation changes; until then the cached copy
        // is reused.
        if (pricedGeneration != generation) {
            List<class_1792> priced = new ArrayList<>();
            for (class_1792 item : class_7923.field_41178) {
                // Air is never a candidate.
                if (item != class_1802.field_8162 && VillagerMarket.fairPrice(new class_1799(item)).isPresent()) {
                    priced.add(item);
                }
            }
            pricedItems = List.copyOf(priced);
            pricedGeneration = generation;
        }
        return pricedItems;
    }

    /**
     * Roulette pick by weight, removing the pick so one village never posts two
     * orders for the same item in a day. Rolled from the supplied {@code random}
     * so daily posting stays deterministic per village.
     */
    private static Candidate pick(List<Candidate> candidates, class_5819 random) {
        double total = 0.0;
        for (Candidate candidate : candidates) {
            total += candidate.weight();
        }
        // roll lies in [0, total). The last-element fallback covers rounding leaving roll
        // non-negative after the loop.
        double roll = random.method_43058() * total;
        for (int i = 0; i < candidates.size(); i++) {
            roll -= candidates.get(i).weight();
            if (roll < 0.0) {
                return candidates.remove(i);
            }
        }
        return candidates.remove(candidates.size() - 1);
    }

    // ── delivery (called by VillageBoard) ──────────────────────────

    /**
     * Plain items only: the given item, carrying no extra data.
     */
    static Predicate<class_1799> plain(class_1792 item) {
        // Any extra data on the stack, such as a name or enchantment, disqualifies it.
        return stack -> stack.method_31574(item) && !stack.method_7985();
    }

    /** The order with this id on the board, or null. */
    @Nullable
    static VillageState.Order find(VillageState village, int orderId) {
        for (VillageState.Order order : village.orders) {
            if (order.id() == orderId) {
                return order;
            }
        }
        return null;
    }

    /**
     * Settles up: pays the player from the server account for as many plain
     * matching items as the order still needs, then takes those items.
     */
    public static VillageBoard.Outcome deliver(class_3222 player, VillageState village, int orderId) {
        MinecraftServer server = player.method_37908().method_8503();
        EconomyService economy = EconomyService.INSTANCE;
        if (!economy.isReady()) {
            return VillageBoard.Outcome.fail(Messages.failure(FailReason.CANCELLED));
        }
        long today = VillagerPurchases.today(server);
        Villages.touch(server, village);
        // Expiry runs first, so a stale order refunds its reserve and reads as gone instead of
        // being paid.
        expire(server, village, today);
        VillageState.Order order = find(village, orderId);
        Optional<class_1792> found = order == null ? Optional.empty()
                : class_7923.field_41178.method_17966(order.item());
        if (order == null || found.isEmpty()) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.order_gone", "This order is no longer on the board"));
        }

        class_1792 item = found.get();
        class_1799 sample = new class_1799(item);
        List<class_1799> inventory = player.method_31548().field_7547;
        Predicate<class_1799> plain = plain(item);
        long have = StackMath.countMatching(inventory, plain);
        // The delivery is capped by both what the order still needs and what the player holds.
        int amount = (int) Math.min(order.remaining(), have);
        if (amount <= 0) {
            boolean special = StackMath.countMatching(inventory, stack -> stack.method_31574(item)) > 0;
            return VillageBoard.Outcome.fail(special
                    ? Messages.tr("tradery.board.only_plain", "The village takes only plain %s: no name, enchantments or damage", sample.method_7964())
                    : Messages.tr("tradery.board.nothing_to_deliver", "You have no %s to deliver", sample.method_7964()));
        }

        long reward;
        try {
            reward = Math.multiplyExact(amount, order.rewardPerItem());
        } catch (ArithmeticException e) {
            return VillageBoard.Outcome.fail(Messages.failure(FailReason.LIMIT_EXCEEDED));
        }

        Reason reason = Reason.of(Reasons.VILLAGE_ORDER,
                class_7923.field_41178.method_10221(item) + "x" + amount + " @ " + village.key());
        // The player is paid from the server account, not the treasury; the treasury already
        // reserved this money when the order was posted.
        TransactionResult result = economy.transfer(
                economy.serverAccount(), economy.account(player.method_5667()), reward, 0L, reason);
        if (result instanceof TransactionResult.Failure failure) {
            return VillageBoard.Outcome.fail(Messages.failure(failure));
        }

        int taken = StackMath.takeMatching(inventory, plain, amount);
        // By this point the transfer has already happened, so a short take is only logged and not
        // rolled back.
        if (taken != amount) {
            // Money moved for stock that did not leave.
            Tradery.LOGGER.error("Village order delivery took {} of {} items; please report this", taken, amount);
        }
        player.method_31548().method_5431();

        // Indexes of the order being delivered; it is found again by the same record just looked
        // up.
        int index = village.orders.indexOf(order);
        VillageState.Order delivered = order.withDelivered(order.delivered() + amount);
        if (delivered.remaining() <= 0) {
            village.orders.remove(index);
        } else {
            village.orders.set(index, delivered);
        }
        VillageEconomy.get(server).method_80();
        Villages.addProsperity(server, village, Villages.points(reward, POINTS_PER_UNIT));
        // This rounds up per 8 items. For example, 20 items give (20 + 7) / 8 = 3 trades, which
        // become 6 gossip.
        int trades = (amount + MAX_AMOUNT / 8 - 1) / (MAX_AMOUNT / 8);
        VillageBoard.gossip(server, village, player.method_5667(), class_4139.field_18428, 2 * trades);
        TradePersistence.tradedWithVillager(player);
        return VillageBoard.Outcome.done(Messages.tr("tradery.board.delivered", "Delivered %s × %s for %s",
                amount, sample.method_7964(), Messages.coins(reward)));
    }

    /**
     * Posts one order directly, without touching rolls or days: the seam tests
     * share with the daily fill. Null when unfundable.
     */
    @Nullable
    public static VillageState.Order postForTests(MinecraftServer server, VillageState village, class_1792 item,
            int amount, long rewardPerItem, long expiresDay, boolean restoration) {
        return add(server, village, item, amount, rewardPerItem, expiresDay, restoration);
    }

    /** Runs the daily fill once with a fixed seed: the seam tests share with the tick. */
    public static int postNow(MinecraftServer server, VillageState village, long seed) {
        long today = VillagerPurchases.today(server);
        expire(server, village, today);
        return post(server, village, today, class_5819.method_43049(seed));
    }
}
