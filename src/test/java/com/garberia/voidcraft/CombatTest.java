/*
 * Checks combat tagging. A hit tags attacker and victim once, each with a message, and the tag
 * ends with another message. No tag starts inside the spawn safe zone. Quitting while tagged
 * brings a teleport lock that grows by 15 minutes each time.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CombatTest extends PluginHarness {

    @Test
    void hitTagsBothOnceAndTheTagEndsWithAMessage() throws Exception {
        start("combat.duration-seconds", 1);
        String s = run("join Alice", "join Bob", "Alice hit Bob", "Bob hit Alice");
        // Splitting on the message gives one part more than its count, so exactly one copy is
        // required even though Bob's hit back reaches Alice while she is already tagged.
        assertEquals(1, s.split("\\[Alice] You are now in combat for 1s\\.", -1).length - 1, s);
        shows(s, "[Bob] You are now in combat for 1s.");
        shows(run("wait 1.3"), "[Alice] You are no longer in combat.", "[Bob] You are no longer in combat.");

        // Bob dies while tagged, so his tag ends without the expiry message while Alice's still
        // expires.
        s = run("Alice hit Bob", "Bob die Alice", "wait 1.3");
        shows(s, "[Alice] You are no longer in combat.");
        hides(s, "[Bob] You are no longer in combat.");
    }

    @Test
    void noTagInsideSpawn() throws Exception {
        start();
        // Bob at 60 64 0 is outside spawn, but his hit on Alice inside it is cancelled.
        String s = run("join Alice", "op Alice", "Alice /setspawn", "join Bob", "Bob move 60 64 0", "Bob hit Alice");
        shows(s, "[Bob] You cannot attack players in a safe zone.", "Alice takes no damage from ENTITY_ATTACK (cancelled)");
        hides(s, "now in combat");
    }

    @Test
    void combatLoggingLocksTeleportsForLongerEachTime() throws Exception {
        start();
        run("join Alice", "join Bob");
        // Lock lengths for Bob's first, second and third combat log. Carol, who was never hit,
        // quits without any lock.
        for (int minutes : new int[]{15, 30, 45}) {
            shows(run("Alice hit Bob", "quit Bob", "tick 1", "join Bob", "tick 5"),
                    "[Bob] You combat logged! You are TP locked for " + minutes + " minutes.");
        }
        hides(run("join Carol", "quit Carol", "tick 1", "join Carol", "tick 5"), "[Carol] You combat logged!");
    }
}
