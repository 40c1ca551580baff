package dev.miderel.tradery.menu;

import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.network.PortCodecs;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.network.codec.ByteBufCodecs;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.network.codec.TraderyStreamCodecs;
import dev.miderel.tradery.platform.Platform;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.registry.TraderyMenus;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.village.VillageBoard;
import dev.miderel.tradery.village.VillageCouncil;
import dev.miderel.tradery.village.VillageFunding;
import dev.miderel.tradery.village.VillageOrders;
import dev.miderel.tradery.village.VillageSpecialization;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.Villages;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3914;

import org.jetbrains.annotations.Nullable;

/**
 * Server half of the Village Board screen. It is a fully synced model
 * rather than an item container: the client is sent {@link Data} and
 * talks back with button clicks, which the server acts on and answers
 * with a fresh snapshot.
 */
public class VillageBoardMenu extends class_1703 {

    /** Capacity of the synced lists. */
    public static final int MAX_ORDERS = 64;
    public static final int MAX_PROJECTS = 64;
    public static final int MAX_PROFESSIONS = 32;
    public static final int MAX_SHIFTS = 64;
    public static final int MAX_NEWS = 16;
    /** Length of the synced day-by-day history. */
    public static final int MAX_HISTORY = 7;
    /** Upper bound on synced id strings. */
    private static final int MAX_ID = 256;
    /** Upper bound on a synced player name. */
    private static final int MAX_NAME = 64;
    /** Number of top contributors synced. */
    private static final int MAX_TOP = 5;

    /** Button layout: {@code action * STRIDE + index}. */
    public static final int DELIVER = 0;
    public static final int FUND = 1;
    public static final int RENT = 2;
    public static final int SPECIALIZE = 3;
    /**
     * Every index must stay below STRIDE. Index 1000 of DELIVER would encode as 1000, which
     * decodes as FUND index 0.
     */
    private static final int STRIDE = 1000;

    /**
     * One profession and how many villagers practise it.
     *
     * @param id    the villager profession id
     * @param count practising villagers
     */
    public record Profession(String id, int count) {
        static final StreamCodec<class_2540, Profession> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(MAX_ID), Profession::id,
                        ByteBufCodecs.VAR_INT, Profession::count,
                        Profession::new);
    }

    /**
     * The village's current savings target. {@link #NONE} means none
     * is set.
     *
     * @param name what is being saved for; empty for none
     * @param have amount saved so far
     * @param need the target amount
     */
    public record Saving(class_2561 name, long have, long need) {

        /** No savings target. */
        public static final Saving NONE = new Saving(
                class_2561.method_43473(), 0L, 0L);

        static final StreamCodec<class_2540, Saving>
                STREAM_CODEC = StreamCodec.composite(
                        TraderyStreamCodecs.COMPONENT, Saving::name,
                        ByteBufCodecs.VAR_LONG, Saving::have,
                        ByteBufCodecs.VAR_LONG, Saving::need,
                        Saving::new);

        /** Whether a savings target is set. */
        public boolean pending() {
            // "Set" is judged only by the name text. A target with an empty name counts as none,
            // whatever its amounts are.
            return !name.getString().isEmpty();
        }
    }

    /**
     * Summary data for the village: name, level, prosperity, population
     * and finances.
     */
    public record Info(class_2561 name, int level, double prosperity,
                       double nextThreshold, int population, int employed,
                       List<Profession> professions, long treasury,
                       long dailyIncome, int reputation,
                       List<VillageState.DayFlow> history, Saving saving) {
        /**
         * The field order here is the wire order. Reordering fields or changing a codec breaks
         * decoding unless both sides change together.
         */
        static final StreamCodec<class_2540, Info> STREAM_CODEC =
                PortCodecs.composite(
                        TraderyStreamCodecs.COMPONENT, Info::name,
                        ByteBufCodecs.VAR_INT, Info::level,
                        ByteBufCodecs.DOUBLE, Info::prosperity,
                        ByteBufCodecs.DOUBLE, Info::nextThreshold,
                        ByteBufCodecs.VAR_INT, Info::population,
                        ByteBufCodecs.VAR_INT, Info::employed,
                        Profession.STREAM_CODEC
                                .apply(ByteBufCodecs.list(MAX_PROFESSIONS)),
                        Info::professions,
                        ByteBufCodecs.VAR_LONG, Info::treasury,
                        ByteBufCodecs.VAR_LONG, Info::dailyIncome,
                        ByteBufCodecs.VAR_INT, Info::reputation,
                        VillageState.DayFlow.STREAM_CODEC
                                .apply(ByteBufCodecs.list(MAX_HISTORY)),
                        Info::history,
                        Saving.STREAM_CODEC, Info::saving,
                        Info::new);
    }

    /**
     * One public order on the board.
     *
     * @param id             order id, the key for deliveries
     * @param item           the demanded item, as a display stack
     * @param count          the demand in full
     * @param delivered      how much has been handed in
     * @param rewardPerItem  emeralds per item
     * @param expiresDay     the day the order expires
     * @param restoration    whether this is a restoration order
     */
    public record OrderView(int id, class_1799 item, int count, int delivered,
                            long rewardPerItem, long expiresDay,
                            boolean restoration) {
        static final StreamCodec<class_2540, OrderView> STREAM_CODEC =
                PortCodecs.composite(
                        ByteBufCodecs.VAR_INT, OrderView::id,
                        TraderyStreamCodecs.ITEM_STACK, OrderView::item,
                        ByteBufCodecs.VAR_INT, OrderView::count,
                        ByteBufCodecs.VAR_INT, OrderView::delivered,
                        ByteBufCodecs.VAR_LONG, OrderView::rewardPerItem,
                        ByteBufCodecs.VAR_LONG, OrderView::expiresDay,
                        ByteBufCodecs.BOOL, OrderView::restoration,
                        OrderView::new);

        /** Units still owed. */
        public int remaining() {
            // This is clamped at zero so an over-delivered order shows nothing owed instead of a
            // negative count.
            return Math.max(0, count - delivered);
        }
    }

    /**
     * A project's funding state.
     *
     * @param id             the project id (the key for {@link #FUND})
     * @param icon           the project's display stack
     * @param cost           the cost in emeralds
     * @param level          the project's level
     * @param funded         whether the project is funded
     * @param specialization id of the required specialization, if any
     */
    public record ProjectView(class_2960 id, class_1799 icon, long cost,
                              int level, boolean funded, String specialization) {
        static final StreamCodec<class_2540, ProjectView> STREAM_CODEC =
                StreamCodec.composite(
                        TraderyStreamCodecs.RESOURCE_LOCATION, ProjectView::id,
                        TraderyStreamCodecs.ITEM_STACK, ProjectView::icon,
                        ByteBufCodecs.VAR_LONG, ProjectView::cost,
                        ByteBufCodecs.VAR_INT, ProjectView::level,
                        ByteBufCodecs.BOOL, ProjectView::funded,
                        ByteBufCodecs.stringUtf8(MAX_ID),
                        ProjectView::specialization,
                        ProjectView::new);

        /** The specialization this project requires, if any. */
        public Optional<VillageSpecialization> needs() {
            // If the id is empty or unknown, this gives whatever byId returns for it. Nothing is
            // resolved at decode time.
            return VillageSpecialization.byId(specialization);
        }
    }

    /**
     * One item whose price is shifted.
     *
     * @param icon   the item, as a display stack
     * @param factor the price factor
     */
    public record ShiftView(class_1799 icon, double factor) {
        static final StreamCodec<class_2540, ShiftView> STREAM_CODEC =
                StreamCodec.composite(
                        TraderyStreamCodecs.ITEM_STACK, ShiftView::icon,
                        ByteBufCodecs.DOUBLE, ShiftView::factor,
                        ShiftView::new);
    }

    /**
     * Market details shown on the board.
     *
     * @param shifts       the current price shifts
     * @param nextMarketDay the day of the next market
     * @param marketDay    whether today is a market day
     * @param rentPerDay   the rent per day in emeralds
     * @param rentDays     the number of rented days
     * @param licenceUntil the day the licence lapses
     * @param caravans     lines about recent caravans
     */
    public record Market(List<ShiftView> shifts, long nextMarketDay,
                         boolean marketDay, long rentPerDay, int rentDays,
                         long licenceUntil, List<class_2561> caravans) {
        static final StreamCodec<class_2540, Market> STREAM_CODEC =
                PortCodecs.composite(
                        ShiftView.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SHIFTS)),
                        Market::shifts,
                        ByteBufCodecs.VAR_LONG, Market::nextMarketDay,
                        ByteBufCodecs.BOOL, Market::marketDay,
                        ByteBufCodecs.VAR_LONG, Market::rentPerDay,
                        ByteBufCodecs.VAR_INT, Market::rentDays,
                        ByteBufCodecs.VAR_LONG, Market::licenceUntil,
                        TraderyStreamCodecs.COMPONENT
                                .apply(ByteBufCodecs.list(MAX_NEWS)),
                        Market::caravans,
                        Market::new);
    }

    /** One contributor to the village and the amount given. */
    public record Contributor(String name, long amount) {
        static final StreamCodec<class_2540, Contributor> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(MAX_NAME), Contributor::name,
                        ByteBufCodecs.VAR_LONG, Contributor::amount,
                        Contributor::new);
    }

    /** Council details shown on the board: patron, contributors and specialization. */
    public record Council(String patron, boolean viewerIsPatron,
                          long viewerContribution, long patronContribution,
                          long minContribution, List<Contributor> top,
                          String specialization, boolean specializationActive,
                          int specializationMinLevel, long changeInDays,
                          int bonusPercent, String taxSharePercent) {
        static final StreamCodec<class_2540, Council> STREAM_CODEC =
                PortCodecs.composite(
                        ByteBufCodecs.stringUtf8(MAX_NAME), Council::patron,
                        ByteBufCodecs.BOOL, Council::viewerIsPatron,
                        ByteBufCodecs.VAR_LONG, Council::viewerContribution,
                        ByteBufCodecs.VAR_LONG, Council::patronContribution,
                        ByteBufCodecs.VAR_LONG, Council::minContribution,
                        Contributor.STREAM_CODEC
                                .apply(ByteBufCodecs.list(MAX_TOP)),
                        Council::top,
                        ByteBufCodecs.stringUtf8(MAX_ID), Council::specialization,
                        ByteBufCodecs.BOOL, Council::specializationActive,
                        ByteBufCodecs.VAR_INT, Council::specializationMinLevel,
                        ByteBufCodecs.VAR_LONG, Council::changeInDays,
                        ByteBufCodecs.VAR_INT, Council::bonusPercent,
                        ByteBufCodecs.stringUtf8(MAX_ID), Council::taxSharePercent,
                        Council::new);

        /** The chosen specialization, if any. */
        public Optional<VillageSpecialization> picked() {
            return VillageSpecialization.byId(specialization);
        }
    }

    /** Immutable snapshot of the board for the client screen. */
    public record Data(class_2338 board, long today, Info info,
                       List<OrderView> orders, List<ProjectView> projects,
                       Market market, Council council) {
        /**
         * The whole board is resent on every action. The list bounds cap how many orders and
         * projects one snapshot can carry.
         */
        public static final StreamCodec<class_2540, Data> STREAM_CODEC =
                PortCodecs.composite(
                        TraderyStreamCodecs.BLOCK_POS, Data::board,
                        ByteBufCodecs.VAR_LONG, Data::today,
                        Info.STREAM_CODEC, Data::info,
                        OrderView.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_ORDERS)),
                        Data::orders,
                        ProjectView.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_PROJECTS)),
                        Data::projects,
                        Market.STREAM_CODEC, Data::market,
                        Council.STREAM_CODEC, Data::council,
                        Data::new);
    }

    /**
     * This is null on the client, where every server action is a no-op and method_7597 always
     * passes.
     */
    private final @Nullable class_3218 level;
    /**
     * This is the key for looking up the live village through Villages.byKey. It is empty on the
     * client, where it is never used.
     */
    private final String villageKey;
    private final class_1657 viewer;

    /**
     * This is the last snapshot sent or received. Server-side button indices refer to its lists.
     */
    private Data data;

    /** Client constructor: the screen supplies its synced snapshot. */
    public VillageBoardMenu(int containerId, class_1661 inventory,
                            Data data) {
        // With a null level, the menu is a passive model. Actions return early and method_7597
        // always passes.
        this(containerId, inventory, data, null, "");
    }

    /** Full constructor: the server knows the live village state. */
    public VillageBoardMenu(int containerId, class_1661 inventory,
                            Data data, @Nullable class_3218 level,
                            String villageKey) {
        super(TraderyMenus.VILLAGE_BOARD.get(), containerId);
        this.level = level;
        this.villageKey = villageKey;
        this.viewer = inventory.field_7546;
        this.data = data;
    }

    public Data data() {
        return data;
    }

    /** Stores a fresh snapshot from the server. */
    public void update(Data data) {
        this.data = data;
    }

    /**
     * Callers must pass 0 <= index < STRIDE, or the id decodes to a different action or index. The
     * result can overflow int once action exceeds about two million.
     */
    public static int buttonId(int action, int index) {
        return action * STRIDE + index;
    }

    @Override
    public boolean method_7604(class_1657 player, int id) {
        if (!(player instanceof class_3222 sp)
                || this.level == null || id < 0 || !method_7597(player)) {
            return false;
        }
        // Ids decode as action = id / STRIDE and index = id % STRIDE. For example, buttonId(FUND,
        // 5) = 1005 decodes to action 1 and index 5. The id < 0 check above matters because a
        // negative id would give a negative index here.
        int action = id / STRIDE;
        int index = id % STRIDE;
        // Indices are checked against this menu's current snapshot, the same list the client was
        // sent. An index means "row N of the last synced Data", not a stable id. The row's real id
        // is looked up below.
        boolean known = switch (action) {
            case DELIVER -> index < data.orders().size();
            case FUND -> index < data.projects().size();
            // Rent takes no index, so only id RENT * STRIDE is accepted.
            case RENT -> index == 0;
            // The index selects by position in VillageSpecialization.values(), so reordering that
            // enum changes what a given button means.
            case SPECIALIZE ->
                    index < VillageSpecialization.values().length;
            // Returning false here leaves the click unhandled, with no reply sent.
            default -> false; // unknown action
        };
        if (!known) {
            return false;
        }
        // A rate-limited click still returns true, so it counts as handled. Nothing is changed,
        // and the player is only told to slow down.
        if (!VendingTrades.allow(sp)) {
            reply(sp, false, Messages.tr(
                    "tradery.vending.too_fast",
                    "Slow down"));
            return true;
        }
        // Funding has its own rate limit on top of the general one.
        if (action == FUND
                && !VillageBoard.allowFund(sp)) {
            reply(sp, false, Messages.tr(
                    "tradery.vending.too_fast",
                    "Slow down"));
            return true;
        }
        VillageState village = Villages
                .byKey(this.level.method_8503(), this.villageKey);
        VillageBoard.Outcome outcome;
        // Without a village, the snapshot is neither rebuilt nor resent, so the client keeps its
        // old data and only gets the failure message.
        if (village == null) {
            outcome = VillageBoard.Outcome.fail(Messages.tr(
                    "tradery.board.no_village",
                    "There's no village here"));
        } else {
            outcome = switch (action) {
                case DELIVER -> VillageOrders
                        .deliver(sp, village, data.orders().get(index).id());
                case FUND -> VillageFunding
                        .fund(sp, village, data.projects().get(index).id());
                case SPECIALIZE -> VillageCouncil
                        .specialize(sp, village,
                                VillageSpecialization.values()[index]);
                // Only RENT can reach this branch, because the known check above rejects every
                // other action.
                default -> VillageBoard.rent(sp, village);
            };
            // The snapshot is replaced before the reply. Later clicks are then validated against
            // the same lists the client receives next, and the client gets the new data before the
            // result message.
            data = VillageBoard.snapshot(sp, village, data.board());
            Platform.get()
                    .sendToPlayer(sp, new TraderyPayloads.VillageBoardSyncPayload(this.field_7763, data));
        }
        reply(sp, outcome.success(), outcome.message());
        return true;
    }

    /** Applies a donation of the given amount. */
    public void donate(class_3222 player, long amount) {
        // Donations skip the funding-specific limit and are only subject to the general one.
        if (this.level == null || !method_7597(player)) {
            return;
        }
        if (!VendingTrades.allow(player)) {
            reply(player, false, Messages.tr(
                    "tradery.vending.too_fast",
                    "Slow down"));
            return;
        }
        VillageState village = Villages
                .byKey(this.level.method_8503(), this.villageKey);
        VillageBoard.Outcome outcome;
        if (village == null) {
            outcome = VillageBoard.Outcome.fail(Messages.tr(
                    "tradery.board.no_village",
                    "There's no village here"));
        } else {
            outcome = VillageFunding.donate(player, village, amount);
            data = VillageBoard.snapshot(player, village, data.board());
            Platform.get()
                    .sendToPlayer(player, new TraderyPayloads.VillageBoardSyncPayload(this.field_7763, data));
        }
        reply(player, outcome.success(), outcome.message());
    }

    /** Applies a rename of the village. */
    public void rename(class_3222 player, String name) {
        if (this.level == null || !method_7597(player)) {
            return;
        }
        if (!VendingTrades.allow(player)) {
            reply(player, false, Messages.tr(
                    "tradery.vending.too_fast",
                    "Slow down"));
            return;
        }
        VillageState village = Villages
                .byKey(this.level.method_8503(), this.villageKey);
        VillageBoard.Outcome outcome;
        if (village == null) {
            outcome = VillageBoard.Outcome.fail(Messages.tr(
                    "tradery.board.no_village",
                    "There's no village here"));
        } else {
            outcome = VillageCouncil.rename(player, village, name);
            data = VillageBoard.snapshot(player, village, data.board());
            Platform.get()
                    .sendToPlayer(player, new TraderyPayloads.VillageBoardSyncPayload(this.field_7763, data));
        }
        reply(player, outcome.success(), outcome.message());
    }

    /** Reports a board transaction's outcome back to its player. */
    private void reply(class_3222 player, boolean success,
                       class_2561 message) {
        Platform.get().sendToPlayer(player, new TraderyPayloads.VendingResultPayload(this.field_7763, success, message));
    }

    @Override
    public void method_7623() {
        // This is a server-only extra sync. It is guarded by level because the viewer's inventory
        // menu is only synced from the server.
        super.method_7623();
        // Also sync the viewer's own inventory menu on the server.
        if (this.level != null) {
            this.viewer.field_7498.method_7623();
        }
    }

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // The board has no slots, so shift-clicking never moves anything.
        return class_1799.field_8037;
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // On the server, the menu stays valid only while the board block at data.board() is still
        // the village board and the player is close enough to it.
        return this.level == null || method_17695(
                class_3914.method_17392(this.level, data.board()),
                player, TraderyBlocks.VILLAGE_BOARD.get());
    }
}
