/*
 * Checks that enabling logs startup and writes config.yml. It also checks that stopping during a
 * restart countdown and a pending teleport removes the boss bar and clears the action bar.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartStopTest extends PluginHarness {

    @Test
    void enablesFromPluginYmlAndCleansUpOnStop() throws Exception {
        start();
        shows(String.join("\n", out), "[server] Starting plugin VoidCraft, version 1.0.0", "[VoidCraft] VoidCraft enabled!");
        assertTrue(data("config.yml").isFile());

        String stop = run("join Alice", "op Alice", "Alice /voidcraft admin", "Alice click 1", "Alice click 3", "Alice click 1",
                "Alice /sethome", "Alice /home Home1", "tick 20", "stop");
        // The last expected string needs the boss bar removal, the empty action bar and the
        // disable log to appear together in that order.
        shows(stop, "[Alice bossbar] Server restarting in 10 minutes", "[Alice actionbar] [TELEPORTING: 2s]",
                "[Alice bossbar] removed\n[Alice actionbar] \n[VoidCraft] VoidCraft disabled.");
    }
}
