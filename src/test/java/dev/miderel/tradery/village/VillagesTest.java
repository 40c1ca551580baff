package dev.miderel.tradery.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.menu.VillageBoardMenu;
import dev.miderel.tradery.network.TraderyPacket;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.network.codec.StreamCodec;
import dev.miderel.tradery.registry.TraderyBlocks;
import dev.miderel.tradery.vending.VendingTrades;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2509;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3852;
import net.minecraft.class_3965;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Villages as the world tick, the board block, its buttons and the board packets reach them. Amounts in minor units. */
class VillagesTest {
    static final EconomyService ECONOMY = EconomyService.INSTANCE;
    static final class_2338 BELL = new class_2338(0, 1, 0);
    static final class_2338 BOARD = new class_2338(2, 1, 0);

    @TempDir
    Path dir;
    Main host;
    class_3218 level;
    class_3222 alice;

    @BeforeEach
    void start() throws IOException {
        // A data pack whose workshops template is empty: that building can be found room for but never placed.
        Path template = dir.resolve("world/datapacks/data/tradery/structures/village/plains/workshops.nbt");
        Files.createDirectories(template.getParent());
        class_2487 empty = new class_2487();
        class_2499 size = new class_2499();
        List.of(3, 2, 3).forEach(side -> size.add(class_2509.field_11560.createInt(side)));
        empty.method_10566("size", size);
        empty.method_10566("palette", new class_2499());
        empty.method_10566("blocks", new class_2499());
        try (OutputStream out = Files.newOutputStream(template)) {
            class_2507.method_10634(empty, out);
        }
        host = Main.start(dir, true);
        level = host.server.method_30002();
        alice = host.join("Alice");
    }

    @AfterEach
    void stop() {
        level.method_18456().forEach(VendingTrades::forget);
        host.stop();
    }

    private void ticks(int n) {
        for (int i = 0; i < n; i++) host.tick();
    }

    private void days(int n) {
        level.method_29199(level.method_8532() + n * 24_000L);
    }

    private void villager(int x, int z, boolean farmer) {
        class_1646 villager = new class_1646(class_1299.field_6077, level);
        villager.method_5814(x + 0.5, 1, z + 0.5);
        if (farmer) villager.method_7195(villager.method_7231().method_16921(class_3852.field_17056).method_16920(2));
        villager.method_18868().method_18878(class_4140.field_18440, class_4208.method_19443(level.method_27983(), BELL));
        level.method_8649(villager);
    }

    private void place(class_2338 pos, net.minecraft.class_2248 block) {
        level.method_8652(pos, block.method_9564(), 3);
    }

    /** A bell with a board beside it; the village it makes is found and given a treasury. */
    private VillageState village(long treasury) {
        place(BELL, class_2246.field_16332);
        place(BOARD, TraderyBlocks.VILLAGE_BOARD.get());
        VillageState village = Villages.near(level, BOARD);
        Villages.set(host.server, village, 0, treasury);
        return village;
    }

    /** The player steps up to the board and uses it, as the game does. */
    private void use(class_3222 player) {
        player.method_5814(BOARD.method_10263() + 0.5, 1, BOARD.method_10260() + 1.5);
        level.method_8320(BOARD).method_26204().method_9534(level.method_8320(BOARD), level, BOARD, player,
                class_1268.field_5808, new class_3965(class_243.method_24953(BOARD), class_2350.field_11036, BOARD, false));
    }

    private VillageBoardMenu open(class_3222 player) {
        use(player);
        return assertInstanceOf(VillageBoardMenu.class, player.field_7512);
    }

    private static <T> List<T> sent(class_3222 player, class_2960 type, StreamCodec<class_2540, T> codec) {
        return ServerPlayNetworking.sent(player).stream().filter(s -> s.id().equals(type))
                .map(s -> codec.decode(new class_2540(s.buf().duplicate()))).toList();
    }

    /** The board's answer to the player's last action. */
    private static TraderyPayloads.VendingResultPayload reply(class_3222 player) {
        List<TraderyPayloads.VendingResultPayload> replies =
                sent(player, TraderyPayloads.VendingResultPayload.TYPE, TraderyPayloads.VendingResultPayload.STREAM_CODEC);
        return replies.get(replies.size() - 1);
    }

    /** The client sends the packet; the mod's registered receiver handles it. */
    private static void send(class_3222 player, TraderyPacket packet) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        packet.write(buf);
        ServerPlayNetworking.receive(player, packet.id(), buf);
    }

    private static void pay(class_3222 player, long balance) {
        ECONOMY.setBalance(ECONOMY.account(player.method_5667()), balance, Reason.of(Reasons.ADMIN_SET, "test"));
    }

    private static long balance(class_3222 player) {
        return ECONOMY.account(player.method_5667()).balance(ECONOMY.defaultCurrency());
    }

    private static String last(class_3222 player) {
        return player.messages.get(player.messages.size() - 1).getString();
    }

    @Test
    void theTickCountsAVillageByItsBellAndDaysBringDecayIncomeAndItsCap() {
        place(BELL, class_2246.field_16332);
        villager(2, 2, true);
        villager(3, 2, true);
        villager(-2, 2, false);
        ticks(599);
        assertNull(VillageEconomy.get(host.server).get(Villages.key(level.method_27983(), BELL)), "no census yet");
        host.tick();
        VillageState village = VillageEconomy.get(host.server).get(Villages.key(level.method_27983(), BELL));
        assertEquals(3, village.census().population());
        assertEquals(2, village.census().employed());
        assertEquals(2, village.census().professions().get("minecraft:farmer"));
        assertEquals("minecraft:plains", village.census().type());
        assertSame(village, Villages.near(level, new class_2338(30, 1, 30)), "found by the bell within the board radius");
        assertNull(Villages.near(level, new class_2338(60, 1, 0)));

        assertEquals(1, Villages.level(village));
        Villages.set(host.server, village, 1000, 0);
        assertEquals(2, Villages.level(village), "past the second threshold (300)");
        assertEquals(1500, Villages.nextThreshold(village));
        days(2);
        Villages.byKey(host.server, village.key());
        assertEquals(1000 * 0.95 * 0.95, village.prosperity(), 1e-6, "5% decay a day");
        assertEquals(375, Villages.dailyIncome(village), "3 villagers x 1.00 x the level 2 wage factor 1.25");
        assertEquals(375, village.savings(), "half of the two days' income is saved for the next building (a well)");
        assertEquals(375, village.treasury());
        days(30);
        Villages.byKey(host.server, village.key());
        assertEquals(1, Villages.level(village), "decayed below the second threshold");
        assertEquals(7 * 300, village.treasury(), "income stops at seven days' worth");
        assertEquals(Villages.treasuryCap(village), village.treasury());
    }

    @Test
    void aPlayerEnteringAVillageGetsItsTitleOnce() {
        place(BELL, class_2246.field_16332);
        villager(2, 2, true);
        alice.method_5814(80.5, 1, 0.5);
        ticks(600);
        class_2960 type = TraderyPayloads.VillageTitlePayload.TYPE;
        assertTrue(sent(alice, type, TraderyPayloads.VillageTitlePayload.STREAM_CODEC).isEmpty(), "outside every village");
        alice.method_5814(3.5, 1, 3.5);
        ticks(120);
        List<TraderyPayloads.VillageTitlePayload> titles = sent(alice, type, TraderyPayloads.VillageTitlePayload.STREAM_CODEC);
        assertEquals(1, titles.size(), "shown once while the player stays");
        assertTrue(titles.get(0).known());
        assertEquals(1, titles.get(0).level());
        assertEquals("plains village (0, 0)", titles.get(0).name().getString());
        alice.method_5814(80.5, 1, 0.5);
        ticks(VillagePresence.CHECK_TICKS);
        titles = sent(alice, type, TraderyPayloads.VillageTitlePayload.STREAM_CODEC);
        assertFalse(titles.get(1).known(), "leaving takes the banner down");
    }

    @Test
    void theBoardOpensOnlyNearAVillageAndShowsOrdersProjectsMarketAndCouncil() {
        place(BOARD, TraderyBlocks.VILLAGE_BOARD.get());
        use(alice);
        assertFalse(alice.field_7512 instanceof VillageBoardMenu);
        assertEquals("There's no village here", last(alice));

        VillageState village = village(100_000);
        VillageBoardMenu.Data data = open(alice).data();
        assertEquals("plains village (0, 0)", data.info().name().getString());
        assertEquals(1, data.info().level());
        assertEquals(village.orders().stream().map(VillageState.Order::id).toList(),
                data.orders().stream().map(VillageBoardMenu.OrderView::id).toList());
        assertFalse(data.orders().isEmpty());
        assertEquals(VillageProjects.all().size(), data.projects().size());
        assertTrue(data.projects().stream().anyMatch(p -> p.id().equals(new class_2960("tradery", "street_lamps"))));
        assertEquals(500, data.market().rentPerDay(), "level 1 rent");
        assertEquals(7, data.market().rentDays());
        assertEquals("", data.council().patron());
        assertEquals(10_000, data.council().minContribution());

        alice.method_5814(30.5, 1, 0.5);
        assertFalse(alice.field_7512.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.RENT, 0)),
                "no clicks from out of reach");
    }

    @Test
    void ordersArePostedOnceADayPaidOnDeliveryAndRefundedWhenTheyExpire() {
        VillageState village = village(100_000);
        List<VillageBoardMenu.OrderView> orders = open(alice).data().orders();
        assertEquals(3, orders.size(), "level 1 posts three a day");
        long reserved = 0;
        for (VillageBoardMenu.OrderView order : orders) {
            // With no census, a jobless villager is assumed: only what anyone wants and has a price is asked.
            assertTrue(Set.of(class_1802.field_8229, class_1802.field_8279, class_1802.field_8810)
                    .contains(order.item().method_7909()), order.item().toString());
            assertTrue(order.count() >= VillageOrders.MIN_AMOUNT && order.count() <= VillageOrders.MAX_AMOUNT);
            reserved += order.count() * order.rewardPerItem();
        }
        assertEquals(100_000 - reserved, village.treasury(), "the rewards are reserved from the treasury");
        assertEquals(orders.stream().map(VillageBoardMenu.OrderView::id).toList(),
                open(alice).data().orders().stream().map(VillageBoardMenu.OrderView::id).toList(), "nothing more is posted the same day");

        VillageBoardMenu.OrderView first = orders.get(0);
        alice.method_31548().method_7394(new class_1799(first.item().method_7909(), first.count()));
        VillageBoardMenu menu = (VillageBoardMenu) alice.field_7512;
        assertTrue(menu.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.DELIVER, 0)));
        assertTrue(reply(alice).success());
        long reward = first.count() * first.rewardPerItem();
        assertEquals(reward, balance(alice), "paid from the server account");
        assertEquals(0, alice.method_31548().method_18861(first.item().method_7909()));
        assertEquals(100_000 - reserved, village.treasury(), "the reserve paid for it");
        assertEquals(2, menu.data().orders().size(), "the filled order leaves the board");

        days(2);
        assertTrue(menu.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.DELIVER, 0)));
        assertFalse(reply(alice).success());
        assertEquals("This order is no longer on the board", reply(alice).message().getString());
        assertTrue(village.orders().isEmpty());
        assertEquals(100_000 - reward, village.treasury(), "expired orders give back what they still reserved");
    }

    @Test
    void fundingBuildsAProjectOnceAndRefusesOrRefundsOtherwise() {
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                for (int y = -2; y <= 0; y++) place(new class_2338(x, y, z), class_2246.field_10340);
            }
        }
        VillageState village = village(0);
        VillageBoardMenu menu = open(alice);
        List<class_2960> ids = menu.data().projects().stream().map(VillageBoardMenu.ProjectView::id).toList();
        int granary = ids.indexOf(new class_2960("tradery", "granary"));
        int workshops = ids.indexOf(new class_2960("tradery", "workshops"));
        pay(alice, 1_000);
        assertTrue(menu.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.FUND, granary)));
        assertFalse(reply(alice).success(), "150.00 asked, 10.00 held");
        assertEquals(1_000, balance(alice));

        pay(alice, 100_000);
        menu.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.FUND, workshops));
        assertEquals("Slow down", reply(alice).message().getString(), "one funding a second");
        ticks(VillageBoard.FUND_TICKS);
        menu.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.FUND, workshops));
        assertTrue(reply(alice).message().getString().contains("needs the village to be a Village"));

        ticks(VillageBoard.FUND_TICKS);
        menu.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.FUND, granary));
        assertTrue(reply(alice).success(), reply(alice).message().getString());
        assertEquals(100_000 - 15_000, balance(alice));
        assertTrue(menu.data().projects().get(granary).funded());
        assertEquals(1, VillageProjects.effects(village).walletDays(), "the granary's effect applies");
        int hay = 0;
        for (class_2338 pos : class_2338.method_10094(-6, 0, -6, 6, 2, 6)) {
            if (level.method_8320(pos).method_27852(class_2246.field_10359)) hay++;
        }
        assertEquals(5, hay, "the granary stands by the bell");

        ticks(VillageBoard.FUND_TICKS);
        menu.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.FUND, granary));
        assertTrue(reply(alice).message().getString().contains("already built"));
        assertEquals(85_000, balance(alice));

        // At level 2 the workshops find room, but their (empty) template can't be placed: the money comes back.
        Villages.set(host.server, village, 300, 0);
        ticks(VillageBoard.FUND_TICKS);
        menu.method_7604(alice, VillageBoardMenu.buttonId(VillageBoardMenu.FUND, workshops));
        assertFalse(reply(alice).success());
        assertEquals(85_000, balance(alice));
        assertFalse(village.projects().contains("tradery:workshops"));
    }

    @Test
    void donationsFillTheTreasuryAndOnlyThePatronRenamesToACleanShortName() {
        VillageState village = village(0);
        class_3222 bob = host.join("Bob");
        VillageBoardMenu aliceMenu = open(alice);
        VillageBoardMenu bobMenu = open(bob);
        pay(alice, 50_000);
        pay(bob, 50_000);

        send(alice, new TraderyPayloads.VillageDonatePayload(aliceMenu.field_7763, 20_000));
        assertEquals(30_000, balance(alice));
        assertEquals(20_000, village.treasury());
        assertEquals("Alice", aliceMenu.data().council().patron(), "she gave at least the 100.00 a patron needs");
        assertTrue(alice.messages.stream().anyMatch(m -> m.getString().startsWith("You are now the patron")));
        send(bob, new TraderyPayloads.VillageDonatePayload(bobMenu.field_7763, 60_000));
        assertFalse(reply(bob).success(), "more than he has");
        send(bob, new TraderyPayloads.VillageDonatePayload(bobMenu.field_7763, 15_000));
        assertEquals(35_000, village.treasury());
        assertEquals(15_000, VillageCouncil.contribution(village, bob.method_5667()));
        assertEquals("Alice", VillageCouncil.patronName(village), "the biggest giver stays patron");

        send(bob, new TraderyPayloads.VillageRenamePayload(bobMenu.field_7763, "Bobton"));
        assertEquals("Only the village's patron can do this", reply(bob).message().getString());
        send(alice, new TraderyPayloads.VillageRenamePayload(aliceMenu.field_7763, "x".repeat(33)));
        assertFalse(reply(alice).success(), "33 characters");
        send(alice, new TraderyPayloads.VillageRenamePayload(aliceMenu.field_7763, "  §aRiver \t Ford\u0007 "));
        assertEquals("River Ford", village.name());
        assertEquals("River Ford", aliceMenu.data().info().name().getString());
    }
}
