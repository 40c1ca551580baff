package dev.miderel.tradery.gametest;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.config.TraderyConfig;
import dev.miderel.tradery.config.VillagesConfig;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.economy.LedgerAccount;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.util.Money;
import dev.miderel.tradery.vending.VendingTrades;
import dev.miderel.tradery.village.VillageBoard;
import dev.miderel.tradery.village.VillageCommerce;
import dev.miderel.tradery.village.VillageCouncil;
import dev.miderel.tradery.village.VillageFunding;
import dev.miderel.tradery.village.VillageProjects;
import dev.miderel.tradery.village.VillageSpecialization;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillagerCustomers;
import dev.miderel.tradery.village.Villages;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3341;
import net.minecraft.class_3852;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_4516;
import net.minecraft.server.MinecraftServer;

/**
 * A village's council: the patron and the minimum contribution, the patron
 * renaming, the patron's share of the windows' tax, and the specialization
 * with its bonuses.
 */
public final class VillageCouncilGameTests {

    private VillageCouncilGameTests() {
    }

    /** The village's bell position in the test area. */
    private static final class_2338 BELL = new class_2338(0, 1, 0);

    /** The runner's entry points. */
    public static final List<TraderyGameTests.Entry> ALL = List.of(
        new TraderyGameTests.Entry("council_patron_elected", VillageCouncilGameTests::patronElected),
        new TraderyGameTests.Entry("council_rename", VillageCouncilGameTests::rename),
        new TraderyGameTests.Entry("council_tax_share", VillageCouncilGameTests::taxShare),
        new TraderyGameTests.Entry("council_specialization", VillageCouncilGameTests::specialization),
        new TraderyGameTests.Entry("council_specialization_project", VillageCouncilGameTests::specializationProject)
    );

    /** The exchange office project. */
    private static final class_2960 EXCHANGE_OFFICE = new class_2960("tradery", "exchange_office");

    private static MinecraftServer server(class_4516 helper) {
        return helper.method_35943().method_8503();
    }

    private static VillageState village(class_4516 helper) {
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                helper.method_35984(new class_2338(x, 0, z), class_2246.field_10340);
            }
        }
        VillageState village = Villages.at(server(helper), helper.method_35943().method_27983(), helper.method_36052(BELL));
        Villages.set(server(helper), village, 0.0, 0L);
        return village;
    }

    private static class_3222 player(class_4516 helper, long balance) {
        class_3222 player = MockPlayers.create(helper);
        class_243 pos = class_243.method_24955(helper.method_36052(new class_2338(1, 1, 1)));
        player.method_5814(pos.field_1352, pos.field_1351, pos.field_1350);
        EconomyService.INSTANCE.setBalance(account(player), balance,
            Reason.of(Reasons.ADMIN_SET, "test"));
        return player;
    }

    private static LedgerAccount account(class_3222 player) {
        return EconomyService.INSTANCE.account(player.method_5667());
    }

    private static long balance(class_3222 player) {
        return account(player).balance(EconomyService.INSTANCE.defaultCurrency());
    }

    private static long minor(double major) {
        return Math.round(major * Math.pow(10.0D, EconomyService.INSTANCE.defaultCurrency().decimals()));
    }

    private static void donate(class_4516 helper, class_3222 player, VillageState village, long amount) {
        VillageBoard.Outcome outcome = VillageFunding.donate(player, village, amount);
        helper.method_46226(outcome.success(), "donated: " + outcome.message().getString());
    }

    private static VillageBoardMenu menu(class_4516 helper, class_3222 player, VillageState village) {
        class_2338 block = new class_2338(1, 1, 2);
        helper.method_35984(block, TraderyBlocks.VILLAGE_BOARD.get());
        return new VillageBoardMenu(1, player.method_31548(),
            VillageBoard.snapshot(player, village, helper.method_36052(block)), helper.method_35943(), village.key());
    }

    private static double prosperityFor(int level) {
        return TraderyConfig.server().villages().levels().thresholds().get(level - 1);
    }

    // -------------------------------------------------------------------
    // The patron: the top donors
    // -------------------------------------------------------------------

    public static void patronElected(class_4516 helper) {
        server(helper);
        VillageState village = village(helper);
        class_3222 alice = player(helper, minor(1000.0D));
        class_3222 bob = player(helper, minor(1000.0D));
        long min = VillageCouncil.minContribution();

        helper.method_46226(min > 0L, "a minimum");
        donate(helper, alice, village, min / 2L);
        helper.method_46226(village.patron().isEmpty(), "below the minimum: no patron");

        donate(helper, alice, village, min - min / 2L);
        GameTestAsserts.assertValueEqual(helper, village.patron().orElse(null), alice.method_5667(),
            "the minimum reached: Alice is the patron");
        GameTestAsserts.assertValueEqual(helper, VillageCouncil.contribution(village, alice.method_5667()), min, "her contribution");

        donate(helper, bob, village, min);
        GameTestAsserts.assertValueEqual(helper, village.patron().orElse(null), alice.method_5667(),
            "a tie keeps the patron");
        donate(helper, bob, village, 1L);
        GameTestAsserts.assertValueEqual(helper, village.patron().orElse(null), bob.method_5667(),
            "one more: Bob is the patron");

        List<VillageState.Contribution> top = VillageCouncil.top(village);
        GameTestAsserts.assertValueEqual(helper, top.size(), 2, "two contributors");
        GameTestAsserts.assertValueEqual(helper, top.get(0).amount(), min + 1L, "Bob first");
        GameTestAsserts.assertValueEqual(helper, top.get(1).amount(), min, "then Alice");

        // The window tells the players apart.
        VillageBoardMenu menu = menu(helper, bob, village);
        VillageBoardMenu.Council council = menu.data().council();
        helper.method_46226(council.viewerIsPatron(), "Bob sees he's the patron");
        GameTestAsserts.assertValueEqual(helper, council.patronContribution(), min + 1L, "the patron's contribution");
        GameTestAsserts.assertValueEqual(helper, council.minContribution(), min, "the minimum");
        class_2540 buf = new class_2540(Unpooled.buffer());
        VillageBoardMenu.Data.STREAM_CODEC.encode(buf, menu.data());
        VillageBoardMenu.Data decoded = VillageBoardMenu.Data.STREAM_CODEC.decode(buf);
        GameTestAsserts.assertValueEqual(helper, decoded.council(), council, "the Patron tab survives the codec");

        helper.method_49994(VillageBoard.snapshot(alice, village, menu.data().board()).council().viewerIsPatron(),
            "Alice isn't any more");
        GameTestAsserts.assertValueEqual(helper, VillageCouncil.contribution(village, UUID.randomUUID()), 0L,
            "a stranger gave nothing");

        VendingTrades.forget(alice);
        VendingTrades.forget(bob);
        helper.method_36036();
    }

    // -------------------------------------------------------------------
    // Renaming: a civic act, with a civic length cap
    // -------------------------------------------------------------------

    public static void rename(class_4516 helper) {
        VillageState village = village(helper);
        class_3222 patron = player(helper, minor(1000.0D));
        class_3222 other = player(helper, minor(1000.0D));

        donate(helper, patron, village, VillageCouncil.minContribution());
        String original = Villages.displayName(village).getString();

        helper.method_49994(VillageCouncil.rename(other, village, "Mine").success(), "not the patron");
        GameTestAsserts.assertValueEqual(helper, village.name(), "", "unchanged");

        // Formatting codes and control characters have no business in a name.
        helper.method_46226(VillageCouncil.rename(patron, village, "  Green \u00a7cHollow\u0007  ").success(), "renamed");
        GameTestAsserts.assertValueEqual(helper, village.name(), "Green Hollow", "formatting, control characters and extra spaces gone");
        GameTestAsserts.assertValueEqual(helper, Villages.displayName(village).getString(), "Green Hollow", "the new name everywhere");

        helper.method_49994(VillageCouncil.rename(patron, village, "x".repeat(33)).success(), "too long");
        helper.method_49994(VillageCouncil.rename(patron, village, "Green Hollow").success(), "the same name");
        GameTestAsserts.assertValueEqual(helper, village.name(), "Green Hollow", "kept");

        // Through the window — and the open menu gets the fresh name back.
        VillageBoardMenu menu = menu(helper, patron, village);
        menu.rename(patron, "Oakford");
        GameTestAsserts.assertValueEqual(helper, village.name(), "Oakford", "renamed through the window");
        GameTestAsserts.assertValueEqual(helper, menu.data().info().name().getString(), "Oakford", "the window got fresh data");

        // Out of the board's reach, nothing renames the village.
        class_243 far = class_243.method_24953(menu.data().board()).method_1031(20.0D, 0.0D, 0.0D);
        patron.method_5814(far.field_1352, far.field_1351, far.field_1350);
        menu.rename(patron, "Faraway");
        GameTestAsserts.assertValueEqual(helper, village.name(), "Oakford", "nothing from afar");
        class_243 near = class_243.method_24955(helper.method_36052(new class_2338(1, 1, 1)));
        patron.method_5814(near.field_1352, near.field_1351, near.field_1350);
        VendingTrades.forget(patron);

        // Blank clears it; the place is back to its old name.
        helper.method_46226(VillageCouncil.rename(patron, village, "   ").success(), "an empty name");
        GameTestAsserts.assertValueEqual(helper, village.name(), "", "cleared");
        GameTestAsserts.assertValueEqual(helper, Villages.displayName(village).getString(), original, "the old name is back");

        VendingTrades.forget(other);
        helper.method_36036();
    }

    // -------------------------------------------------------------------
    // The patron's share of the windows' tax
    // -------------------------------------------------------------------

    public static void taxShare(class_4516 helper) {
        server(helper);
        VillageState village = village(helper);
        class_1646 villager = helper.method_36009(class_1299.field_6077, new class_2338(2, 1, 2));
        villager.method_7195(villager.method_7231()
            .method_16921(class_3852.field_17056).method_16920(2));
        villager.method_18868().method_18878(class_4140.field_18440,
            class_4208.method_19443(helper.method_35943().method_27983(), helper.method_36052(BELL)));

        VillagesConfig config = TraderyConfig.server().villages();
        long paid = minor(100.0D);
        long tax = Money.percentOf(paid, config.tradeTaxPercent());
        long share = Money.percentOf(tax, config.council().patronTaxSharePercent());
        helper.method_46226(share > 0L, "a share to test");

        // No patron: the tax stays home.
        GameTestAsserts.assertValueEqual(helper, Villages.onWindowTrade(villager, paid, 0L), tax, "the tax");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), tax, "all of it in the treasury");

        // A patron: their share comes off the tax, and nothing more is made.
        class_3222 patron = player(helper, minor(1000.0D));
        donate(helper, patron, village, VillageCouncil.minContribution());
        long treasury = village.treasury();
        long before = balance(patron);

        GameTestAsserts.assertValueEqual(helper, Villages.onWindowTrade(villager, paid, 0L), tax, "the same tax");
        GameTestAsserts.assertValueEqual(helper, balance(patron), before + share, "the patron got the share");
        GameTestAsserts.assertValueEqual(helper, village.treasury(), treasury + tax - share, "out of the tax");

        // A locked patron account forfeits the share: the treasury keeps it all.
        EconomyService.INSTANCE.setLocked(account(patron), true);
        try {
            treasury = village.treasury();
            Villages.onWindowTrade(villager, paid, 0L);
            GameTestAsserts.assertValueEqual(helper, balance(patron), before + share, "nothing more for a locked patron");
            GameTestAsserts.assertValueEqual(helper, village.treasury(), treasury + tax, "the treasury keeps it all");
        } finally {
            EconomyService.INSTANCE.setLocked(account(patron), false);
        }

        villager.method_31472();
        VendingTrades.forget(patron);
        helper.method_36036();
    }

    // -------------------------------------------------------------------
    // Specialization: counters and projects
    // -------------------------------------------------------------------

    public static void specializationProject(class_4516 helper) {
        MinecraftServer server = server(helper);
        class_3218 level = helper.method_35943();
        // A stone floor under the project area, and the space above it cleared.
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                for (int y = -2; y <= 0; y++) {
                    helper.method_35984(new class_2338(x, y, z), class_2246.field_10340);
                }
                for (int y = 2; y < 32; y++) {
                    if (helper.method_35980(new class_2338(x, y, z)).method_27852(class_2246.field_10499)) {
                        helper.method_35984(new class_2338(x, y, z), class_2246.field_10124);
                    }
                }
            }
        }
        class_2338 bell = new class_2338(2, 1, 4);
        helper.method_35984(bell, class_2246.field_16332);
        VillageState village = Villages.at(server, level.method_27983(), helper.method_36052(bell));
        int minLevel = TraderyConfig.server().villages().council().specializationMinLevel();
        Villages.set(server, village, prosperityFor(minLevel), 0L);
        class_3222 patron = player(helper, minor(5000.0D));
        class_243 aside = class_243.method_24955(helper.method_36052(new class_2338(0, 1, 4)));
        patron.method_5814(aside.field_1352, aside.field_1351, aside.field_1350);
        donate(helper, patron, village, VillageCouncil.minContribution());

        class_2338 origin = helper.method_36052(class_2338.field_10980);
        class_3341 area = class_3341.method_34390(origin, helper.method_36052(new class_2338(4, 5, 4)));
        VillageProjects.Project project = VillageProjects.get(EXCHANGE_OFFICE).orElseThrow();
        GameTestAsserts.assertValueEqual(helper, project.specialization(), VillageSpecialization.TRADE,
            "the exchange office is a trade project");

        long rent = VillageCommerce.rentPerDay(village);
        double visits = VillagerCustomers.visitFactor(server, village, UUID.randomUUID(), false);

        // Without the trade specialization, the project can't be funded.
        long before = balance(patron);
        helper.method_49994(VillageFunding.fund(patron, village, EXCHANGE_OFFICE, 4, area).success(), "not a trade village yet");
        GameTestAsserts.assertValueEqual(helper, balance(patron), before, "nothing charged");

        helper.method_46226(VillageCouncil.specialize(patron, village, VillageSpecialization.TRADE).success(), "trade");
        VillageBoard.Outcome built = VillageFunding.fund(patron, village, EXCHANGE_OFFICE, 4, area);
        helper.method_46226(built.success(), "built: " + built.message().getString());
        GameTestAsserts.assertValueEqual(helper, balance(patron),
            before - EconomyService.INSTANCE.defaultCurrency().toMinor(project.cost()), "paid");
        int tables = 0;
        for (class_2338 pos : class_2338.method_10094(
            area.method_35415(), area.method_35416(), area.method_35417(), area.method_35418(), area.method_35419(), area.method_35420())) {
            if (level.method_8320(pos).method_27852(class_2246.field_16336)) {
                tables++;
            }
        }
        GameTestAsserts.assertValueEqual(helper, tables, 1, "the office's cartography table");

        // The specialization is in effect: cheaper rent, more visits —
        // and the office adds its own.
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.rentPerDay(village), Math.round(rent * 0.75D), "trading places 25% cheaper");
        double bonus = 1.0D + TraderyConfig.server().villages().council().specializationBonus();
        helper.method_46226(Math.abs(VillagerCustomers.visitFactor(server, village, UUID.randomUUID(), false)
            - visits * bonus * 1.10D) < 1.0E-9D, "visits: the specialization and the office");
        helper.method_46226(VillageCouncil.contribution(village, patron.method_5667()) > VillageCouncil.minContribution(),
            "the project counts too");

        // Past the cooldown, a change takes the trade bonuses away.
        VillageCouncil.backdateSpecialization(server, village,
            TraderyConfig.server().villages().council().specializationChangeDays());
        helper.method_46226(VillageCouncil.specialize(patron, village, VillageSpecialization.CRAFTS).success(), "crafts");
        GameTestAsserts.assertValueEqual(helper, VillageCommerce.rentPerDay(village), rent, "the full rent again");
        helper.method_46226(Math.abs(VillagerCustomers.visitFactor(server, village, UUID.randomUUID(), false) - visits) < 1.0E-9D,
            "the usual visits");

        VendingTrades.forget(patron);
        helper.method_36036();
    }

    public static void specialization(class_4516 helper) {
        MinecraftServer server = server(helper);
        VillageState village = village(helper);
        class_3222 patron = player(helper, minor(1000.0D));
        class_3222 other = player(helper, minor(1000.0D));
        donate(helper, patron, village, VillageCouncil.minContribution());
        int minLevel = TraderyConfig.server().villages().council().specializationMinLevel();
        double bonus = 1.0D + TraderyConfig.server().villages().council().specializationBonus();

        Villages.set(server, village, prosperityFor(minLevel - 1), village.treasury());
        helper.method_49994(VillageCouncil.specialize(patron, village, VillageSpecialization.FARMING).success(), "too small a village");
        Villages.set(server, village, prosperityFor(minLevel), village.treasury());

        // Factors with no specialization, to compare against.
        double wages = Villages.wageFactor(village);
        double visits = VillageCommerce.visitFactor(server, village, other.method_5667());

        // Not the patron: no say.
        helper.method_49994(VillageCouncil.specialize(other, village, VillageSpecialization.FARMING).success(), "not the patron");
        VillageBoardMenu menu = menu(helper, patron, village);
        helper.method_46226(menu.method_7604(patron, VillageBoardMenu.buttonId(
            VillageBoardMenu.SPECIALIZE, VillageSpecialization.FARMING.ordinal())), "the button");
        GameTestAsserts.assertValueEqual(helper, village.specialization().orElse(null), VillageSpecialization.FARMING, "farming through the window");
        helper.method_46226(Math.abs(VillageCouncil.factor(village, VillageSpecialization.FARMING) - bonus) < 1.0E-9D, "the farming bonus");
        GameTestAsserts.assertValueEqual(helper, VillageCouncil.factor(village, VillageSpecialization.CRAFTS), 1.0D, "no crafts bonus");

        // An index that isn't one is refused.
        helper.method_49994(menu.method_7604(patron, VillageBoardMenu.buttonId(VillageBoardMenu.SPECIALIZE, 7)), "an unknown index");
        VendingTrades.forget(patron);

        // The same one again is refused; a different one asks for a wait.
        helper.method_49994(VillageCouncil.specialize(patron, village, VillageSpecialization.FARMING).success(), "the same one");
        helper.method_49994(VillageCouncil.specialize(patron, village, VillageSpecialization.CRAFTS).success(), "too soon");
        helper.method_46226(VillageCouncil.daysUntilChange(server, village) > 0L, "days to wait");

        VillageCouncil.backdateSpecialization(server, village,
            TraderyConfig.server().villages().council().specializationChangeDays());
        helper.method_46226(VillageCouncil.specialize(patron, village, VillageSpecialization.CRAFTS).success(), "crafts after the wait");
        // Crafts raises wages.
        helper.method_46226(Math.abs(Villages.wageFactor(village) - wages * bonus) < 1.0E-9D, "wages and income up");

        VillageCouncil.backdateSpecialization(server, village,
            TraderyConfig.server().villages().council().specializationChangeDays());
        helper.method_46226(VillageCouncil.specialize(patron, village, VillageSpecialization.TRADE).success(), "trade");
        // Trade brings more visits.
        helper.method_46226(Math.abs(VillageCommerce.visitFactor(server, village, other.method_5667()) - visits * bonus) < 1.0E-9D, "more visits");
        // And wages no longer follow crafts.
        helper.method_46226(Math.abs(Villages.wageFactor(village) - wages) < 1.0E-9D, "no crafts bonus any more");

        // Below the minimum level the pick is remembered, but not in effect.
        Villages.set(server, village, prosperityFor(minLevel - 1), village.treasury());
        helper.method_46226(VillageCouncil.active(village).isEmpty(), "not in effect below Town");
        GameTestAsserts.assertValueEqual(helper, VillageCouncil.factor(village, VillageSpecialization.TRADE), 1.0D, "no bonus");
        GameTestAsserts.assertValueEqual(helper, village.specialization().orElse(null), VillageSpecialization.TRADE, "still picked");

        VendingTrades.forget(other);
        helper.method_36036();
    }
}
