/*
 * Clicks each of the seven settings toggles once and checks that the dialog then shows all of them
 * OFF and that every key under settings in the player file is false. It also checks that button 8
 * closes the dialog, and that standing below Y 0 shows the restriction warning with Y to one
 * decimal.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest extends PluginHarness {

    @Test
    void eachToggleIsSavedAndShownAgain() throws Exception {
        start();
        shows(run("join Alice", "Alice /settings"), "[Alice dialog] Settings\n  Y Restriction: cannot teleport below Y=0  |  Your Y: 64.0\n"
                + "  1) HUD — ON", "7) Home Delete Confirm — ON", "8) Close (exit)");
        String s = "";
        // Only the last output is kept: the dialog reopened after the seventh click shows all
        // seven states.
        for (int button = 1; button <= 7; button++) s = run("Alice click " + button, "tick 1");
        shows(s, "1) HUD — OFF", "2) Combat Timer — OFF", "3) Safezone Indicator — OFF", "4) TP Cooldown — OFF",
                "5) TP Lock Indicator — OFF", "6) Teleport Sound — OFF", "7) Home Delete Confirm — OFF");
        YamlConfiguration file = YamlConfiguration.loadConfiguration(data("players/" + uuid("Alice") + ".yml"));
        // Goes over every key in the file's settings section, so a toggle saved under any key must
        // be false.
        for (String key : file.getConfigurationSection("settings").getKeys(false)) assertFalse(file.getBoolean("settings." + key), key);

        hides(run("Alice click 8", "tick 1"), "[Alice dialog]");
        // -3.44 is shown as -3.4, and the player is flagged as restricted.
        shows(run("Alice move 0.5 -3.44 0.5", "Alice /settings"), "Your Y: -3.4  ⚠ You are currently restricted.");
    }
}
