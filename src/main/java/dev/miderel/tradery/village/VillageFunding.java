package dev.miderel.tradery.village;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.api.TransactionResult;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.compat.guardvillagers.GuardVillagers;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.LedgerAccount;
import dev.miderel.tradery.market.MarketPools;
import dev.miderel.tradery.vending.TradePersistence;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2382;
import net.minecraft.class_2470;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3443;
import net.minecraft.class_3449;
import net.minecraft.class_3485;
import net.minecraft.class_3784;
import net.minecraft.class_4139;
import net.minecraft.class_5497;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_7045;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * The settlement's side of the bounty board: a project takes the money
 * out of a player's account and builds something in the village,
 * using the structure file for the village's type and finding
 * a free flat spot near the bell.
 *
 * A project that can't find room is declined before any money is
 * taken; if placing the building still fails after charging, the cost
 * is refunded.
 */
public final class VillageFunding {
    private VillageFunding() {
    }

    /** Ring search distance around the bell for a free flat spot, in blocks. */
    public static final int STALL_RADIUS = 24;
    /** Ring radius searched for an iron golem spot, in blocks. */
    static final int GOLEM_RANGE = 8;
    /** Height difference checked around the golem spot. */
    static final int GOLEM_HEIGHT_RANGE = 4;
    /** Largest height difference between a building's ground and the
     * ground at the bell, in blocks. */
    static final int STALL_HEIGHT_RANGE = 6;
    /** How many blocks down from the top the ground must stay solid. */
    static final int GROUND_DEPTH = 3;
    static final int STREET_HEIGHT = 2;

    /** An empty processor list: templates are placed as they are. */
    static final class_6880<class_5497> NO_PROCESSORS =
            class_6880.method_40223(new class_5497(List.of()));
    /** Prosperity points per unit of money spent on the board. */
    static final double POINTS_PER_UNIT = 0.5;

    /** Funds `projectId`, searching the default radius around the bell. */
    public static VillageBoard.Outcome fund(class_3222 player, VillageState village, class_2960 projectId) {
        return fund(player, village, projectId, STALL_RADIUS, null);
    }

    /** Charges `player` for `projectId` and builds it within `radius`
     * of the bell, inside `area` when one is given. */
    public static VillageBoard.Outcome fund(class_3222 player, VillageState village, class_2960 projectId,
                                            int radius, @Nullable class_3341 area) {
        MinecraftServer server = player.method_37908().method_8503();
        EconomyService economy = EconomyService.INSTANCE;
        Optional<VillageProjects.Project> opt = VillageProjects.get(projectId);
        if (opt.isEmpty() || !economy.isReady()) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.project_unknown",
                    "This project is no longer offered"));
        }
        VillageProjects.Project project = opt.get();
        class_2561 projectName = name(projectId);

        // Check level and specialization before touching any money.
        Villages.touch(server, village);
        if (village.projects.contains(projectId.toString())) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.project_done",
                    "%s is already built here", projectName));
        }
        if (Villages.level(village) < project.level()) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.project_level",
                    "%s needs the village to be a %s", projectName, Villages.levelName(project.level())));
        }
        if (project.specialization() != null
                && VillageCouncil.active(village).orElse(null) != project.specialization()) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.project_specialization",
                    "%s needs the village to specialize in %s", projectName,
                    project.specialization().displayName()));
        }
        long cost = VillagerPurchases.toMinor(project.cost());
        // Long.MAX_VALUE is treated as the cost being too large to convert, so the project is
        // refused before any balance check.
        if (cost == Long.MAX_VALUE) {
            return VillageBoard.Outcome.fail(Messages.failure(FailReason.LIMIT_EXCEEDED));
        }
        LedgerAccount account = economy.account(player.method_5667());
        // This balance check happens before the search for room, but the transfer further down can
        // still fail, so its result is checked as well.
        if (account.balance(economy.defaultCurrency()) < cost) {
            return VillageBoard.Outcome.fail(Messages.failure(FailReason.INSUFFICIENT_FUNDS));
        }
        class_3218 world = server.method_3847(village.dimension());
        if (world == null) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.no_village", "There's no village here"));
        }

        // Find room for the project first; without room nothing is
        // charged. An iron golem is prepared here but only spawned
        // after payment.
        class_1439 golem = null;
        BuildSpot spot = null;
        List<VillageLamps.Lamp> lamps = List.of();
        switch (project.action()) {
            case IRON_GOLEM -> {
                golem = prepareGolem(world, village.bell());
                if (golem == null) {
                    return VillageBoard.Outcome.fail(Messages.tr("tradery.board.no_room_golem",
                            "There's no room for an iron golem by the bell"));
                }
            }
            case MARKET_STALL -> {
                spot = findStallSpot(world, village, radius, area);
                if (spot == null) {
                    return VillageBoard.Outcome.fail(Messages.tr("tradery.board.no_room_stall",
                            "There's no flat free spot for a market stall near the bell. Nothing was charged"));
                }
            }
            case STREET_LAMPS -> {
                lamps = VillageLamps.plan(world, village, radius, area, true);
                if (lamps.isEmpty()) {
                    return VillageBoard.Outcome.fail(Messages.tr("tradery.board.no_room_lamps",
                            "There's no spot for lamp posts near the bell. Nothing was charged"));
                }
            }
            case PAVE_STREETS -> {
                if (VillageStreets.countStreets(world, village, Villages.config().boardRadius(), area) == 0) {
                    return VillageBoard.Outcome.fail(Messages.tr("tradery.board.no_streets",
                            "There are no streets to pave near the bell. Nothing was charged"));
                }
            }
            default -> {
            }
        }
        // A market stall already has its spot from findStallSpot, so only other projects with a
        // structure search here. Any golem prepared above is discarded on failure so nothing has
        // been spawned or charged yet.
        if (spot == null && !project.structure().isEmpty()) {
            spot = findSpot(world, village, MarketPools.template(pool(village), project.structure()),
                    NO_PROCESSORS, radius, area);
            if (spot == null) {
                if (golem != null) {
                    golem.method_31472();
                }
                return VillageBoard.Outcome.fail(Messages.tr("tradery.board.no_room_building",
                        "There's no flat free spot for %s near the bell. Nothing was charged", projectName));
            }
        }

        // Charge the player into the server account.
        if (cost > 0L) {
            Reason reason = Reason.of(Reasons.VILLAGE_PROJECT, projectId + " @ " + village.key());
            TransactionResult tx = economy.transfer(account, economy.serverAccount(), cost, 0L, reason);
            if (tx instanceof TransactionResult.Failure failed) {
                if (golem != null) {
                    golem.method_31472();
                }
                return VillageBoard.Outcome.fail(Messages.failure(failed));
            }
        }

        // Put it up.
        if (spot != null && !place(world, spot)) {
            Tradery.LOGGER.error("The building for {} ({}) could not be placed at {}; refunding",
                    village.key(), projectId, spot.origin());
            if (cost > 0L) {
                economy.transfer(economy.serverAccount(), account, cost, 0L,
                        Reason.of(Reasons.VILLAGE_PROJECT, "refund " + projectId));
            }
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.no_room_building",
                    "There's no flat free spot for %s near the bell. Nothing was charged", projectName));
        }
        // The project is recorded only after the building has been placed, so a failed placement
        // leaves it open to be funded again.
        village.projects.add(projectId.toString());
        VillageEconomy.get(server).method_80();
        if (golem != null) {
            if (spot != null) {
                // Post the golem next to the new building, searching
                // from the middle of its footprint.
                class_3341 box = spot.box();
                // The middle of the footprint, one block above its ground layer. For a box from x
                // 10 to 16 this gives x 13.
                class_2338 centre = new class_2338((box.method_35415() + box.method_35418()) / 2,
                        box.method_35416() + 1, (box.method_35417() + box.method_35420()) / 2);
                // The box itself is passed as the area to avoid, so the golem stands beside the
                // building and not on it. If no spot is found, the golem keeps the pose decided
                // near the bell.
                class_2338 posted = golemSpot(world, centre, box);
                if (posted != null) {
                    golem.method_5808(posted.method_10263() + 0.5, posted.method_10264(), posted.method_10260() + 0.5,
                            golem.method_36454(), 0);
                }
            }
            world.method_8649(golem);

            // Two guards come along with the golem, when Guard
            // Villagers can provide them.
            for (int i = 0; i < 2; i++) {
                // Each guard searches outward from wherever the golem ended up, avoiding the new
                // building's box when there is one.
                class_2338 guardSpot = golemSpot(world, golem.method_24515(),
                        spot == null ? null : spot.box());
                // Guards only appear when GuardVillagers returns one; otherwise this loop spawns
                // nothing.
                class_1297 guard = guardSpot == null ? null
                        : GuardVillagers.prepareGuard(world, guardSpot.method_10263() + 0.5, guardSpot.method_10264(),
                        guardSpot.method_10260() + 0.5);
                if (guard != null) {
                    world.method_8649(guard);
                }
            }
        }
        if (spot != null) {
            TradePersistence.traded(world, spot.origin());
            // Connect the new building to the village streets.
            VillageStreets.connect(world, village, spot.box());
        }
        if (project.action() == VillageProjects.Action.PAVE_STREETS) {
            // Pave the streets within the board radius of the bell.
            VillageStreets.pave(world, village, Villages.config().boardRadius(), area);
            TradePersistence.traded(world, village.bell());
        }
        // Only STREET_LAMPS fills the lamp list, so for every other project this call gets an
        // empty list.
        VillageLamps.place(world, village, lamps);
        // Prosperity comes from the amount actually charged, so a project with zero cost adds no
        // points.
        Villages.addProsperity(server, village, Villages.points(cost, POINTS_PER_UNIT));
        VillageCouncil.contribute(server, village, player, cost);
        // Spread gossip about the player among the villagers.
        VillageBoard.gossip(server, village, player.method_5667(), class_4139.field_18426, 25);

        return VillageBoard.Outcome.done(Messages.tr("tradery.board.funded",
                "You funded %s for %s. The village thanks you", projectName, Messages.coins(cost)));
    }

    /**
     * Donates `amount` coins straight to the village treasury and its
     * prosperity.
     */
    public static VillageBoard.Outcome donate(class_3222 player, VillageState village, long amount) {
        MinecraftServer server = player.method_37908().method_8503();
        EconomyService economy = EconomyService.INSTANCE;
        if (!economy.isReady()) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.no_village", "There's no village here"));
        }
        // Zero and negative amounts are refused before the village is touched or any balance is
        // read.
        if (amount <= 0L) {
            return VillageBoard.Outcome.fail(Messages.tr("tradery.board.donate_invalid",
                    "Enter an amount to donate"));
        }
        Villages.touch(server, village);
        LedgerAccount account = economy.account(player.method_5667());
        if (account.balance(economy.defaultCurrency()) < amount) {
            return VillageBoard.Outcome.fail(Messages.failure(FailReason.INSUFFICIENT_FUNDS));
        }
        Reason reason = Reason.of(Reasons.VILLAGE_DONATION, village.key());
        TransactionResult tx = economy.transfer(account, economy.serverAccount(), amount, 0L, reason);
        if (tx instanceof TransactionResult.Failure failed) {
            return VillageBoard.Outcome.fail(Messages.failure(failed));
        }
        // The treasury is credited only after the transfer succeeds, so a failed transfer leaves
        // the treasury unchanged.
        Villages.addToTreasury(server, village, amount);
        Villages.addProsperity(server, village, Villages.points(amount, POINTS_PER_UNIT));
        VillageCouncil.contribute(server, village, player, amount);
        // Spread gossip about the player among the villagers.
        VillageBoard.gossip(server, village, player.method_5667(), class_4139.field_18426, 25);
        return VillageBoard.Outcome.done(Messages.tr("tradery.board.donated",
                "You gave %s to the treasury of %s. The village thanks you",
                Messages.coins(amount), Villages.displayName(village)));
    }

    public static class_2561 name(class_2960 project) {
        return class_2561.method_48321("tradery.project." + project.method_12836() + "." + project.method_12832(),
                project.method_12832());
    }

    /**
     * A new iron golem with its pose decided, yet unspawned.
     * (`null` when there's no room at all.)
     */
    @Nullable
    static class_1439 prepareGolem(class_3218 world, class_2338 bell) {
        class_2338 spot = golemSpot(world, bell);
        if (spot == null) {
            return null;
        }
        // The entity may not be created, in which case this method reports no room, the same as
        // when no spot exists.
        class_1439 golem = class_1299.field_6147.method_5883(world);
        if (golem == null) {
            return null;
        }
        golem.method_5808(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5,
                world.method_8409().method_43057() * 360.0F, 0);
        // The golem is marked as not created by a player before it is spawned.
        golem.method_6499(false);
        return golem;
    }

    /**
     * A spot near `bell` where an iron golem fits, or null when there
     * is none.
     */
    @Nullable
    static class_2338 golemSpot(class_3218 world, class_2338 bell) {
        return golemSpot(world, bell, null);
    }

    /**
     * A spot near `bell` where an iron golem fits, skipping columns
     * inside `avoid`: nearest columns first, heights alternating below
     * and above the centre. Null when there is none.
     */
    @Nullable
    static class_2338 golemSpot(class_3218 world, class_2338 bell, @Nullable class_3341 avoid) {
        for (class_2338 ring : ringOffsets(GOLEM_RANGE)) {
            // Columns whose x and z fall inside the avoided box, edges included, are skipped at
            // every height.
            if (avoid != null && bell.method_10263() + ring.method_10263() >= avoid.method_35415()
                    && bell.method_10263() + ring.method_10263() <= avoid.method_35418()
                    && bell.method_10260() + ring.method_10260() >= avoid.method_35417()
                    && bell.method_10260() + ring.method_10260() <= avoid.method_35420()) {
                continue;
            }
            for (int d = 0; d <= GOLEM_HEIGHT_RANGE * 2; d++) {
                // d runs 0,1,2,...,8 and gives dy 0,+1,-1,+2,-2,...,+4,-4: the bell's own height
                // is tried first, then one above, then one below, widening by one each pair. With
                // GOLEM_HEIGHT_RANGE 4 this covers nine heights from four below to four above the
                // bell.
                int dy = ((d + 1) / 2) * (d % 2 == 0 ? -1 : 1);
                class_2338 pos = bell.method_10069(ring.method_10263(), dy, ring.method_10260());
                // A position that is not loaded is skipped instead of being loaded for the check.
                if (!world.method_8477(pos)) {
                    continue;
                }
                class_2680 ground = world.method_8320(pos.method_10074());
                // The golem needs a block below with a solid top face, and neither that block nor
                // its own space may hold fluid.
                if (!ground.method_26206(world, pos.method_10074(), class_2350.field_11036)
                        || !ground.method_26227().method_15769()
                        || !world.method_8320(pos).method_26227().method_15769()) {
                    continue;
                }
                // The final test is that the golem's full collision box, centred on the block,
                // collides with nothing.
                if (world.method_18026(class_1299.field_6147.method_17683(pos.method_10263() + 0.5, pos.method_10264(),
                        pos.method_10260() + 0.5))) {
                    return pos;
                }
            }
        }
        return null;
    }

    /** Ring offsets around the origin, nearest first, keyed by radius. */
    private static final Map<Integer, List<class_2338>> RINGS = new HashMap<>();

    /** Ring offsets around the origin, nearest first, cached per
     * radius. */
    static List<class_2338> ringOffsets(int radius) {
        // The cache is a plain HashMap with no locking, so this must only be called from one
        // thread at a time, such as the server thread.
        return RINGS.computeIfAbsent(radius, VillageFunding::buildRing);
    }

    private static List<class_2338> buildRing(int radius) {
        List<class_2338> ring = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                ring.add(new class_2338(dx, 0, dz));
            }
        }
        // Sorted by squared distance from the origin, so a radius of 24 yields 49 x 49 = 2401
        // offsets with the centre first; ties break on x then z, which keeps the search order the
        // same on every run.
        ring.sort(Comparator.comparingInt((class_2338 p) -> p.method_10263() * p.method_10263()
                        + p.method_10260() * p.method_10260())
                .thenComparingInt(class_2382::method_10263).thenComparingInt(class_2382::method_10260));
        // The list is returned unmodifiable because it is cached and handed to every caller of
        // ringOffsets.
        return List.copyOf(ring);
    }

    /** Where and how a pool element is placed: its origin, rotation and
     * box in the world. */
    public record BuildSpot(class_3784 element, class_2338 origin, class_2470 rotation, class_3341 box) {
    }

    /** The structure pool for the village's type, `"plains"` when the
     * type has no pool of its own. */
    static String pool(VillageState village) {
        String type = village.census().type();
        // Only the path after the first colon is kept, so a namespaced type and a bare type map to
        // the same pool name.
        String pool = type.contains(":") ? type.substring(type.indexOf(':') + 1) : type;
        // The "snow" type is renamed to "snowy" before it is looked up among the village types.
        if (pool.equals("snow")) {
            pool = "snowy";
        }
        return MarketPools.VILLAGE_TYPES.contains(pool) ? pool : "plains";
    }

    /** Id of the market stall template for the village's type. */
    static class_2960 stallTemplate(VillageState village) {
        return MarketPools.template(pool(village), "market_stall");
    }

    /**
     * Picks where a market stall stands within `radius` of the bell,
     * or null when there is no room or the processor list is missing.
     */
    @Nullable
    public static BuildSpot findStallSpot(class_3218 world, VillageState village, int radius,
                                          @Nullable class_3341 area) {
        Optional<class_6880.class_6883<class_5497>> processors = world.method_30349()
                .method_30530(class_7924.field_41247)
                .method_40264(MarketPools.PROCESSORS);
        if (processors.isEmpty()) {
            Tradery.LOGGER.warn("No processor list {}", MarketPools.PROCESSORS.method_29177());
            return null;
        }
        return findSpot(world, village, stallTemplate(village), processors.get(), radius, area);
    }

    /**
     * Picks where a template stands within `radius` of the bell:
     * nearest positions first, spots beside a street before any other,
     * the rotation facing the bell first. The footprint must be flat,
     * solid ground close to the bell's height, inside `area` when one
     * is given, free of blocks and living entities above the ground and
     * outside existing village buildings. Null when nothing fits.
     */
    @Nullable
    public static BuildSpot findSpot(class_3218 world, VillageState village, class_2960 templateId,
                                     class_6880<class_5497> processors, int radius,
                                     @Nullable class_3341 area) {
        class_3485 templates = world.method_8503().method_27727();
        if (templates.method_15094(templateId).isEmpty()) {
            Tradery.LOGGER.warn("No structure template {}", templateId);
            return null;
        }
        class_3784 element = MarketPools.element(templateId, processors);
        // The box of each rotation at the origin, moved to every
        // candidate below.
        Map<class_2470, class_3341> originBoxes = new EnumMap<>(class_2470.class);
        for (class_2470 rotation : class_2470.values()) {
            // Each rotation's box is worked out once at the world origin and then moved to every
            // candidate, so the template is not measured again for each position.
            originBoxes.put(rotation, element.method_16628(templates, class_2338.field_10980, rotation));
        }
        class_2338 bell = village.bell();
        // Prefer a spot beside a street; fall back to any flat spot
        // only when none is found there.
        for (boolean streetside : new boolean[] { true, false }) {
            for (class_2338 ring : ringOffsets(radius)) {
                int x = bell.method_10263() + ring.method_10263();
                int z = bell.method_10260() + ring.method_10260();
                for (class_2470 rotation : rotationsFacing(ring)) {
                    class_3341 originBox = originBoxes.get(rotation);
                    // Structure-local coordinates start at (0,0,0).
                    class_3341 footprint = originBox.method_19311(x, 0, z);
                    if (area != null && (footprint.method_35415() < area.method_35415()
                            || footprint.method_35418() > area.method_35418()
                            || footprint.method_35417() < area.method_35417()
                            || footprint.method_35420() > area.method_35420())) {
                        continue;
                    }
                    // The footprint must be flat, loaded ground near
                    // the bell's height before the box is lifted onto it.
                    int ground = flatGround(world, footprint);
                    if (ground == Integer.MIN_VALUE
                            || Math.abs(ground - (bell.method_10264() - 1)) > STALL_HEIGHT_RANGE) {
                        continue;
                    }
                    class_3341 box = originBox.method_19311(x, ground, z);
                    if (streetside && !besideStreet(world, box, ground)) {
                        continue;
                    }
                    // This checks only the box's lowest corner against the area; the x and z edges
                    // were already tested above, before the box was raised.
                    if (area != null && !area.method_47593(box.method_35415(), box.method_35416(), box.method_35417())) {
                        continue;
                    }
                    if (free(world, box) && !inVillageBuilding(world, box)) {
                        return new BuildSpot(element, new class_2338(x, ground, z), rotation, box);
                    }
                }
            }
        }
        return null;
    }

    /** Whether a street block lies at ground level on any side just
     * outside the box. */
    private static boolean besideStreet(class_3218 world, class_3341 box, int ground) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int x = box.method_35415() - 1; x <= box.method_35418() + 1; x++) {
            // The north and south rows run one block past each corner, so street blocks touching
            // only a corner also count.
            if (world.method_8320(pos.method_10103(x, ground, box.method_35417() - 1)).method_27852(class_2246.field_10194)
                    || world.method_8320(pos.method_10103(x, ground, box.method_35420() + 1))
                    .method_27852(class_2246.field_10194)) {
                return true;
            }
        }
        // The east and west columns cover only the box's own z range, because the corners were
        // already covered by the x loop above.
        for (int z = box.method_35417(); z <= box.method_35420(); z++) {
            if (world.method_8320(pos.method_10103(box.method_35415() - 1, ground, z)).method_27852(class_2246.field_10194)
                    || world.method_8320(pos.method_10103(box.method_35418() + 1, ground, z))
                    .method_27852(class_2246.field_10194)) {
                return true;
            }
        }
        return false;
    }

    /** Whether any column of the footprint, one block above the ground,
     * lies inside a village building. */
    private static boolean inVillageBuilding(class_3218 world, class_3341 box) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                if (inVillageBuilding(world, pos.method_10103(x, box.method_35416() + 1, z))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether `pos` lies inside a piece of a village structure that is
     * more than two blocks tall.
     */
    static boolean inVillageBuilding(class_3218 world, class_2338 pos) {
        class_3449 start = world.method_27056().method_41413(pos, class_7045.field_37045);
        if (!start.method_16657()) {
            return false;
        }
        for (class_3443 piece : start.method_14963()) {
            // Pieces two blocks tall or less, such as street pieces, do not count as buildings, so
            // a new building may sit on top of one.
            if (piece.method_14935().method_14662(pos) && piece.method_14935().method_14660() > 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * The common ground Y of the footprint, or `Integer.MIN_VALUE` when
     * the spot is unusable: not loaded, uneven, or any column's top
     * isn't a solid, dry block over solid ground.
     */
    private static int flatGround(class_3218 world, class_3341 box) {
        // If any chunk under the footprint is not loaded, the spot is refused without loading it.
        if (!world.method_33597(box.method_35415(), box.method_35417(), box.method_35418(), box.method_35420())) {
            return Integer.MIN_VALUE;
        }
        int ground = Integer.MIN_VALUE;
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int x = box.method_35415(); x <= box.method_35418(); x++) {
            for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                // The heightmap returns the first free height, so one is taken off to get the top
                // block of the column.
                int top = world.method_8624(class_2902.class_2903.field_13203, x, z) - 1;
                // Every column must share the first column's top height. A single block of
                // difference rules out the spot.
                if (ground != Integer.MIN_VALUE && top != ground) {
                    return Integer.MIN_VALUE;
                }
                ground = top;
                pos.method_10103(x, top, z);
                class_2680 floor = world.method_8320(pos);
                if (!floor.method_26206(world, pos, class_2350.field_11036)
                        || !floor.method_26227().method_15769() || !solidGround(world, pos)) {
                    return Integer.MIN_VALUE;
                }
            }
        }
        return ground;
    }

    /** Whether the {@link #GROUND_DEPTH} blocks from `top` down are all
     * non-air, dry and not replaceable. */
    static boolean solidGround(class_3218 world, class_2338 top) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        for (int dy = 0; dy < GROUND_DEPTH; dy++) {
            class_2680 state = world.method_8320(pos.method_10103(top.method_10263(), top.method_10264() - dy,
                    top.method_10260()));
            // Air, any fluid, or a replaceable block such as grass within the three blocks down
            // all reject the column.
            if (state.method_26215() || !state.method_26227().method_15769() || state.method_45474()) {
                return false;
            }
        }
        return true;
    }

    /** The four rotations, the one turning the template's north side
     * towards the bell first. */
    private static List<class_2470> rotationsFacing(class_2338 offsetFromBell) {
        // The direction pointing from the candidate back towards the bell. The rotation that turns
        // the template's north side to this direction is sorted first.
        class_2350 require = class_2350.method_10147(-offsetFromBell.method_10263(), 0.0F,
                -offsetFromBell.method_10260());
        List<class_2470> rotations = new ArrayList<>(List.of(class_2470.values()));
        // The sort is stable, so the other three rotations keep their natural order after the
        // preferred one.
        rotations.sort(Comparator.comparingInt(r -> r.method_10503(class_2350.field_11043) == require ? 0 : 1));
        return rotations;
    }

    /** Every space of the box above the ground layer is air or a dry,
     * replaceable block, with no living entity in it. */
    private static boolean free(class_3218 world, class_3341 box) {
        class_2338.class_2339 pos = new class_2338.class_2339();
        // The layers above the ground.
        for (int y = box.method_35416() + 1; y <= box.method_35419(); y++) {
            for (int x = box.method_35415(); x <= box.method_35418(); x++) {
                for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                    class_2680 state = world.method_8320(pos.method_10103(x, y, z));
                    // Only air, or a replaceable block holding no fluid, counts as free. Any solid
                    // block or any water in the space rejects the spot.
                    if (!state.method_26215() && !(state.method_45474() && state.method_26227().method_15769())) {
                        return false;
                    }
                }
            }
        }
        // The entity box adds one on the maximum sides because block coordinates are inclusive but
        // box bounds are exclusive. The ground layer itself is left out.
        class_238 space = new class_238(box.method_35415(), box.method_35416() + 1, box.method_35417(),
                box.method_35418() + 1, box.method_35419() + 1, box.method_35420() + 1);
        return world.method_18467(class_1309.class, space).isEmpty();
    }

    /**
     * Clears every block of the box above the ground layer, then places
     * the element. False when placing the element fails.
     */
    public static boolean place(class_3218 world, BuildSpot spot) {
        class_3341 box = spot.box();
        class_2338.class_2339 pos = new class_2338.class_2339();
        // Everything above the ground layer that is not already air is cleared first, so leftover
        // plants or loose blocks do not stay inside the new building.
        for (int y = box.method_35416() + 1; y <= box.method_35419(); y++) {
            for (int x = box.method_35415(); x <= box.method_35418(); x++) {
                for (int z = box.method_35417(); z <= box.method_35420(); z++) {
                    if (!world.method_8320(pos.method_10103(x, y, z)).method_26215()) {
                        world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
                    }
                }
            }
        }
        // Placement uses a fresh random source on every call, so templates with random parts may
        // come out differently each time they are placed.
        return spot.element().method_16626(world.method_8503().method_27727(), world, world.method_27056(),
                world.method_14178().method_12129(), spot.origin(), spot.origin(), spot.rotation(), box,
                class_5819.method_43047(), false);
    }
}
