/*
 * Checks homes through commands, the home menu and homes.yml. It covers setting, teleporting to,
 * renaming and deleting a home; automatic HomeN names, the max-homes limit, the name rules and
 * renumbering; and the delete-confirm setting. It also checks that a home in a world that is not
 * loaded survives saving.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class HomesTest extends PluginHarness {

    @Test
    void setTeleportRenameAndDeleteThroughTheMenu() throws Exception {
        // Only the parent of data("x"), the plugin folder, is used; it is created so homes.yml can
        // be written before the server starts.
        data("x").getParentFile().mkdirs();
        // Alice's far home lies in world mining, which is not loaded. The last assert checks that
        // it is still in the file.
        Files.writeString(data("homes.yml").toPath(), "players:\n  " + uuid("Alice") + ":\n    far: {name: far, world: mining, x: 1.0, y: 70.0, z: 1.0}\n");
        start();
        // tick 60 lets the teleport delay pass before Alice's position is checked back at the join
        // point 0.5 64 0.5.
        shows(run("join Alice", "Alice /sethome base", "Alice move 40 64 40", "Alice /home base", "tick 60", "show Alice"),
                "[Alice] Home 'base' has been set!", "[Alice] Teleported to 'base'.", "Alice: world 0.5 64.0 0.5");
        // Slot 0 holds base's bed, and clicking it opens that home's action dialog.
        shows(run("Alice /home", "Alice slot 0"), "[Alice inventory] Your Homes (5)\n  0: RED_BED x1 \"base\"",
                "[Alice dialog] Home: base\n  What would you like to do?\n  1) Teleport\n  2) Rename\n  3) Delete\n  4) Back (exit)");
        shows(run("Alice click 2", "Alice input home_name camp", "Alice click 1"), "[Alice] Home renamed to camp!", "[Alice dialog] Home: camp");
        shows(run("Alice click 3", "Alice click 1", "tick 1"), "[Alice dialog] Delete Home",
                "[Alice] Home 'camp' has been deleted!", "[Alice inventory] Your Homes (5)\n  0-4: GRAY_BED x1 \"Empty Home\"");
        // The home in a world that is not loaded stays in the file.
        assertEquals("mining", YamlConfiguration.loadConfiguration(data("homes.yml")).getString("players." + uuid("Alice") + ".far.world"));
    }

    @Test
    void autoNamesLimitsNameRulesMovesAndRenumbering() throws Exception {
        // With max-homes 3, three bare /sethome calls create Home1 to Home3, and the fourth bare
        // call and the named one are refused.
        start("homes.max-homes", 3);
        shows(run("join Alice", "Alice /sethome", "Alice /sethome", "Alice /sethome", "Alice /sethome", "Alice /sethome extra"),
                "Home 'Home1' has been set!", "Home 'Home2' has been set!", "Home 'Home3' has been set!", "You can only have 3 homes!");
        // home3 matches Home3 whatever its case, so the existing home is moved instead of a new
        // one being made.
        shows(run("Alice move 9 64 9", "Alice /sethome home3"), "[Alice] Home 'Home3' has been moved!");
        // base! has a character that is not allowed, and the 21-letter name is over the length
        // limit.
        shows(run("Alice /sethome base!", "Alice /sethome abcdefghijklmnopqrstu"),
                "That home name contains invalid characters.", "Home name is too long.");
        // The rename dialog applies the name rules too, and a space is refused.
        shows(run("Alice /home", "Alice slot 0", "Alice click 2", "Alice input home_name my base", "Alice click 1"),
                "Spaces are not allowed in home names.");

        // Home2, still auto-named, becomes Home1; the moved Home3 is a custom home now and keeps its name.
        shows(run("Alice /delhome Home1", "Alice click 1", "Alice tab /home "), "[Alice tab] Home1, Home3");
        // A custom home named home1 holds that number, so renumbering skips it instead of overwriting it.
        shows(run("join Bob", "Bob /sethome home1", "Bob /sethome", "Bob /sethome", "Bob /delhome Home2", "Bob click 1", "Bob tab /home "),
                "[Bob tab] Home2, home1");
    }

    @Test
    void deleteFollowsTheHomeDeleteConfirmSetting() throws Exception {
        start();
        // By default /delhome asks for confirmation.
        shows(run("join Alice", "Alice /sethome", "Alice /sethome", "Alice /delhome Home1"), "[Alice dialog] Delete Home");
        // esc leaves the pending dialog, and /settings button 7 turns confirmation off. After that
        // both /delhome and the menu's Delete act at once.
        String s = run("Alice esc", "Alice /settings", "Alice click 7", "Alice /delhome Home1");
        shows(s, "[Alice] Home 'Home1' has been deleted!");
        hides(s, "[Alice dialog] Delete Home");
        s = run("Alice /home", "Alice slot 0", "Alice click 3", "tick 1");
        shows(s, "[Alice] Home 'Home1' has been deleted!", "[Alice inventory] Your Homes (5)\n  0-4: GRAY_BED");
        hides(s, "[Alice dialog] Delete Home");
    }
}
