/*
 * Locks dimensions through the admin menu and checks the result. Non-admins in a locked dimension
 * are moved to spawn and kept out, both while online and when they rejoin. The admin stays where
 * she is, and the lock is saved in config.yml. A last case checks where players go when spawn
 * itself lies in a locked dimension.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class DimensionLockTest extends PluginHarness {

    @Test
    void lockMovesNonAdminsOutAndKeepsThemOut() throws Exception {
        start();
        // Carol quits while in the End, so she is offline when it is locked and is handled only at
        // her next join.
        run("join Alice", "op Alice", "join Bob", "join Carol", "Bob move 0.5 64 0.5 world_nether",
                "Alice move 0.5 64 0.5 world_nether", "Carol move 0.5 64 0.5 world_the_end", "quit Carol");
        // Button 8 opens the dimension page. The expectations show button 2 is the Nether and
        // button 3 the End.
        shows(run("Alice /voidcraft admin", "Alice click 8", "Alice click 2", "show Bob", "show Alice"),
                "[Bob] This dimension has been locked by an administrator. You have been moved to spawn.",
                "[Alice] 🔥 Nether locked.", "2) 🔥 Nether — LOCKED", "Bob: world 0.5 64.0 0.5", "Alice: world_nether 0.5 64.0 0.5");
        // The lock is written to config.yml on disk under dimension-lock.nether.
        assertTrue(YamlConfiguration.loadConfiguration(data("config.yml")).getBoolean("dimension-lock.nether"));

        // Bob's later move into the Nether is refused, and he stays at overworld spawn.
        shows(run("Bob move 3 64 3 world_nether", "tick 1", "show Bob"), "[Bob] That dimension is currently locked.", "Bob: world 0.5 64.0 0.5");
        // The End is locked while Carol is offline, so she is moved to spawn when she joins.
        shows(run("Alice /voidcraft admin", "Alice click 8", "Alice click 3", "join Carol", "tick 1", "show Carol"),
                "[Carol] That dimension is currently locked. You have been moved to spawn.", "Carol: world 0.5 64.0 0.5");
        // Clicking the Nether a second time unlocks it, so Bob enters with no message at all.
        hides(run("Alice /voidcraft admin", "Alice click 8", "Alice click 2", "Bob move 3 64 3 world_nether", "tick 1"), "[Bob]");
        // With the overworld locked, spawn lies in a locked dimension: Bob goes to the first open one.
        shows(run("Alice move 0.5 64 0.5 world", "Alice /setspawn", "Bob move 3 64 3 world", "Alice /voidcraft admin", "Alice click 8", "Alice click 1", "show Bob"),
                "Bob: world_nether 0.5 64.0 0.5");
    }
}
