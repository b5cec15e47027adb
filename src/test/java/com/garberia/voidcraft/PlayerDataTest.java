/*
 * Checks that the player file under players/ holds every HUD and home setting as true by default,
 * plus a last-login time. It also checks that a combat-log message queued when a tagged player
 * quits is shown at the next join only.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PlayerDataTest extends PluginHarness {

    @Test
    void playerFileHoldsDefaultsAndQueuedMessageShowsOnceOnNextJoin() throws Exception {
        start();
        // Bob is tagged by Alice's hit and quits at once, which queues the combat-log message in
        // his file.
        run("join Alice", "join Bob", "tick 10", "Alice hit Bob", "quit Bob", "tick 1");
        YamlConfiguration file = YamlConfiguration.loadConfiguration(data("players/" + uuid("Bob") + ".yml"));
        for (String key : new String[]{"hud-enabled", "hud-combat-timer", "hud-safezone", "hud-tp-cooldown", "hud-tp-lock",
                "teleport-sound", "home-confirm-delete"}) {
            assertTrue(file.getBoolean("settings." + key), key);
        }
        assertTrue(file.getLong("stats.last-login") > 0);

        shows(run("join Bob", "tick 5"), "[Bob] You combat logged! You are TP locked for 15 minutes.");
        // The next rejoin shows nothing, so the message is shown once.
        hides(run("quit Bob", "join Bob", "tick 5"), "combat logged");
    }
}
