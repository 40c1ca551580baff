/*
 * Starts the mod on a test server in a JUnit temp directory and checks it end to end: registered
 * blocks, items, menus, packet receivers, data packs, console commands, the saved ledger,
 * join-time notices, the census run by world ticks, and a client packet answered on the server.
 * Each test starts its own host with Main.start(dir, true) and stops it at the end. The first test
 * also runs Main.main with scripted console input. The helper run captures what a task prints so a
 * test can search the log, and bell and villager build the pieces of a village.
 */
package dev.miderel.tradery.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.Tradery;
import dev.miderel.tradery.api.Reason;
import dev.miderel.tradery.api.Reasons;
import dev.miderel.tradery.client.ClientEconomy;
import dev.miderel.tradery.economy.EconomyService;
import dev.miderel.tradery.network.TraderyPayloads;
import dev.miderel.tradery.vending.NotificationsData;
import dev.miderel.tradery.village.Caravans;
import dev.miderel.tradery.village.VillageProjects;
import dev.miderel.tradery.village.VillageState;
import dev.miderel.tradery.village.VillagerMarket;
import dev.miderel.tradery.village.Villages;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_3917;
import net.minecraft.class_4140;
import net.minecraft.class_4208;
import net.minecraft.class_7923;
import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    /**
     * JUnit injects a fresh directory for each test; every host started here keeps its world in
     * it, so the ledger file is looked for at dir/world/data and the second and third starts of
     * the first test read back what the first wrote.
     */
    @TempDir
    Path dir;

    /**
     * Sends System.out and System.err into one autoflushing UTF-8 buffer while the task runs. Both
     * streams are restored in finally, so a task that throws still leaves the console as it was
     * for later tests; in that case the exception propagates and nothing is returned.
     */
    private static String run(Runnable task) {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(console, true, StandardCharsets.UTF_8);
        System.setOut(capture);
        System.setErr(capture);
        try {
            task.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return console.toString(StandardCharsets.UTF_8);
    }

    /**
     * Sets class_2246.field_16332's default state at pos with flag 3 and returns pos unchanged, so
     * the call can nest inside Villages.near(world, ...).
     */
    private static class_2338 bell(class_3218 world, class_2338 pos) {
        world.method_8652(pos, class_2246.field_16332.method_9564(), 3);
        return pos;
    }

    /**
     * The villager stands +2 on the first coordinate from the bell and holds a level-1 class_3850
     * with the given profession. The bell's global position is stored under
     * class_4140.field_18440, and the census test counts villagers made this way at that bell.
     */
    private static class_1646 villager(class_3218 world, class_2338 bell, class_3852 profession) {
        class_1646 villager = new class_1646(class_1299.field_6077, world);
        villager.method_5814(bell.method_10263() + 2, bell.method_10264(), bell.method_10260());
        villager.method_7195(new class_3850(class_3854.field_17073, profession, 1));
        villager.method_18868().method_18878(class_4140.field_18440, class_4208.method_19443(world.method_27983(), bell));
        world.method_8649(villager);
        return villager;
    }

    @Test
    void theServerStartsWithTheModAndAStopSavesWhatTheNextStartLoads() {
        // A one-element array, because the lambda given to run can only assign through an
        // effectively final holder.
        Main[] host = new Main[1];
        // Started inside run so the startup output can be searched for "Economy started".
        String log = run(() -> host[0] = Main.start(dir, true));
        assertTrue(log.contains("Economy started"), log);
        assertTrue(EconomyService.INSTANCE.isReady());
        // Each id must be present in registry field_41175; passing the name as the message makes a
        // failure say which one is missing.
        for (String block : List.of("vending_block", "display_block", "market_counter", "trade_crate", "village_board",
                "gold_coin_ore", "deepslate_copper_coin_ore")) {
            assertTrue(class_7923.field_41175.method_10250(Tradery.id(block)), block);
        }
        for (String item : List.of("shop_ledger", "vendor_key", "silver_coin", "market_counter")) {
            assertTrue(class_7923.field_41178.method_10250(Tradery.id(item)), item);
        }
        // Counts entries of field_41187 whose id namespace is "tradery". The expected 9 is exact,
        // so adding or removing a menu type means changing it.
        long menus = 0;
        for (class_3917<?> menu : class_7923.field_41187) {
            menus += class_7923.field_41187.method_10221(menu).method_12836().equals("tradery") ? 1 : 0;
        }
        assertEquals(9, menus, "every menu type");
        TraderyPayloads.SERVERBOUND.forEach(entry -> assertTrue(ServerPlayNetworking.hasReceiver(entry.id()), entry.id().toString()));
        assertTrue(VillageProjects.get(Tradery.id("street_lamps")).isPresent(), "the data packs are loaded");
        assertTrue(VillagerMarket.fairPrice(new class_1799(class_1802.field_8229)).isPresent(), "prices too");
        // A command sent from the server's own source, with no village anywhere, must come back
        // with the mod's "There's no village here" reply, which shows dispatch reached the mod.
        assertTrue(run(() -> host[0].command(host[0].server.method_3739(), "village news")).contains("There's no village here"),
                "the console's command reaches the mod");

        // A fresh random account gets 75. After stop the economy must report not ready and the
        // ledger file must exist, so stopping is what writes it.
        UUID saver = UUID.randomUUID();
        EconomyService.INSTANCE.deposit(EconomyService.INSTANCE.account(saver), 75, Reason.of(Reasons.ADMIN_SET));
        host[0].stop();
        assertFalse(EconomyService.INSTANCE.isReady());
        assertTrue(Files.exists(dir.resolve("world").resolve("data").resolve("tradery_ledger.dat")));

        InputStream in = System.in;
        // Main.main reads these two lines as console commands: the first must print the no-village
        // reply, the second stops the server so main returns. System.in is restored in finally.
        System.setIn(new ByteArrayInputStream("village news\nstop\n".getBytes(StandardCharsets.UTF_8)));
        String console;
        try {
            console = run(() -> {
                try {
                    Main.main(new String[] {dir.toString()});
                } catch (Exception e) {
                    // Runnable can't throw checked exceptions, so a failure inside main is wrapped
                    // to fail the test.
                    throw new IllegalStateException(e);
                }
            });
        } finally {
            System.setIn(in);
        }
        assertTrue(console.contains("There's no village here") && console.contains("Stopped"), console);

        // A third start must read the ledger the stop saved: the balance of 75 in the default
        // currency comes back.
        Main again = Main.start(dir, true);
        assertEquals(75, EconomyService.INSTANCE.account(saver).balance(EconomyService.INSTANCE.defaultCurrency()));
        again.stop();
    }

    @Test
    void villageNewsTellsAPlayerInAVillageOfTheCaravanOnItsWay() {
        Main host = Main.start(dir, true);
        class_3218 world = host.server.method_30002();
        class_3222 player = host.join("Nina");
        // At (3,64,3) the player stands within a few blocks of the home bell at the origin.
        player.method_5814(3, 64, 3);
        VillageState home = Villages.near(world, bell(world, new class_2338(0, 64, 0)));
        // A second bell 400 away on the first axis makes a separate village from which the caravan
        // leaves.
        VillageState origin = Villages.near(world, bell(world, new class_2338(400, 64, 0)));
        Villages.set(host.server, origin, 0, 500);
        Caravans.send(host.server, origin, home);

        class_2168 source = new class_2168(player, player.method_19538(), world, 0, host.server, player);
        // A positive result means the command succeeded; its chat line names where the caravan
        // comes from.
        assertTrue(host.command(source, "village news") > 0);
        assertTrue(player.messages.stream().anyMatch(line -> line.getString().startsWith("A caravan from plains village")),
                player.messages.toString());

        // At x = 200 the player is 200 from each bell. The command must return 0, and its last
        // chat line is the no-village reply.
        player.method_5814(200, 64, 0);
        assertEquals(0, host.command(new class_2168(player, player.method_19538(), world, 0, host.server, player),
                "village news"));
        assertEquals("There's no village here", player.messages.get(player.messages.size() - 1).getString());
        host.stop();
    }

    @Test
    void aJoiningPlayersClientShowsTheBalanceAndTheNoticesStoredWhileAwayOnce() {
        Main host = Main.start(dir, true);
        // The same UUID that offline-mode play gives a player named Olaf, so the balance and
        // notice set here belong to the player who joins below.
        UUID owner = UUID.nameUUIDFromBytes("OfflinePlayer:Olaf".getBytes(StandardCharsets.UTF_8));
        // 1600 in minor units, shown on the client as "16.00 c".
        EconomyService.INSTANCE.setBalance(EconomyService.INSTANCE.account(owner), 1600, Reason.of(Reasons.ADMIN_SET, "test"));
        // Stored while the player is offline, so it can only reach the player through the join.
        NotificationsData.get(host.server).add(owner, new NotificationsData.Line(TraderyPayloads.NotificationKind.SALE,
                "tradery.notify.sale", List.of("Bea", "8 Bread", "16 c")), true, 1600);

        class_3222 olaf = host.join("Olaf");
        // ClientEconomy is filled from what the server sends on join, so this shows the join
        // delivered the balance.
        assertEquals("16.00 c", ClientEconomy.currency().money(ClientEconomy.balance()).getString());
        List<class_2561> chat = class_310.method_1551().field_1724.messages;
        // The first chat line sums up the stored sales; the second is the stored line, read as its
        // key.
        assertTrue(chat.get(0).getString().contains("made 1 sales"), chat.toString());
        assertEquals("tradery.notify.sale", chat.get(1).getString());
        host.leave(olaf);
        // Leaving clears the client's currency to null, so nothing from this server lingers into
        // the next.
        assertEquals(null, ClientEconomy.currency(), "the client forgets the server it left");
        host.join("Olaf");
        // After rejoining, the chat is empty: stored notices are removed once delivered.
        assertTrue(class_310.method_1551().field_1724.messages.isEmpty(), "delivered once");
        host.stop();
    }

    @Test
    void theWorldTickRunsTheCensusAfterItsInterval() {
        Main host = Main.start(dir, true);
        class_3218 world = host.server.method_30002();
        class_2338 bell = bell(world, new class_2338(0, 64, 0));
        villager(world, bell, class_3852.field_17056);
        villager(world, bell, class_3852.field_17051);
        VillageState village = Villages.near(world, bell);
        // Before any tick the census hasn't run, so it reports nothing known.
        assertFalse(village.census().known());

        // Ticks until the world time reaches 600, by which point the census has run at least once.
        while (world.method_8510() < 600) {
            host.tick();
        }
        // Looked up again to read the state as it stands after the ticks.
        village = Villages.near(world, bell);
        assertEquals(2, village.census().population());
        // Two villagers are counted, but only the one with field_17056 counts as employed; the
        // assertion message calls the field_17051 villager jobless.
        assertEquals(1, village.census().employed(), "the jobless villager is counted, not employed");
        host.stop();
    }

    @Test
    void aPacketFromTheClientReachesItsHandlerOnTheServerThread() {
        Main host = Main.start(dir, true);
        class_3218 world = host.server.method_30002();
        class_3222 player = host.join("Ivo");
        class_2338 bell = bell(world, new class_2338(2, 64, 0));
        // The player stands two blocks from the bell at (2,64,0).
        player.method_5814(0, 64, 0);
        // Looking the village up first makes the bell's village known before the request arrives.
        Villages.near(world, bell);

        // The request is encoded into a fresh Netty buffer and handed to
        // ServerPlayNetworking.receive as if the player's client had sent it.
        class_2540 buf = new class_2540(Unpooled.buffer());
        new TraderyPayloads.BellInfoRequestPayload(bell).write(buf);
        ServerPlayNetworking.receive(player, TraderyPayloads.BellInfoRequestPayload.TYPE, buf);

        // The answer is found among the packets recorded as sent to this player; orElseThrow fails
        // the test if no BellInfoPayload went out.
        ServerPlayNetworking.Sent answer = ServerPlayNetworking.sent(player).stream()
                .filter(sent -> sent.id().equals(TraderyPayloads.BellInfoPayload.TYPE)).findFirst().orElseThrow();
        TraderyPayloads.BellInfoPayload info = TraderyPayloads.BellInfoPayload.STREAM_CODEC.decode(answer.buf());
        assertEquals(bell, info.pos());
        assertTrue(info.known(), "the bell's village is known");
        host.stop();
    }
}
