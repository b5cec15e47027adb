/*
 * Checks the welcome message shown shortly after joining, its team and invite lines, and how often
 * the tab-list header refreshes.
 */
package com.garberia.voidcraft;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class WelcomeMessageTest extends PluginHarness {

    @Test
    void welcomeShowsFirstTimeThenTheTimeSinceThePreviousVisit() throws Exception {
        start();
        shows(run("join Alice", "tick 10"), "Welcome back, Alice!", "Last seen: First time!", "Players: 1/20", "TPS: 20.0",
                "Admins Online: None", "Dimensions: Overworld  Nether  The End", "Kills: 0  Deaths: 0  K/D: 0.0",
                "Playtime: 0s", "💡 Use /sethome");

        run("quit Alice");
        YamlConfiguration file = YamlConfiguration.loadConfiguration(data("players/" + uuid("Alice") + ".yml"));
        // last-login holds epoch milliseconds, so setting it 61 000 ms back makes the next welcome
        // read 1 minute ago.
        file.set("stats.last-login", System.currentTimeMillis() - 61_000);
        file.save(data("players/" + uuid("Alice") + ".yml"));
        shows(run("op Alice", "join Alice", "tick 10"), "Last seen: 1 minute ago", "Admins Online: Alice", "💡 Join forces");
    }

    @Test
    void welcomeNamesTheTeamOrPendingInvites() throws Exception {
        start();
        run("join Alice", "join Bob", "Alice /team create", "Alice input team_name Void", "Alice input team_tag VW",
                "Alice click 1", "Alice /team", "Alice click 3", "Alice input player Bob", "Alice click 1");
        // Bob's invite stays pending across quit and rejoin and is counted in his welcome.
        shows(run("quit Bob", "join Bob", "tick 10"), "[Bob]   You have 1 pending team invite(s)!");
        shows(run("quit Alice", "join Alice", "tick 10"), "[Alice]   Team: Void [VW]");
    }

    @Test
    void tabListIsRefreshedEveryTwoSeconds() throws Exception {
        start();
        shows(run("join Alice", "tick 10"), "[Alice tablist] VoidCraft / 1 players online | Uptime: 0s  TPS: 20.0 / Your Team: None");
        // The first tablist line came within 10 ticks. Then 10 + 29 = 39 ticks bring no refresh,
        // and the 40th tick, two seconds at 20 ticks per second, does.
        String s = run("join Bob", "tick 29");
        hides(s, "[Alice tablist]");
        shows(run("tick 1"), "[Alice tablist] VoidCraft / 2 players online");
    }
}
