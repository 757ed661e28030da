/*
 * Starts the plug-in once and checks that enabling finishes without any printed exception. It also
 * checks that the three commands have executors from the plug-in's own package, that config.yml
 * and messages.yml are written complete, and that a console command gets an answer.
 */
package eu.fenvilix.mrultimateshop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    File root;

    @Test
    void enableRunsToItsEndAndTheConsoleIsAnswered() throws Exception {
        try (TestServer t = TestServer.start(root)) {
            String log = t.output();
            assertTrue(log.contains("MrUltimateShop enabled!"), log);
            assertFalse(log.contains("Exception"), log);
            for (String name : new String[] {"mus", "shop", "cshop"}) {
                // The executor's class name must start with the plug-in's package.
                String executor = t.server.getPluginCommand(name).getExecutor().getClass().getName();
                assertTrue(executor.startsWith("eu.fenvilix.mrultimateshop."), executor);
            }
            YamlConfiguration config = YamlConfiguration.loadConfiguration(t.dataFile("config.yml"));
            // Shows that first start writes this default of 0.00001.
            assertEquals(0.00001, config.getDouble("MrUltimateShop.Features.Demand-Tracking.Price-Change-Per-Transaction"));
            assertTrue(config.contains("MrUltimateShop.Features.Increase-Decrease-Buy-Prices-According-To-Demand"));
            // messages.yml must not contain the Missing message placeholder.
            assertFalse(Files.readString(t.dataFile("messages.yml").toPath()).contains("Missing message"));

            String answer = t.run("mus list");
            assertTrue(answer.contains("Available shops:"), answer);
        }
    }
}
