/*
 * Drives the team system through its dialogs: the script opens /team, presses numbered buttons
 * with 'click' and fills named inputs with 'input'. It then checks chat, dialog text, tab-list
 * names and teams.yml. Cases cover creation rules, invites, team chat, friendly fire, role
 * priorities and permissions, a restart, and home, rename, leave and disband.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TeamTest extends PluginHarness {

    /** owner creates the team, invites each member, and each accepts. */
    private void team(String owner, String name, String tag, String... members) throws InterruptedException {
        run(owner + " /team create", owner + " input team_name " + name, owner + " input team_tag " + tag, owner + " click 1");
        for (String m : members) {
            // Button 3 of the team menu opens the invite form. The invitee's first click opens the
            // pending invite and the second accepts it, as the invite test below shows.
            run(owner + " /team", owner + " click 3", owner + " input player " + m, owner + " click 1", m + " click 1", m + " click 1");
        }
    }

    @Test
    void createWithNameAndTagRulesThenInfoAndTabListTag() throws Exception {
        start();
        run("join Alice", "join Bob");
        shows(run("Alice /team create", "Alice click 1"), "[Alice] Team name cannot be empty.");
        // A one-letter tag is refused. The next case shows a lowercase two-letter tag accepted and
        // shown uppercased as VW.
        shows(run("Alice /team create", "Alice input team_name Void", "Alice input team_tag v", "Alice click 1"),
                "[Alice] Tag must be 2–5 letters (A-Z, 0-9).");
        shows(run("Alice /team create", "Alice input team_name Void", "Alice input team_tag vw", "Alice click 1", "show Alice"),
                "[Alice] Team created: Void [VW]", "[Alice dialog] ⚔ Void", "list name: [VW] Alice");
        // Name checks ignore case, so 'void' clashes with the existing Void.
        shows(run("Bob /team create", "Bob input team_name void", "Bob input team_tag XY", "Bob click 1"), "[Bob] That team name is already taken.");
        shows(run("Bob /team create", "Bob input team_name Other", "Bob input team_tag VW", "Bob click 1"), "[Bob] That tag is already in use.");
        shows(run("Alice /team info"), "[Alice dialog] Team Information", "◆ Owner\n    • Alice");
        // A player outside any team gets the menu and browse dialogs, but info and unknown
        // subcommands are refused.
        shows(run("Bob /team info", "Bob /team menu", "Bob /team browse", "Bob /team invites", "Bob /team nonsense"),
                "[Bob] You are not in a team.", "[Bob dialog] ⚔ Teams", "[Bob dialog] Browse Teams\n  Browse existing teams.\n  1) ⚔ Void [VW] • 1 members",
                "You have no pending team invitations.", "[Bob] Unknown team command. Use /team.");
    }

    @Test
    void inviteAcceptDeclineChatAndFriendlyFire() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carol");
        team("Alice", "Void", "VW");
        shows(run("Alice /team", "Alice click 3", "Alice input player Bob", "Alice click 1"), "[Alice] Invitation sent to Bob.",
                "[Bob] You have been invited to join Void [VW]! Use /team to view.", "[Bob dialog] Pending Invitations");
        shows(run("Bob click 1", "Bob click 1"), "[Bob] You joined Void [VW]!", "[Alice] Bob joined the team.");
        // Button 2 on the opened invite declines it, so Carol stays out of the team.
        shows(run("Alice /team", "Alice click 3", "Alice input player Carol", "Alice click 1", "Carol click 1", "Carol click 2"),
                "[Carol] Invitation declined.");

        // Public chat shows the sender's team tag to others, here to non-member Carol.
        shows(run("Bob say hi"), "[Carol] [VW] Bob: hi");
        // /team chat switches Bob to team-only chat, which reaches Alice and Bob but not Carol.
        String s = run("Bob /team chat", "Bob say secret");
        shows(s, "[Alice] [Team] Bob: secret", "[Bob] [Team] Bob: secret");
        hides(s, "[Carol]");

        // Friendly fire starts off. Button 7 of the team menu turns it on, after which Alice's hit
        // deals damage.
        shows(run("Alice hit Bob"), "Bob takes no damage from ENTITY_ATTACK (cancelled)");
        shows(run("Alice /team", "Alice click 7", "Alice hit Bob"), "[Alice] Friendly Fire enabled.", "Bob takes 1.0 damage");
    }

    @Test
    void rolesFollowPriorities() throws Exception {
        start();
        run("join Alice", "join Bob", "join Carol", "join Dave");
        team("Alice", "Void", "VW", "Bob", "Carol", "Dave");
        // Member 3 is Carol; once she is an Officer, the list puts her second, just below the
        // owner.
        shows(run("Alice /team", "Alice click 2", "Alice click 3", "Alice click 1", "Alice click 1"), "[Carol] Your role is now Officer.",
                "[Alice dialog] Team Members\n  Select a member to manage them.\n  1) Alice • Owner\n  2) Carol • Officer");
        // Each promotion reorders the member list by role. After Dave also becomes an Officer, the
        // picks 3 and 4 below land on Dave and Bob.
        shows(run("Alice click 4", "Alice click 1", "Alice click 1"), "[Dave] Your role is now Officer.");
        shows(run("Alice click 4", "Alice click 1", "Alice click 3"), "[Alice dialog] Change Role", "[Alice dialog] Team Members");

        // Carol, an Officer, picks Dave, also an Officer, and is refused. The same equal-role rule
        // blocks the kick, while Bob, a Member, can be kicked and loses his tab-list tag.
        shows(run("Carol /team", "Carol click 2", "Carol click 3", "Carol click 1", "Carol click 1"),
                "[Carol] You cannot change the role of someone with an equal or higher role.");
        shows(run("Carol /team", "Carol click 2", "Carol click 3", "Carol click 2"), "[Carol] You cannot kick someone with an equal or higher role.");
        shows(run("Carol /team", "Carol click 2", "Carol click 4", "Carol click 2", "show Bob"),
                "[Bob] You were kicked from Void.", "[Carol] Player kicked.", "list name: Bob");

        // A new role named Builder gets priority 20 and sorts third, between Officer 50 and Member
        // 10.
        shows(run("Alice /team", "Alice click 4", "Alice click 4", "Alice input name Builder", "Alice click 1"), "3) Builder • Priority 20");
        // The owner's own priority is 100, so a value of 100 is refused because it is not below
        // it.
        shows(run("Alice click 3", "Alice click 2", "Alice input priority 100", "Alice click 1"),
                "[Alice] You cannot set a priority equal to or above your own (100).");
        shows(run("Alice /team", "Alice click 4", "Alice click 3", "Alice click 3", "Alice click 1"),
                "[Alice dialog] Permissions — Builder", "1) ✗ Invite Players", "1) ✓ Invite Players");
        // Button 4 on Builder deletes it, so the role list again ends with Officer, Member, Create
        // Role and Back.
        String roles = run("Alice /team", "Alice click 4", "Alice click 3", "Alice click 4");
        assertTrue(roles.endsWith("2) Officer • Priority 50\n  3) Member • Priority 10\n  4) Create Role\n  5) Back"), roles);

        // An officer who may manage roles edits none at or above their own.
        run("Alice /team", "Alice click 4", "Alice click 2", "Alice click 3", "Alice click 11");
        // Carol's edits of the Officer role, her own, are refused both for a permission toggle and
        // for a priority change, even one down to 10.
        shows(run("Carol /team", "Carol click 4", "Carol click 2", "Carol click 3", "Carol click 10"), "[Carol] You cannot edit a role equal to or above your own.");
        shows(run("Carol /team", "Carol click 4", "Carol click 2", "Carol click 2", "Carol input priority 10", "Carol click 1"),
                "[Carol] You cannot edit a role equal to or above your own.");
        // With the Member role deleted, a new member takes the lowest role left.
        run("Alice /team", "Alice click 4", "Alice click 3", "Alice click 4");
        run("Alice /team", "Alice click 3", "Alice input player Bob", "Alice click 1", "Bob click 1", "Bob click 1");
        // Bob lands under the same heading as Dave, the Officer role, the lowest role left.
        shows(run("Alice /team info"), "• Dave\n    • Bob");
    }

    @Test
    void aCustomRoleIsKeptAfterARestart() throws Exception {
        start();
        run("join Alice", "join Carol");
        team("Alice", "Void", "VW", "Carol");
        run("Alice /team", "Alice click 4", "Alice click 4", "Alice input name Builder", "Alice click 1");
        shows(run("Alice /team", "Alice click 2", "Alice click 2", "Alice click 1", "Alice click 2"), "[Carol] Your role is now Builder.");
        // Shutting down and starting again reloads teams from the data folder, so Carol's Builder
        // role must come back from disk.
        server.shutdown();
        start();
        shows(run("join Alice", "join Carol", "Alice /team info"), "◆ Builder\n    • Carol");
    }

    @Test
    void aHomeInAWorldThatIsNotLoadedStaysInTheFile() throws Exception {
        data("x").getParentFile().mkdirs();
        // Seeds teams.yml before start with a team home in a world named 'mining', which no script
        // step creates.
        Files.writeString(data("teams.yml").toPath(), "teams:\n  t1:\n    name: Void\n    tag: VW\n    owner: " + uuid("Alice")
                + "\n    members: {" + uuid("Alice") + ": owner}\n    home: {world: mining, x: 1.0, y: 70.0, z: 1.0}\n");
        start();
        // Toggling friendly fire makes the plugin save teams.yml, and the check below expects the
        // unknown world name to be written back unchanged.
        shows(run("join Alice", "Alice /team", "Alice click 7"), "[Alice] Friendly Fire enabled.");
        assertEquals("mining", YamlConfiguration.loadConfiguration(data("teams.yml")).getString("teams.t1.home.world"));
    }

    @Test
    void teamHomeRenameLeaveAndDisband() throws Exception {
        start();
        run("join Alice", "join Bob");
        team("Alice", "Void", "VW", "Bob");
        // Setting the team home adds a '[Team] <name>' entry to /home completion.
        shows(run("Alice /team", "Alice click 5", "Alice click 1", "Alice tab /home "), "[Alice] Team home set.", "[Alice tab] [Team] Void");
        // Alice walks away and uses the team home. The 60 ticks cover the countdown, after which
        // she is back where she set it, at 0.5 64 0.5.
        shows(run("Alice move 30 64 30", "Alice /team", "Alice click 5", "Alice click 1", "tick 60", "show Alice"),
                "[Alice] team home", "Alice: world 0.5 64.0 0.5");
        shows(run("Alice /team", "Alice click 8", "Alice input name Nova", "Alice click 1", "Alice tab /home "),
                "[Alice] Team renamed to Nova.", "[Alice tab] [Team] Nova");
        // The owner is refused leaving, while Bob leaves and loses his tag in the tab list.
        shows(run("Alice /team leave", "Bob /team leave", "show Bob"), "[Alice] The owner cannot leave.",
                "[Bob] You left Nova.", "[Alice] Bob left the team.", "list name: Bob");
        String s = run("Alice /team disband", "Alice tab /home ");
        shows(s, "[Alice] Team Nova was disbanded.");
        // Once the team is disbanded, Alice's /home completion comes back empty, with no team
        // entry left.
        assertTrue(s.endsWith("[Alice tab] "), s);
    }
}
