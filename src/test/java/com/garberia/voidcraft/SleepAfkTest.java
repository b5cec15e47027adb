/*
 * Checks that the players-sleeping-percentage rule tracks who is AFK, reading the rule from the
 * world dump after each scripted step.
 */
package com.garberia.voidcraft;

import org.junit.jupiter.api.Test;

class SleepAfkTest extends PluginHarness {

    private static final String RULE = "rule players-sleeping-percentage ";

    @Test
    void sleepingRuleLeavesIdlePlayersOutUntilTheyMove() throws Exception {
        start("afk.timeout-seconds", 1);
        shows(run("join Alice", "join Bob", "show world"), RULE + 50);
        shows(run("wait 2.1", "show world"), RULE + 0);
        // With Alice active and Bob idle, the expected rule is 50 × 1/2 = 25.
        shows(run("Alice move 1 64 1", "tick 1", "show world"), RULE + 25);
        shows(run("quit Alice", "tick 1", "show world"), RULE + 0);
        shows(run("Bob say back", "tick 1", "show world"), RULE + 50);
    }

    @Test
    void spectatorsAreLeftOutEntirely() throws Exception {
        start("afk.timeout-seconds", 1);
        run("join Alice", "Alice gamemode spectator", "join Bob", "wait 2.1");
        // Spectator Alice is not counted, so only Carol of Bob and Carol is active: 50 × 1/2 = 25.
        shows(run("join Carol", "show world"), RULE + 25);
    }

    @Test
    void afkPlayersCountWhenNotIgnoredAndTheRuleIsCappedAt100() throws Exception {
        start("afk.timeout-seconds", 1, "sleep.ignore-afk", false, "sleep.percentage-required", 150);
        run("join Bob", "wait 2.1");
        // Idle players count when AFK is not ignored, so 150 × 2/2 = 150, which is held to 100.
        shows(run("join Carol", "show world"), RULE + 100);
    }
}
