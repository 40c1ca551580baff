package dev.miderel.tradery.village;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.platform.Platform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4139;
import net.minecraft.class_4208;
import net.minecraft.class_5575;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Server side of the village board: opening its menu, building its snapshot, bell lookups and reputation. */
public final class VillageBoard {

    private VillageBoard() {}

    /* ---------------------------------------------------------------- size and time */

    /** Half-width of the box around the bell that villagers are searched in, in blocks. */
    public static final int VILLAGERS_RADIUS = 32;

    /** The shortest gap between two bell lookups from the same player, in server ticks. */
    static final int BELL_REQUEST_TICKS = 10;

    /** Squared distance from the player's eyes to the bell beyond which a lookup is ignored: six blocks. */
    private static final double MAX_BELL_DISTANCE_SQR = 6.0 * 6.0;

    /** Entity type test matching villagers. */
    private static final class_5575<class_1297, class_1646> VILLAGERS = class_5575.method_31795(class_1646.class);

    /** Last bell lookup per player, in server ticks, for {@link #BELL_REQUEST_TICKS}. */
    private static final Map<UUID, Long> LAST_BELL_REQUEST = new HashMap<>();

    /** Last fund per player, in level game time, for {@link #FUND_TICKS}. */
    private static final Map<UUID, Long> LAST_FUND = new HashMap<>();

    /** The shortest gap between two funds from the same player, in ticks. */
    static final int FUND_TICKS = 20;

    /* ---------------------------------------------------------------- opening */

    /** The answer of an action the board must report back to the player who sent it. */
    public record Outcome(boolean success, class_2561 message) {
        public static Outcome fail(class_2561 message) {
            return new Outcome(false, message);
        }

        public static Outcome done(class_2561 message) {
            return new Outcome(true, message);
        }
    }

    /**
     * Opens the board menu of the village near {@code board} for {@code player}, or tells the player
     * there is no village there.
     *
     * @param board position of the board block
     */
    public static void open(class_3222 player, class_2338 board) {
        class_3218 level = player.method_51469();
        VillageState village = Villages.near(level, board);
        // No village near the board: the player gets an action-bar message and no menu opens.
        if (village == null) {
            player.method_7353(Messages.tr(
                    "tradery.board.no_village", "There's no village here"), true);
            return;
        }
        // Orders are refreshed first, so the snapshot below is built from the refreshed list.
        VillageOrders.refresh(level.method_8503(), village);

        // Built once. The same data object feeds the server-side menu and is written to the client
        // through the stream codec, so both sides open on the same contents.
        VillageBoardMenu.Data data = snapshot(player, village, board);
        // Only the key is captured for the menu, not the village state itself.
        String key = village.key();
        Platform.get().openMenu(player, new class_747(
                        (id, inventory, viewer) -> new VillageBoardMenu(id, inventory, data, level, key),
                        Messages.tr("block.tradery.village_board", "Village Board")),
                VillageBoardMenu.Data.STREAM_CODEC, data);
    }

    /** Everything the board menu shows, gathered for {@code viewer} into one immutable object. */
    public static VillageBoardMenu.Data snapshot(
            class_3222 viewer, VillageState village, class_2338 board) {
        MinecraftServer server = viewer.method_37908().method_8503();
        Villages.touch(server, village);
        long today = VillagerPurchases.today(server);

        VillageState.Census census = village.census();
        List<VillageBoardMenu.Profession> professions = new ArrayList<>();
        // Most common profession comes first, with ties ordered by name, so the list is the same
        // on every open: {mason=5, cleric=3, farmer=3} gives mason, cleric, farmer. At most 32
        // entries are kept, and names are cut to 256.
        census.professions().entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()
                        .thenComparing(Map.Entry.comparingByKey()))
                .limit(VillageBoardMenu.MAX_PROFESSIONS)
                .forEach(e -> professions.add(new VillageBoardMenu.Profession(
                        TraderyPayloads.clip(e.getKey(), 256), e.getValue())));

        class_3218 villageLevel = server.method_3847(village.dimension());
        // Reputation is read in the village's own level, which may differ from the viewer's. It is
        // 0 when that level is not loaded.
        int reputation = villageLevel == null ? 0 : reputation(villageLevel, village, viewer.method_5667());
        VillageBoardMenu.Info info = new VillageBoardMenu.Info(
                Villages.displayName(village),
                Villages.level(village),
                village.prosperity(),
                Villages.nextThreshold(village),
                census.population(),
                census.employed(),
                List.copyOf(professions),
                village.treasury(),
                Villages.dailyIncome(village),
                reputation,
                village.history(),
                saving(village));

        List<VillageBoardMenu.OrderView> orders = new ArrayList<>();
        for (VillageState.Order o : village.orders) {
            Optional<class_1792> item = class_7923.field_41178.method_17966(o.item());
            // At most 64 orders are kept, in the village's own order. Skipped orders don't count
            // toward the cap, and the loop keeps running once the cap is reached.
            if (item.isPresent() && orders.size() < VillageBoardMenu.MAX_ORDERS) {
                // Orders whose item is no longer registered are left off the board.
                orders.add(new VillageBoardMenu.OrderView(
                        o.id(), new class_1799(item.get()),
                        o.count(), o.delivered(), o.rewardPerItem(), o.expiresDay(), o.restoration()));
            }
        }

        List<VillageBoardMenu.ProjectView> projects = new ArrayList<>();
        for (VillageProjects.Project p : VillageProjects.all()) {
            if (projects.size() == VillageBoardMenu.MAX_PROJECTS) break;
            // A project is marked built when the string form of its id is in the village's project
            // set. A project without a specialization sends an empty string.
            projects.add(new VillageBoardMenu.ProjectView(
                    p.id(),
                    new class_1799(p.icon()),
                    VillagerPurchases.toMinor(p.cost()),
                    p.level(),
                    village.projects.contains(p.id().toString()),
                    p.specialization() == null ? "" : p.specialization().id()));
        }

        List<VillageBoardMenu.ShiftView> shifts = new ArrayList<>();
        for (VillageCommerce.PriceShift shift : VillageCommerce.priceShifts(village)) {
            if (shifts.size() == VillageBoardMenu.MAX_SHIFTS) break;
            // Each icon is sent as a one-item copy, whatever count the shift's stack holds.
            shifts.add(new VillageBoardMenu.ShiftView(shift.icon().method_46651(1), shift.factor()));
        }
        List<class_2561> news = VillageCommerce.caravanNews(server, village);
        // A missing licence is sent as -1, and only the first 16 news lines go out.
        VillageBoardMenu.Market market = new VillageBoardMenu.Market(
                List.copyOf(shifts),
                VillageCommerce.nextMarketDay(server, village),
                VillageCommerce.isMarketDay(server, village),
                VillageCommerce.rentPerDay(village),
                Villages.config().rent().days(),
                VillageCommerce.licenceUntil(server, village, viewer.method_5667()).orElse(-1L),
                List.copyOf(news.subList(0, Math.min(news.size(), VillageBoardMenu.MAX_NEWS))));
        // The board position is made immutable, so a mutable position passed in cannot change the
        // snapshot later.
        return new VillageBoardMenu.Data(
                board.method_10062(), today, info, List.copyOf(orders), List.copyOf(projects),
                market, council(server, village, viewer.method_5667()));
    }

    /** The council panel as {@code viewer} sees it. */
    static VillageBoardMenu.Council council(MinecraftServer server,
            VillageState village, UUID viewer) {
        List<VillageBoardMenu.Contributor> top = new ArrayList<>();
        for (VillageState.Contribution c : VillageCouncil.top(village)) {
            top.add(new VillageBoardMenu.Contributor(TraderyPayloads.clip(c.name(), 64), c.amount()));
        }
        String patron = TraderyPayloads.clip(VillageCouncil.patronName(village), 64);
        // 0 when the village has no patron.
        long patronContribution = village.patron()
                .map(id -> VillageCouncil.contribution(village, id))
                .orElse(0L);
        VillagesConfig.Council cfg = VillageCouncil.config();
        // The tax share is sent as plain text without trailing zeros: 12.50 becomes "12.5" and
        // 10.0 becomes "10", never "1E+1".
        return new VillageBoardMenu.Council(
                patron,
                VillageCouncil.isPatron(village, viewer),
                VillageCouncil.contribution(village, viewer),
                patronContribution,
                VillageCouncil.minContribution(),
                List.copyOf(top),
                village.specialization,
                VillageCouncil.active(village).isPresent(),
                cfg.specializationMinLevel(),
                VillageCouncil.daysUntilChange(server, village),
                VillageCouncil.bonusPercent(),
                cfg.patronTaxSharePercent().stripTrailingZeros().toPlainString());
    }

    /** The next building the village saves for, its savings and the building's cost; NONE when there is none. */
    static VillageBoardMenu.Saving saving(VillageState village) {
        VillageBuildings.Building next = VillageBuildings.next(village);
        if (next == null) return VillageBoardMenu.Saving.NONE;
        long need = VillageBuildings.costMinor(next);
        return new VillageBoardMenu.Saving(
                VillageBuildings.name(next.id()), village.savings(), need);
    }

    /** Rents at the village for {@code player} and reports how it went. */
    public static Outcome rent(class_3222 player, VillageState village) {
        VillageCommerce.Result result = VillageCommerce.rent(player, village);
        return new Outcome(result.success(), result.message());
    }

    /* ---------------------------------------------------------------- reputation */

    /**
     * The living villagers loaded in {@code level} whose bell is this village's bell and who stand
     * within {@link #VILLAGERS_RADIUS} of it; empty when {@code level} is not the village's dimension.
     */
    public static List<class_1646> villagers(
            class_3218 level, VillageState village) {
        if (level.method_27983() != village.dimension()) return List.of();

        // A villager belongs when its bell, dimension included, equals this one. Villagers with no
        // bell never match.
        class_4208 bell = class_4208.method_19443(village.dimension(), village.bell());
        // The box reaches 32 blocks each way and only narrows the search. The distance check below
        // is the real limit, so the box corners beyond 32 blocks are left out.
        class_238 area = new class_238(village.bell()).method_1014(VILLAGERS_RADIUS);
        return level.method_18023(VILLAGERS, area, v ->
                v.method_5805()
                        && Villages.bellOf(v).map(bell::equals).orElse(false)
                        && v.method_24515().method_19771(village.bell(), VILLAGERS_RADIUS));
    }

    /**
     * The gossip reputation of {@code player} among the village's villagers, averaged and rounded.
     *
     * @return the average reputation; {@code 0} when no villagers are present
     */
    public static int reputation(class_3218 level,
            VillageState village, UUID player) {
        List<class_1646> villagers = villagers(level, village);
        if (villagers.isEmpty()) return 0;

        // The sum is kept in a long so that many villagers' values cannot overflow before
        // dividing.
        long total = 0;
        for (class_1646 villager : villagers) {
            // The predicate accepts every gossip type, so all kinds of gossip count toward the
            // sum.
            total += villager.method_21651().method_19073(player, t -> true);
        }
        // Math.round rounds halves up: a total of 5 over 2 villagers gives 3, and a total of -5
        // gives -2.
        return (int) Math.round((double) total / villagers.size());
    }

    /**
     * Adds {@code amount} gossip of {@code type} about {@code player} to every villager of the village.
     * Does nothing when the village's level is not loaded or {@code amount} is not positive.
     */
    static void gossip(MinecraftServer server, VillageState village, UUID player,
            class_4139 type, int amount) {

        class_3218 level = server.method_3847(village.dimension());
        if (level == null || amount <= 0) return;
        for (class_1646 villager : villagers(level, village)) {
            villager.method_21651().method_19072(player, type, amount);
        }
    }

    /**
     * What a bell shows while its nameplate is up.
     *
     * <p>{@code nextThreshold} is {@code -1} when the village has no next threshold.
     */
    public record BellInfo(
            class_2561 name,
            int level,
            int prosperity,
            int nextThreshold,
            int marketDayIn,
            String specialization,
            String patron) {}

    /** The village of the bell block at {@code bell}, or empty when the block is no bell or no village is known there. */
    public static Optional<BellInfo> bellInfo(
            class_3218 level, class_2338 bell) {
        // Checked first, so a block that is not a bell yields nothing even where a village key
        // matches.
        if (!level.method_8320(bell).method_27852(class_2246.field_16332)) {
            return Optional.empty();
        }
        MinecraftServer server = level.method_8503();
        VillageState village = Villages.byKey(server, Villages.key(level.method_27983(), bell));
        if (village == null) return Optional.empty();

        long next = VillageCommerce.nextMarketDay(server, village);
        long now = VillagerPurchases.today(server);
        // -1 when there is no next market day. Otherwise it is the days left, never below 0: next
        // 105 and today 102 give 3. Huge gaps stop at Integer.MAX_VALUE.
        int marketDayIn = next < 0 ? -1
                : (int) Math.min(Integer.MAX_VALUE, Math.max(0, next - now));
        // A negative threshold is sent as -1. Any other value is floored and clamped like
        // prosperity.
        double threshold = Villages.nextThreshold(village);
        return Optional.of(new BellInfo(
                Villages.displayName(village),
                Villages.level(village),
                clampToInt(village.prosperity()),
                threshold < 0 ? -1 : clampToInt(threshold),
                marketDayIn,
                VillageCouncil.active(village)
                        .map(VillageSpecialization::id).orElse(""),
                TraderyPayloads.clip(VillageCouncil.patronName(village), 64)));
    }

    /**
     * Answers a player asking about the bell at {@code pos}.
     *
     * <p>Requests are rate limited per player, and ignored when the bell is more than six blocks from
     * the player's eyes or not loaded. Otherwise the player gets the bell's info, or an empty reply when
     * the bell has none.
     */
    public static void onBellRequest(
            class_3222 player, class_2338 pos) {
        class_3218 level = player.method_51469();
        // Uses the server tick counter, one count shared by all levels, not a level's game time.
        long now = level.method_8503().method_3780();
        Long last = LAST_BELL_REQUEST.get(player.method_5667());
        // A stored tick later than now never blocks, so a lower counter cannot lock a player out.
        if (last != null && now - last < BELL_REQUEST_TICKS && now >= last) return;
        // The time is stamped before the distance and load checks, so ignored requests also start
        // a new wait. Requests turned away by the limit do not.
        LAST_BELL_REQUEST.put(player.method_5667(), now);
        // Distance is measured from the eyes to the centre of the bell block; 36 is six blocks
        // squared.
        if (player.method_33571().method_1025(class_243.method_24953(pos))
                        > MAX_BELL_DISTANCE_SQR
                || !level.method_8477(pos)) {
            return;
        }
        Optional<BellInfo> info = bellInfo(level, pos);
        // Both outcomes answer with a payload for pos. The empty one has its flag false, -1 for
        // threshold and market day, and empty strings.
        Platform.get().sendToPlayer(player, info
                .<TraderyPayloads.BellInfoPayload>map(i -> new TraderyPayloads.BellInfoPayload(
                        pos.method_10062(), true, i.name(), i.level(), i.prosperity(), i.nextThreshold(),
                        i.marketDayIn(), i.specialization(), i.patron()))
                .orElseGet(() -> new TraderyPayloads.BellInfoPayload(
                        pos.method_10062(), false, class_2561.method_43473(), 0, 0, -1, -1,
                        "", "")));
    }

    /** Whether {@code player} has funded long enough ago to fund again. */
    public static boolean allowFund(class_3222 player) {
        // Uses the game time of the player's current level. A refused call stores nothing, so
        // retrying does not lengthen the wait.
        long now = player.method_37908().method_8510();
        Long last = LAST_FUND.get(player.method_5667());
        if (last != null && now - last < FUND_TICKS) return false;
        LAST_FUND.put(player.method_5667(), now);
        return true;
    }

    /** Forgets a departed player. */
    public static void forget(class_3222 player) {
        LAST_FUND.remove(player.method_5667());
        LAST_BELL_REQUEST.remove(player.method_5667());
    }

    /** Forgets everyone. */
    public static void clear() {
        LAST_FUND.clear();
        LAST_BELL_REQUEST.clear();
    }

    /** Floors a value onto a non-negative int without wrapping. */
    private static int clampToInt(double value) {
        // Floors, then clamps: 7.9 gives 7, -3.2 gives 0, 1e12 gives 2147483647, and NaN gives 0.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, Math.floor(value)));
    }
}
