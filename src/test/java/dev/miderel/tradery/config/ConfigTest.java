/*
 * Checks that the server config file is written with explanatory comments when missing and is then
 * read value by value, and that permissions and translated messages come out per player and per
 * failure reason. Each test runs on a host started in a temporary directory, and restoreDefaults
 * puts ServerConfig.DEFAULT back afterwards.
 */
package dev.miderel.tradery.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.miderel.tradery.api.FailReason;
import dev.miderel.tradery.command.Messages;
import dev.miderel.tradery.command.TraderyPermission;
import dev.miderel.tradery.platform.Platform;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;
import net.minecraft.server.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {

    @TempDir
    Path dir;

    @AfterEach
    void restoreDefaults() {
        // The server config is static state that other test classes read too, so whatever
        // loadServer or a test installed here must not leak into them.
        TraderyConfig.setServerForTests(ServerConfig.DEFAULT);
    }

    @Test
    void theServerOwnerConfiguresTheModThroughItsFile() throws Exception {
        // Starting and stopping the host gives the config directory; deleting the file afterwards
        // forces loadServer down its missing-file path, which writes the defaults.
        Main.start(dir, true).stop();
        Path file = FabricLoader.getInstance().getConfigDir().resolve("tradery-server.json");
        Files.deleteIfExists(file);

        assertEquals(ServerConfig.DEFAULT, TraderyConfig.loadServer(), "a missing file gives the defaults");
        String written = Files.readString(file);
        assertTrue(written.contains("// Share of every shop sale that goes to the server instead of the owner"), written);
        assertTrue(written.contains("// How often loaded villages count their villagers"), "the villages keys are explained too");

        // The replacements need the exact spacing of the written defaults; 7.5 is accepted, while
        // 5 ticks is outside the allowed range, so 600 stays.
        Files.writeString(file, written.replace("\"feePercent\": 2.0", "\"feePercent\": 7.5")
                .replace("\"censusIntervalTicks\": 600", "\"censusIntervalTicks\": 5"));
        ServerConfig read = TraderyConfig.loadServer();
        assertEquals(new BigDecimal("7.5"), read.vending().feePercent(), "a changed value is read");
        assertEquals(600, read.villages().censusIntervalTicks(), "a value out of its range is refused for the default");

        // Thresholds of 100 then 50 fail the levels check, which drops only that section back to
        // its default while the ore setting from the same file still applies.
        Files.writeString(file, "{\"villages\": {\"levels\": {\"thresholds\": [100, 50]}}, \"ore\": {\"enabled\": false}}");
        read = TraderyConfig.loadServer();
        assertEquals(VillagesConfig.DEFAULT.levels(), read.villages().levels(), "levels that fail their check are refused");
        assertFalse(read.ore().enabled(), "the rest of the file still applies");
    }

    @Test
    void operatorsHaveTheAdminPermissionAndEveryFailureHasItsMessage() {
        Main host = Main.start(dir, true);
        class_3222 op = host.join("Olga");
        class_3222 player = host.join("Pete");
        host.server.method_3760().method_14582(op.method_7334());

        assertTrue(Platform.get().hasPermission(op, TraderyPermission.ADMIN_VENDORS));
        assertFalse(Platform.get().hasPermission(player, TraderyPermission.ADMIN_VENDORS));
        assertTrue(Platform.get().hasPermission(player, TraderyPermission.SHOPS));

        assertEquals("Sold 8 to Pete", Messages.tr("tradery.test", "Sold %s to %s", 8, "Pete").getString());
        Set<String> messages = new HashSet<>();
        for (FailReason reason : FailReason.values()) {
            messages.add(Messages.failure(reason).getString());
        }
        // Two reasons sharing one text would shrink the set below the count of reasons.
        assertEquals(FailReason.values().length, messages.size(), "one message per reason");
        host.stop();
    }
}
