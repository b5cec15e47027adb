/*
 * Checks delayed teleports: a countdown on the action bar, then sound and a cooldown after
 * arrival. It also checks refusals and cancellations for being below Y=0, already teleporting,
 * moving, combat and a TP lock after rejoining.
 */
package com.garberia.voidcraft;

import org.junit.jupiter.api.Test;

class TeleportTest extends PluginHarness {

    @Test
    void countdownOnTheHudThenTeleportSoundAndCooldown() throws Exception {
        start("teleport.sound.enabled", true);
        run("join Alice", "Alice /sethome base", "Alice move 30 64 30");
        shows(run("Alice /home base", "tick 20"), "[Alice] Teleporting in 3 seconds. Don't move!", "[Alice actionbar] [TELEPORTING: 2s]");
        // At 20 ticks per second, 20 + 40 = 60 ticks make up the 3-second delay, so the teleport
        // lands here and the 20-second cooldown starts.
        shows(run("tick 40", "show Alice"), "[Alice actionbar] [TELEPORTING: 0s]",
                "[Alice sound] minecraft:entity.enderman.teleport 1.0 1.0", "[Alice] Teleported to 'base'.",
                "[Alice actionbar] [TP: 20s]", "Alice: world 0.5 64.0 0.5");
        shows(run("Alice /home base"), "[Alice] You must wait 20 seconds before teleporting again.");
    }

    @Test
    void refusalsAndCancellations() throws Exception {
        start("teleport.cooldown-seconds", 0, "combat.duration-seconds", 1);
        run("join Alice", "join Bob", "Alice /sethome base", "Bob /sethome b");
        shows(run("Alice move 0.5 -5 0.5", "Alice /home base"), "[Alice] You cannot teleport from below Y=0.");
        shows(run("Alice move 0.5 64 0.5", "Alice /home base", "Alice /home base"), "[Alice] You are already teleporting.");
        shows(run("Alice move 3 64 3", "tick 20"), "[Alice] Teleport cancelled — you moved.");
        shows(run("Bob /home b", "Alice hit Bob", "tick 20"), "[Bob] Teleport cancelled — you entered combat.");
        shows(run("Bob /home b"), "[Bob] You cannot teleport while in combat.");
        // Bob quits while still tagged in combat, and on rejoining he finds a TP lock counting
        // down.
        shows(run("quit Bob", "tick 1", "join Bob", "wait 1.1", "Bob /home b"), "[Bob] You are TP locked for another 89");
    }
}
