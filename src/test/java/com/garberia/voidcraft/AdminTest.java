/*
 * Drives the admin menu with console lines and checks what the plugin prints. It covers refusing a
 * non-op, the player actions, scheduling and cancelling a shutdown, a shutdown that really stops
 * the server, and the information and ToS record pages. Each test starts its own server. panel
 * reopens the menu before each click sequence, so every sequence starts from the top page.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class AdminTest extends PluginHarness {

    /**
     * Opens /voidcraft admin as Alice, then runs each item in turn. A bare number becomes a click
     * on that button; anything else runs unchanged as a console line. Outputs are joined one per
     * line, and the output of opening the menu is left out.
     */
    private String panel(String... clicks) throws InterruptedException {
        run("Alice /voidcraft admin");
        String s = "";
        for (String click : clicks) s += run(click.matches("\\d+") ? "Alice click " + click : click) + "\n";
        return s;
    }

    @Test
    void onlyAdminsOpenThePanel() throws Exception {
        start();
        shows(run("join Bob", "Bob /voidcraft admin", "Bob /voidcraft"),
                "[Bob] You don't have permission to use the admin menu.", "[Bob] Usage: /voidcraft admin");
        // Bob is op only while the panel opens. After deop, his click on button 13 is expected not
        // to show Server Status.
        hides(run("op Bob", "Bob /voidcraft admin", "deop Bob", "Bob click 13"), "[Bob dialog] Server Shutdown");
    }

    @Test
    void playerActions() throws Exception {
        start();
        // Bob takes fall damage so the heal has health to restore. The two players stand at
        // different points so the teleport actions can be told apart.
        run("join Alice", "op Alice", "join Bob", "Bob hurt fall", "Alice move 10 64 10", "Bob move 20 64 20");
        shows(panel("2"), "[Alice dialog] Players\n  Online players\n  1) 👤 Alice\n  2) 👤 Bob");
        shows(panel("2", "2", "1") + run("show Bob"), "[Alice] Healed Bob", "health 20.0/20.0");
        shows(panel("2", "2", "5") + run("show Bob"), "SPECTATOR");
        // Button 6 brings Alice to Bob at 20 64 20. Button 7, after Alice walks back to 10 64 10,
        // brings Bob to her.
        shows(panel("2", "2", "6") + run("show Alice"), "Alice: world 20.0 64.0 20.0");
        run("Alice move 10 64 10");
        shows(panel("2", "2", "7") + run("show Bob"), "Bob: world 10.0 64.0 10.0");
        shows(panel("2", "2", "8"), "[Bob kicked] Kicked by an administrator.");
    }

    @Test
    void scheduleAndCancelAShutdown() throws Exception {
        start();
        run("join Alice", "op Alice");
        // An unreadable time is refused. 1h30m is 90 minutes, shown in the broadcast and on the
        // boss bar at progress 1.00.
        shows(panel("1", "3", "Alice input time abc", "1"), "[Alice] Invalid time format. Use: 30s, 10m, 1h, 1h30m etc.");
        shows(panel("1", "3", "Alice input time 1h30m", "Alice input reason Update", "1"),
                "[server] SERVER SHUTDOWN in 90 minutes — Update", "[Alice bossbar] Server restarting in 90 minutes — Update 1.00",
                "4) ❌ Cancel Shutdown");
        shows(panel("1", "3", "1"), "[Alice] A shutdown is already scheduled.");
        // Time has passed since scheduling, so the status page shows 89m 59s, one second under the
        // 90 minutes set.
        shows(panel("13", "3"), "[Alice dialog] Server Status", "Shutdown: 89m 59s — Update");
        shows(panel("1", "4"), "[Alice bossbar] removed", "[server] SERVER SHUTDOWN CANCELLED");
    }

    @Test
    void scheduledShutdownStopsTheServer() throws Exception {
        start();
        run("join Alice", "op Alice");
        // wait 2.5 ticks in real time past the 1-second delay, so the scheduled stop has run and
        // the plugin is disabled.
        shows(panel("1", "3", "Alice input time 1s", "1", "wait 2.5"), "[server] SERVER IS SHUTTING DOWN!", "[VoidCraft] VoidCraft disabled.");
        assertFalse(server.isRunning());
    }

    @Test
    void informationMenusBroadcastAndToSRecords() throws Exception {
        start("terms-of-service.enabled", true);
        // Bob accepts and stays online: his file is written at join, so the records list him.
        run("join Bob", "tick 10", "Bob click 1", "join Carol", "quit Carol", "join Alice", "op Alice");
        // Spawn is set at Alice's join point, 0.5 64 0.5, and the spawn page then shows that point
        // with a 32-block radius.
        shows(panel("4", "1", "tick 1", "3"), "[Alice] Spawn has been set!", "World: world  X: 0.5  Y: 64.0  Z: 0.5", "Radius: 32 blocks");
        shows(panel("5"), "Combat: Enabled  |  Duration: 20s  |  In combat: 0");
        shows(panel("6", "2"), "Current cooldown: 20 seconds");
        shows(panel("7", "2"), "Alice: HUD=ON Combat=ON Safezone=ON TpCooldown=ON TpLock=ON");
        shows(panel("9", "2"), "[Alice] Configuration saved to disk.");
        shows(panel("10"), "VoidCraft v1.0.0", "Minecraft: 1.21.8");
        shows(panel("11", "Alice input message Hello all", "1"), "[server] [VoidCraft] Hello all");
        // Confirming the broadcast with no message typed is expected to be refused.
        shows(panel("11", "1"), "[Alice] Message cannot be empty.");
        shows(panel("12"), "Accepted: 1 players", "✔ Bob", "✘ Carol");
        // Searching for bo lists Bob, and button 2 opens his record.
        String search = panel("12", "1", "Alice input tos_search_query bo", "1", "2");
        shows(search, "ToS Records — \"bo\"", "[Alice dialog] ToS — Bob\n  Status: Accepted\n  Username: Bob");
        // Only the output after the search title is checked, because the unfiltered list earlier
        // in the same string does list Carol.
        hides(search.substring(search.indexOf("ToS Records — ")), "✘ Carol");
    }
}
