/*
 * Checks the counting and display of player stats: kills, deaths, ratio, blocks, other players'
 * stats for ops only, the top lists, and the stats file written at quit. It also checks that a
 * cancelled block break is not counted.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PlayerStatsTest extends PluginHarness {

    @Test
    void countsShowsAndSaves() throws Exception {
        start();
        // Bob dies once to Alice and once on his own, giving Alice one kill and Bob two deaths.
        // Alice's 1 kill over 0 deaths is expected to show as 1.0.
        run("join Alice", "op Alice", "join Bob", "Alice place 5 64 5 stone", "Alice break 5 64 5", "Bob die Alice", "Bob die");
        shows(run("Alice /stats"), "Stats: Alice", "Kills:         1", "Deaths:        0", "K/D Ratio:     1.0",
                "Blocks Broken: 1", "Blocks Placed: 1");
        shows(run("Alice /stats Bob"), "Stats: Bob", "Deaths:        2");
        shows(run("Bob /stats Alice"), "[Bob] You don't have permission to view other players' stats.");
        shows(run("Alice /stats Nobody"), "[Alice] Player not found or not online.");
        shows(run("Bob /top"), "Top Kills", "#1 Alice — 1 kills", "#2 Bob — 0 kills");
        // Playtime values vary, so only the two ranks are checked.
        shows(run("Bob /top playtime"), "Top Playtime", "#1 ", "#2 ");
        // deaths is not an accepted list, so the usage line is shown.
        shows(run("Bob /top deaths"), "[Bob] Usage: /top [kills|playtime]");

        // Quitting writes Alice's stats to stats/<uuid>.yml.
        run("quit Alice");
        YamlConfiguration file = YamlConfiguration.loadConfiguration(data("stats/" + uuid("Alice") + ".yml"));
        assertEquals("Alice", file.getString("name"));
        assertEquals(1, file.getInt("kills"));
        assertEquals(1, file.getInt("blocks_broken"));
        assertEquals(1, file.getInt("blocks_placed"));
    }

    @Test
    void cancelledBreaksAreNotCounted() throws Exception {
        // With this setting, Alice's break at 1 63 1 inside spawn is cancelled, and her count must
        // stay at 0.
        start("spawn.protection.block-break", false);
        run("join Alice", "op Alice", "Alice /setspawn", "set world 1 63 1 stone", "Alice break 1 63 1");
        shows(run("Alice /stats"), "Blocks Broken: 0");
    }
}
