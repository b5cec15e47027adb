/*
 * Checks the action bar. Each segment follows the player's own HUD settings, the admin switch
 * turns the HUD off and on for everyone, and a teleport countdown takes the bar's place until it
 * ends.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HudGuiTest extends PluginHarness {

    @Test
    void actionBarSegmentsFollowEachPlayersSettingsAndTheGlobalSwitch() throws Exception {
        // Delay 0 makes /home teleport at once and start the 20-second cooldown seen in the bar.
        // Combat lasts 30 seconds.
        start("teleport.delay-seconds", 0, "combat.duration-seconds", 30);
        run("join Alice", "op Alice", "Alice /setspawn", "Alice /sethome base", "Alice /home base", "tick 4");
        // Segments are joined by " | ". /settings button 4 then hides the cooldown segment.
        assertEquals("[SAFEZONE] | [TP: 20s]", player("Alice").getActionBar());
        run("Alice /settings", "Alice click 4", "tick 4");
        assertEquals("[SAFEZONE]", player("Alice").getActionBar());

        // Bob and Carol fight at x 50 and 51, away from spawn, so both are tagged. Carol quits
        // while tagged and rejoins, which adds a TP lock.
        run("join Bob", "join Carol", "Bob move 50 64 0", "Carol move 51 64 0", "Bob hit Carol", "quit Carol", "tick 1", "join Carol", "tick 4");
        assertEquals("[COMBAT: 30s]", player("Bob").getActionBar());
        // The pattern allows 14 or 15 minutes, since the 15-minute lock starts counting down at
        // once.
        assertTrue(player("Carol").getActionBar().matches("\\[COMBAT: \\d+s] \\| \\[TP LOCK: 1[45]m \\d+s]"), player("Carol").getActionBar());
        run("Carol /settings", "Carol click 2", "tick 4");
        assertTrue(player("Carol").getActionBar().matches("\\[TP LOCK: 1[45]m \\d+s]"), player("Carol").getActionBar());

        // Admin button 7 then 1 turns the HUD off, so Alice's move prints no action bar. The
        // second toggle turns it back on, and Alice, away from spawn with no timers, gets an empty
        // bar.
        run("Alice /voidcraft admin", "Alice click 7", "Alice click 1", "tick 4");
        hides(run("Alice move 50 64 50", "tick 8"), "[Alice actionbar]");
        run("Alice /voidcraft admin", "Alice click 7", "Alice click 1", "tick 4");
        assertEquals("", player("Alice").getActionBar());
    }

    @Test
    void teleportCountdownReplacesTheBarUntilItEnds() throws Exception {
        start();
        // Alice moves away from her home, so tick 24 into the teleport the countdown shows 2
        // seconds left. After her next move and 20 more ticks, the bar is empty.
        run("join Alice", "Alice /sethome base", "Alice move 9 64 9", "Alice /home base", "tick 24");
        assertEquals("[TELEPORTING: 2s]", player("Alice").getActionBar());
        run("Alice move 1 64 1", "tick 20");
        assertEquals("", player("Alice").getActionBar());
    }
}
