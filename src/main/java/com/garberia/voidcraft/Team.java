/*
 * Runs player teams on a Paper server. The /team command and dialog menus let players create
 * teams, invite and accept members, give out ranked roles that carry permission sets, keep a
 * shared home, and toggle friendly fire and team chat. All state lives in in-memory maps that are
 * loaded once from teams.yml at construction; save() writes them back in full after each change.
 * Every dialog button carries a custom-click key under one namespace, and onCustomClick decodes
 * that key, looks up the clicker's team and calls the matching open or action method, which
 * usually reopens the next menu itself. Per-player context maps carry the chosen role or member
 * from one dialog to the click on the next, and the chat and damage listeners read the same maps
 * to tag chat, route team chat and cancel hits between teammates.
 */
package com.garberia.voidcraft;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The constructor registers this single instance as an event listener, and command input reaches
 * it through onCommand, so both paths share the same maps below.
 */
public class Team implements Listener, CommandExecutor {

    private final JavaPlugin plugin;
    private final Messages messages;
    /**
     * Points at teams.yml inside the plugin's data folder; load() reads through teamsConfig and
     * save() writes back to this file.
     */
    private final File teamsFile;

    /**
     * Not final because save() replaces it with a fresh configuration on each call and keeps the
     * previous one only long enough to copy forward home sections that were never loaded.
     */
    private YamlConfiguration teamsConfig;

    /**
     * Team id to team data. Insertion order decides the order of the Browse Teams list and of the
     * teams in the saved file.
     */
    private final Map<String, TeamData> teams = new LinkedHashMap<>();
    /**
     * Reverse index from player to team id, read by getTeamOf. Create, accept, kick, leave and
     * disband change it together with the team's own member map, so the two agree on who belongs
     * where.
     */
    private final Map<UUID, String> playerTeam = new HashMap<>();
    /**
     * Invited player to the ids of the teams that invited them. These lists are saved under
     * "invites"; accept, decline and disband drop a player's entry once the player has no
     * invitations left.
     */
    private final Map<UUID, List<String>> pendingInvites = new HashMap<>();
    /**
     * Players whose ordinary chat goes to team chat. It is never saved, so every player starts
     * with team chat off after a restart, and handleQuit clears it on logout.
     */
    private final Set<UUID> teamChatOn = new HashSet<>();

    /**
     * Role id picked in the role editor, keyed by the viewing player. The name, priority,
     * permissions and delete clicks read it because their button keys carry no role id.
     */
    private final Map<UUID, String> roleEditContext = new HashMap<>();
    /**
     * Member picked in the member actions dialog, read by the change_role, setrole_ and kick
     * clicks to know whose entry to change.
     */
    private final Map<UUID, UUID> memberContext = new HashMap<>();
    /**
     * Role whose permission list was opened last, read by the permissions Back button to return to
     * that role's editor.
     */
    private final Map<UUID, String> permissionRoleContext = new HashMap<>();

    /**
     * Key.key splits this string at the colon, so a button key such as voidcraft:team/kick has the
     * value "team/kick". That is why the prefix checks in onCustomClick include "team/".
     */
    private static final String NS = "voidcraft:team/";

    private static final String PATH = "team/";

    /**
     * Prefix of the name under which a team home is mirrored into the owner's homes: a team named
     * Wolves gives "[Team] Wolves".
     */
    private static final String TEAM_HOME_PREFIX = "[Team] ";

    /**
     * Builds the full key for an action, e.g. k("kick") gives voidcraft:team/kick. Buttons and
     * handlers both use it, so a click only matches when both sides use the same action string.
     */
    private Key k(String path) {
        return Key.key(NS + path);
    }

    public Team(JavaPlugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;

        // Creates the data folder before teams.yml is resolved inside it, so the later save has a
        // parent directory to write into.
        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        this.teamsFile = new File(plugin.getDataFolder(), "teams.yml");
        // A missing teams.yml loads as an empty configuration, so the first start begins with no
        // teams instead of failing.
        this.teamsConfig = YamlConfiguration.loadConfiguration(teamsFile);

        // The maps are filled before the listeners are registered, so chat, damage and click
        // handlers never run against a half-loaded state.
        load();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console is turned away before the command name is checked, because every subcommand
        // acts on the sender as a player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        if (!command.getName().equalsIgnoreCase("team")) return false;

        // With no argument, or with "open" or "menu", the player gets the hub when teamless and
        // the team dashboard otherwise (see openTeamMenu).
        if (args.length == 0 || args[0].equalsIgnoreCase("open") || args[0].equalsIgnoreCase("menu")) {
            openTeamMenu(player);
        } else if (args[0].equalsIgnoreCase("create")) {
            openCreateTeam(player);
        } else if (args[0].equalsIgnoreCase("info")) {
            TeamData team = getTeamOf(player);
            if (team == null) player.sendMessage(Component.text("You are not in a team."));
            else openTeamInfo(player, team);
        } else if (args[0].equalsIgnoreCase("disband")) {
            disbandTeam(player);
        } else if (args[0].equalsIgnoreCase("leave")) {
            leaveTeam(player);
        } else if (args[0].equalsIgnoreCase("chat")) {
            handleTeamChatToggle(player);
        } else if (args[0].equalsIgnoreCase("invites")) {
            openPendingInvites(player);
        } else if (args[0].equalsIgnoreCase("browse")) {
            openBrowseTeams(player);
        } else {
            player.sendMessage(Component.text("Unknown team command. Use /team."));
        }
        return true;
    }

    /**
     * Each constant is a permission flag that a role holds or lacks; TeamData.hasPermission tests
     * one before each team action. Declaration order is the order of the toggle buttons in the
     * permissions dialog.
     */
    public enum TeamRole {
        INVITE,
        KICK,
        SET_HOME,
        DELETE_HOME,
        PROMOTE,
        DEMOTE,
        CHAT,
        TELEPORT_HOME,
        RENAME,
        DISBAND,
        MANAGE_ROLES,
        TRANSFER_OWNERSHIP;

        /**
         * Label shown on the permission toggle buttons; the exhaustive switch needs a case for
         * every constant, so a new constant must get a label here.
         */
        public String displayName() {
            return switch (this) {
                case INVITE -> "Invite Players";
                case KICK -> "Kick Members";
                case SET_HOME -> "Set Team Home";
                case DELETE_HOME -> "Delete Team Home";
                case PROMOTE -> "Promote Members";
                case DEMOTE -> "Demote Members";
                case CHAT -> "Team Chat";
                case TELEPORT_HOME -> "Teleport to Home";
                case RENAME -> "Rename Team";
                case DISBAND -> "Disband Team";
                case MANAGE_ROLES -> "Manage Roles";
                case TRANSFER_OWNERSHIP -> "Transfer Ownership";
            };
        }

        /**
         * Lower-case form used inside toggleperm_ button keys, e.g. SET_HOME becomes set_home.
         * togglePermission upper-cases it back for valueOf, while the file stores name()
         * unchanged.
         */
        public String keyName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A named role with a priority and a set of permissions. Priority is the rank that the member,
     * role and permission actions compare: a player may only act on members and roles whose
     * priority is strictly below their own role's.
     */
    public static class CustomRole {
        private String id;
        private String name;
        private int priority;
        private final EnumSet<TeamRole> permissions = EnumSet.noneOf(TeamRole.class);

        public CustomRole(String id, String name, int priority) {
            this.id = id;
            this.name = name;
            this.priority = priority;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getPriority() {
            return priority;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Returns the live set, not a copy. The default role setup, load and togglePermission
         * change it in place, and those changes are what save writes out.
         */
        public EnumSet<TeamRole> getPermissions() {
            return permissions;
        }

        public boolean hasPermission(TeamRole permission) {
            return permissions.contains(permission);
        }
    }

    /**
     * A team's members map each player to a role id, and roles maps that id to a CustomRole. The
     * id is the only link between them, so a member whose id has no role entry holds no
     * permissions.
     */
    public static class TeamData {
        private String id;
        private String name;
        private String tag;
        private UUID owner;
        private final Map<UUID, String> members = new LinkedHashMap<>();
        private final Map<String, CustomRole> roles = new LinkedHashMap<>();
        private Location home;
        private boolean friendlyFire = false;

        public TeamData(String id, String name, String tag, UUID owner) {
            this.id = id;
            this.name = name;
            this.tag = tag;
            this.owner = owner;
            // Every new instance starts with the three default roles and the owner seated as
            // "owner". load() clears the members right afterwards so that the file decides who
            // belongs.
            createDefaultRoles();
        }

        private void createDefaultRoles() {
            // Defaults: Owner at 100 with every permission, Officer at 50 with all but RENAME,
            // DISBAND, MANAGE_ROLES and TRANSFER_OWNERSHIP, and Member at 10 with only CHAT.
            CustomRole ownerRole = new CustomRole("owner", "Owner", 100);
            ownerRole.getPermissions().addAll(EnumSet.allOf(TeamRole.class));

            CustomRole officerRole = new CustomRole("officer", "Officer", 50);
            officerRole.getPermissions().addAll(EnumSet.of(
                    TeamRole.INVITE,
                    TeamRole.KICK,
                    TeamRole.SET_HOME,
                    TeamRole.DELETE_HOME,
                    TeamRole.PROMOTE,
                    TeamRole.DEMOTE,
                    TeamRole.CHAT,
                    TeamRole.TELEPORT_HOME
            ));

            CustomRole memberRole = new CustomRole("member", "Member", 10);
            memberRole.getPermissions().add(TeamRole.CHAT);

            // Insertion order here (owner, officer, member) is also the order in which the roles
            // are written to the file.
            roles.put("owner", ownerRole);
            roles.put("officer", officerRole);
            roles.put("member", memberRole);

            members.put(owner, "owner");
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public String getTag() { return tag; }
        public UUID getOwner() { return owner; }
        public Map<UUID, String> getMembers() { return members; }
        public Map<String, CustomRole> getRoles() { return roles; }
        public Location getHome() { return home; }
        public boolean isFriendlyFire() { return friendlyFire; }

        public void setHome(Location home) { this.home = home; }
        public void setFriendlyFire(boolean f) { this.friendlyFire = f; }
        public void setName(String n) { this.name = n; }
        public void setTag(String t) { this.tag = t; }
        public void setOwner(UUID u) { this.owner = u; }

        /**
         * Two-step lookup, player to role id to role. It returns null for non-members and for a
         * role id that no longer exists.
         */
        public CustomRole getRoleData(UUID uuid) {
            String roleId = members.get(uuid);
            if (roleId == null) return null;
            return roles.get(roleId);
        }

        /**
         * Non-members get false, so each permission check also works as a membership check.
         */
        public boolean hasPermission(UUID uuid, TeamRole role) {
            CustomRole r = getRoleData(uuid);
            return r != null && r.hasPermission(role);
        }

        /**
         * Tag VCF gives "[VCF] ". The trailing space lets callers put it straight in front of a
         * player name.
         */
        public String formattedTag() {
            return "[" + tag + "] ";
        }
    }

    private void load() {
        // Clearing first makes load a full replace of the in-memory state rather than a merge.
        teams.clear();
        playerTeam.clear();
        pendingInvites.clear();

        if (!teamsConfig.isConfigurationSection("teams")) return;

        for (String id : teamsConfig.getConfigurationSection("teams").getKeys(false)) {
            String path = "teams." + id;

            // A missing name falls back to the section key and a missing tag to "???". A team
            // without an owner, or with an owner that is not a valid UUID, is skipped along with
            // its members and home.
            String name = teamsConfig.getString(path + ".name", id);
            String tag = teamsConfig.getString(path + ".tag", "???");
            String ownerStr = teamsConfig.getString(path + ".owner");
            if (ownerStr == null) continue;

            UUID owner;
            try {
                owner = UUID.fromString(ownerStr);
            } catch (IllegalArgumentException e) {
                continue;
            }

            TeamData team = new TeamData(id, name, tag, owner);
            // The constructor seated the owner; clearing here makes the file's member list the one
            // that counts.
            team.getMembers().clear();

            // A role in the file updates the default role with the same id or adds a new one.
            // Default roles absent from the file survive because the role map is not cleared. Each
            // loaded role's permissions are replaced as a whole, a missing priority becomes 10,
            // and unknown permission names are dropped.
            if (teamsConfig.isConfigurationSection(path + ".roles")) {
                for (String rId : teamsConfig.getConfigurationSection(path + ".roles").getKeys(false)) {
                    String rp = path + ".roles." + rId;
                    String rName = teamsConfig.getString(rp + ".name", rId);
                    int priority = teamsConfig.getInt(rp + ".priority", 10);

                    CustomRole role = team.getRoles().get(rId);
                    if (role == null) {
                        role = new CustomRole(rId, rName, priority);
                        team.getRoles().put(rId, role);
                    }
                    role.setName(rName);
                    role.setPriority(priority);
                    role.getPermissions().clear();

                    for (String p : teamsConfig.getStringList(rp + ".permissions")) {
                        try {
                            role.getPermissions().add(TeamRole.valueOf(p));
                        } catch (IllegalArgumentException ignored) {
                        }
                    }
                }
            }

            // Keys that are not valid UUIDs are skipped. A member whose stored role id is not
            // among the team's roles is given "member".
            if (teamsConfig.isConfigurationSection(path + ".members")) {
                for (String uStr : teamsConfig.getConfigurationSection(path + ".members").getKeys(false)) {
                    try {
                        UUID uuid = UUID.fromString(uStr);
                        String role = teamsConfig.getString(path + ".members." + uStr, "member");
                        if (!team.getRoles().containsKey(role)) role = "member";
                        team.getMembers().put(uuid, role);
                        playerTeam.put(uuid, id);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            // If the member list lacked the owner, the owner is put back with the owner role.
            if (!team.getMembers().containsKey(owner)) {
                team.getMembers().put(owner, "owner");
            }

            String worldName = teamsConfig.getString(path + ".home.world");
            // A home is only restored when its world is loaded now. Otherwise the home stays null
            // in memory and save() copies the raw section forward.
            if (worldName != null) {
                World w = Bukkit.getWorld(worldName);
                if (w != null) {
                    team.setHome(new Location(
                            w,
                            teamsConfig.getDouble(path + ".home.x"),
                            teamsConfig.getDouble(path + ".home.y"),
                            teamsConfig.getDouble(path + ".home.z"),
                            (float) teamsConfig.getDouble(path + ".home.yaw"),
                            (float) teamsConfig.getDouble(path + ".home.pitch")
                    ));
                }
            }

            // Friendly fire is off unless the file turns it on.
            team.setFriendlyFire(teamsConfig.getBoolean(path + ".friendly-fire", false));

            teams.put(id, team);
        }

        // Invites are read after every team is loaded, so the filter sees all team ids. Ids of
        // teams that no longer exist are dropped, and a player left with none gets no entry.
        // Copying into an ArrayList matters because Stream.toList is unmodifiable, and later
        // invite and accept calls add to and remove from these lists.
        if (teamsConfig.isConfigurationSection("invites")) {
            for (String uStr : teamsConfig.getConfigurationSection("invites").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uStr);
                    List<String> inv = teamsConfig.getStringList("invites." + uStr);
                    List<String> valid = new ArrayList<>(inv.stream().filter(teams::containsKey).toList());
                    if (!valid.isEmpty()) {
                        pendingInvites.put(uuid, valid);
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }

    /**
     * Builds the whole file afresh from memory, so anything not written here disappears from disk:
     * disbanded teams, kicked members and used-up invitations.
     */
    private void save() {
        YamlConfiguration old = teamsConfig;
        teamsConfig = new YamlConfiguration();

        for (TeamData team : teams.values()) {
            String path = "teams." + team.getId();
            teamsConfig.set(path + ".name", team.getName());
            teamsConfig.set(path + ".tag", team.getTag());
            // The owner is stored as a UUID string, which load parses back and uses to skip teams
            // it cannot read.
            teamsConfig.set(path + ".owner", team.getOwner().toString());

            for (Map.Entry<UUID, String> m : team.getMembers().entrySet()) {
                teamsConfig.set(path + ".members." + m.getKey(), m.getValue());
            }

            // Every role is written, defaults included, with its permissions as enum names that
            // load passes to valueOf.
            for (CustomRole role : team.getRoles().values()) {
                String rp = path + ".roles." + role.getId();
                teamsConfig.set(rp + ".name", role.getName());
                teamsConfig.set(rp + ".priority", role.getPriority());
                teamsConfig.set(rp + ".permissions", role.getPermissions().stream()
                        .map(Enum::name)
                        .toList());
            }

            teamsConfig.set(path + ".friendly-fire", team.isFriendlyFire());

            // Yaw and pitch are floats on Location and are widened to double here; load narrows
            // them back to float.
            if (team.getHome() != null && team.getHome().getWorld() != null) {
                Location loc = team.getHome();
                teamsConfig.set(path + ".home.world", loc.getWorld().getName());
                teamsConfig.set(path + ".home.x", loc.getX());
                teamsConfig.set(path + ".home.y", loc.getY());
                teamsConfig.set(path + ".home.z", loc.getZ());
                teamsConfig.set(path + ".home.yaw", (double) loc.getYaw());
                teamsConfig.set(path + ".home.pitch", (double) loc.getPitch());
            } else if (Bukkit.getWorld(old.getString(path + ".home.world", "")) == null) {
                // A home in a world that is not loaded was not read, and stays in the file as it was
                teamsConfig.set(path + ".home", old.get(path + ".home"));
            }
        }

        // Each player's list is stored under invites.<uuid>; a player with no entry in the map
        // leaves nothing in the file.
        for (Map.Entry<UUID, List<String>> e : pendingInvites.entrySet()) {
            teamsConfig.set("invites." + e.getKey(), e.getValue());
        }

        // A failed write is only logged. The in-memory changes stay, so the next successful save
        // still writes them.
        try {
            teamsConfig.save(teamsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save teams.yml");
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------
    // Queries / accessors
    // ---------------------------------------------------------------

    public TeamData getTeamOf(Player player) {
        // Null-safe: a null player gives null instead of failing on getUniqueId.
        return player == null ? null : getTeamOf(player.getUniqueId());
    }

    /**
     * Resolves through the reverse index. The result is null when the player has no team or the
     * index names a team id that is not in the map.
     */
    public TeamData getTeamOf(UUID uuid) {
        String id = playerTeam.get(uuid);
        return id == null ? null : teams.get(id);
    }

    public TeamData getTeamById(String id) {
        return teams.get(id);
    }

    public Collection<TeamData> allTeams() {
        // A read-only view over the live map, so it shows later additions and disbands rather than
        // a snapshot.
        return Collections.unmodifiableCollection(teams.values());
    }

    public boolean isTeamChatOn(Player p) {
        return p != null && teamChatOn.contains(p.getUniqueId());
    }

    /**
     * Called after every change of membership, so the tab list shows the aqua tag in front of the
     * white name, e.g. "[VCF] " followed by the name, for members only.
     */
    public void updateTabName(Player player) {
        TeamData team = getTeamOf(player);
        if (team == null) {
            player.playerListName(null);
        } else {
            player.playerListName(Component.text(team.formattedTag(), NamedTextColor.AQUA)
                    .append(Component.text(player.getName(), NamedTextColor.WHITE)));
        }
    }

    public void handleJoin(Player player) {
        // Joining only refreshes the tab name. Team chat is never restored, because handleQuit
        // clears it.
        updateTabName(player);
    }

    public void handleQuit(Player player) {
        // Drops all session-only state for the player, so a returning player starts with team chat
        // off and no stale role or member selection.
        UUID uuid = player.getUniqueId();
        teamChatOn.remove(uuid);
        roleEditContext.remove(uuid);
        memberContext.remove(uuid);
        permissionRoleContext.remove(uuid);
    }

    // ---------------------------------------------------------------
    // Menus
    // ---------------------------------------------------------------

    public void openTeamMenu(Player player) {
        // Teamless players get the hub, members get their team's dashboard; the "hub" click also
        // lands here.
        TeamData team = getTeamOf(player);
        if (team == null) {
            openTeamHub(player);
        } else {
            openTeamDashboard(player, team);
        }
    }

    private void openTeamHub(Player player) {
        // The count covers every stored invitation of the player.
        int inv = getPendingInviteCount(player);
        showMenu(player, "⚔ Teams",
                List.of(DialogBody.plainMessage(Component.text(
                        "You are not currently in a team.\n\nCreate your own team, view invitations, or browse existing teams."))),
                List.of(
                        button("Create Team", "create_team"),
                        button("Pending Invites (" + inv + ")", "pending_invites"),
                        button("Browse Teams", "browse_teams")
                ));
    }

    /**
     * Buttons depend on the viewer's role. Team Info, Members, Team Home and Leave always appear,
     * and Friendly Fire appears only to the owner whatever their role's permissions. Each click
     * handler checks permissions again, so hiding a button is not the only guard.
     */
    private void openTeamDashboard(Player player, TeamData team) {
        boolean chatOn = teamChatOn.contains(player.getUniqueId());
        List<DialogBody> bodies = List.of(DialogBody.plainMessage(Component.text(
                "⚔ " + team.getName() + " ⚔  [" + team.getTag() + "]\n\n"
                        + "Members: " + team.getMembers().size() + "\n"
                        + "Owner: " + getPlayerName(team.getOwner()) + "\n"
                        + "Team Home: " + (team.getHome() != null ? "Set" : "Not Set") + "\n"
                        + "Friendly Fire: " + (team.isFriendlyFire() ? "ON" : "OFF") + "\n"
                        + "Team Chat: " + (chatOn ? "ON" : "OFF"))));

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(button("Team Info", "team_info"));
        buttons.add(button("Members", "members"));

        if (team.hasPermission(player.getUniqueId(), TeamRole.INVITE)) {
            buttons.add(button("Invite Players", "invite"));
        }
        if (team.hasPermission(player.getUniqueId(), TeamRole.MANAGE_ROLES)) {
            buttons.add(button("Roles & Permissions", "roles"));
        }
        buttons.add(button("Team Home", "home"));
        if (team.hasPermission(player.getUniqueId(), TeamRole.CHAT)) {
            buttons.add(button((chatOn ? "✓ " : "") + "Team Chat", "chat"));
        }
        if (player.getUniqueId().equals(team.getOwner())) {
            buttons.add(button("Friendly Fire: " + (team.isFriendlyFire() ? "ON" : "OFF"), "toggle_ff"));
        }
        if (team.hasPermission(player.getUniqueId(), TeamRole.RENAME)) {
            buttons.add(button("Rename Team", "rename"));
        }
        // Leave is shown even to the owner; leaveTeam refuses the owner with a message.
        buttons.add(button("Leave Team", "leave"));
        if (team.hasPermission(player.getUniqueId(), TeamRole.DISBAND)) {
            buttons.add(button("Disband Team", "disband"));
        }
        showMenu(player, "⚔ " + team.getName(), bodies, buttons);
    }

    private void openCreateTeam(Player player) {
        // The input limits (32 and 5 characters) only shape the dialog; createTeam validates both
        // values again.
        showInputMenu(player, "Create Team",
                List.of(DialogBody.plainMessage(Component.text(
                        "Choose a name and a short tag for your team.\n\n"
                                + "Tag: 2–5 uppercase letters shown in chat and tab list.\n"
                                + "Example name: VoidCraft  Tag: VCF"))),
                List.of(
                        DialogInput.text("team_name", Component.text("Team Name"))
                                .labelVisible(true)
                                .maxLength(32)
                                .build(),
                        DialogInput.text("team_tag", Component.text("Team Tag (2-5 letters)"))
                                .labelVisible(true)
                                .maxLength(5)
                                .build()
                ),
                List.of(button("Create", "create_confirm"), button("Back", "hub")));
    }

    /**
     * Checks run in order: non-blank name, name length after trimming, non-blank tag, cleaned tag
     * length, not already in a team, then name and tag unique across all teams ignoring case.
     */
    private void createTeam(Player player, String name, String tag) {
        if (name == null || name.isBlank()) {
            player.sendMessage(Component.text("Team name cannot be empty."));
            return;
        }
        name = name.trim();
        if (name.length() > 32) {
            player.sendMessage(Component.text("Team name is too long (max 32)."));
            return;
        }
        if (tag == null || tag.isBlank()) {
            player.sendMessage(Component.text("Team tag cannot be empty."));
            return;
        }
        // Trims, upper-cases and strips every character outside A-Z and 0-9, e.g. " v-c f "
        // becomes "VCF" (3, accepted) while "a!" becomes "A" (1, rejected).
        tag = tag.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        if (tag.length() < 2 || tag.length() > 5) {
            player.sendMessage(Component.text("Tag must be 2–5 letters (A-Z, 0-9)."));
            return;
        }
        if (getTeamOf(player) != null) {
            player.sendMessage(Component.text("You are already in a team."));
            return;
        }
        // A single pass checks both name and tag against each team, and the first conflict found
        // stops creation.
        for (TeamData other : teams.values()) {
            if (other.getName().equalsIgnoreCase(name)) {
                player.sendMessage(Component.text("That team name is already taken."));
                return;
            }
            if (other.getTag().equalsIgnoreCase(tag)) {
                player.sendMessage(Component.text("That tag is already in use."));
                return;
            }
        }
        // A random UUID without dashes gives 32 hex characters, which stays usable both as a YAML
        // key and as a suffix in button keys.
        String id = UUID.randomUUID().toString().replace("-", "");
        // The constructor seats the creator as owner with the default roles, so only the reverse
        // index needs adding by hand.
        TeamData team = new TeamData(id, name, tag, player.getUniqueId());
        teams.put(id, team);
        playerTeam.put(player.getUniqueId(), id);
        save();
        updateTabName(player);
        player.sendMessage(Component.text("Team created: " + name + " [" + tag + "]"));
        openTeamDashboard(player, team);
    }

    /**
     * The text lists members grouped by role in falling priority order, e.g. Owner (100), Officer
     * (50), Member (10). A role without members shows "No members".
     */
    private void openTeamInfo(Player player, TeamData team) {
        StringBuilder sb = new StringBuilder();
        sb.append("⚔ ").append(team.getName()).append(" [").append(team.getTag()).append("] ⚔\n\n");
        sb.append("Owner: ").append(getPlayerName(team.getOwner())).append("\n");
        sb.append("Members: ").append(team.getMembers().size()).append("\n");
        sb.append("Team Home: ").append(team.getHome() != null ? "Set" : "Not Set").append("\n");
        sb.append("Friendly Fire: ").append(team.isFriendlyFire() ? "ON" : "OFF").append("\n\n");
        sb.append("── Members by Role ──");

        List<CustomRole> sorted = new ArrayList<>(team.getRoles().values());
        sorted.sort(Comparator.comparingInt(CustomRole::getPriority).reversed());

        for (CustomRole role : sorted) {
            sb.append("\n\n◆ ").append(role.getName());
            boolean found = false;
            // Each role scans the full member map for entries holding its id. A member whose role
            // id matches no role appears under none of the headings.
            for (Map.Entry<UUID, String> m : team.getMembers().entrySet()) {
                if (role.getId().equals(m.getValue())) {
                    sb.append("\n  • ").append(getPlayerName(m.getKey()));
                    found = true;
                }
            }
            if (!found) sb.append("\n  • No members");
        }

        showMenu(player, "Team Information",
                List.of(DialogBody.plainMessage(Component.text(sb.toString()))),
                List.of(button("Members", "members"), button("Back", "dashboard")));
    }

    /**
     * Members are sorted by their role's priority, highest first. A member whose role id has no
     * entry counts as 0 and is labelled "Member".
     */
    private void openMembersMenu(Player player, TeamData team) {
        List<Map.Entry<UUID, String>> members = new ArrayList<>(team.getMembers().entrySet());
        members.sort((a, b) -> {
            CustomRole ra = team.getRoles().get(a.getValue());
            CustomRole rb = team.getRoles().get(b.getValue());
            return Integer.compare(rb != null ? rb.getPriority() : 0, ra != null ? ra.getPriority() : 0);
        });

        List<ActionButton> buttons = new ArrayList<>();
        for (Map.Entry<UUID, String> m : members) {
            CustomRole role = team.getRoles().get(m.getValue());
            buttons.add(button(
                    getPlayerName(m.getKey()) + " • " + (role != null ? role.getName() : "Member"),
                    "member_" + m.getKey()
            ));
        }
        buttons.add(button("Back", "dashboard"));
        showMenu(player, "Team Members",
                List.of(DialogBody.plainMessage(Component.text("Select a member to manage them."))),
                buttons);
    }

    private void openMemberActions(Player player, TeamData team, UUID member) {
        // Nothing happens when the chosen player has left the team since the list was drawn.
        if (!team.getMembers().containsKey(member)) return;
        // Remembers the target so that the next change_role, setrole_ or kick click knows whom to
        // act on.
        memberContext.put(player.getUniqueId(), member);
        CustomRole role = team.getRoleData(member);
        List<ActionButton> buttons = new ArrayList<>();
        // A player gets no role or kick buttons for themselves. The priority rules are not applied
        // here; setMemberRole and kickMember enforce them.
        if (!member.equals(player.getUniqueId())) {
            if (team.hasPermission(player.getUniqueId(), TeamRole.PROMOTE)
                    || team.hasPermission(player.getUniqueId(), TeamRole.DEMOTE)) {
                buttons.add(button("Change Role", "change_role"));
            }
            if (team.hasPermission(player.getUniqueId(), TeamRole.KICK)) {
                buttons.add(button("Kick", "kick"));
            }
        }
        buttons.add(button("Back", "members"));
        showMenu(player, "Member: " + getPlayerName(member),
                List.of(DialogBody.plainMessage(Component.text(
                        getPlayerName(member) + "\nRole: " + (role != null ? role.getName() : "Unknown")))),
                buttons);
    }

    private void openMemberRoleMenu(Player player, TeamData team, UUID member) {
        CustomRole actor = team.getRoleData(player.getUniqueId());
        if (actor == null) return;
        // Only roles strictly below the viewer's priority are offered. An officer (50) sees Member
        // (10) and a custom role at 20, but neither Officer nor Owner.
        List<CustomRole> assignable = team.getRoles().values().stream()
                .filter(r -> r.getPriority() < actor.getPriority())
                .sorted(Comparator.comparingInt(CustomRole::getPriority).reversed())
                .toList();
        List<ActionButton> buttons = new ArrayList<>();
        for (CustomRole role : assignable) {
            buttons.add(button(role.getName() + " • " + role.getPriority(), "setrole_" + role.getId()));
        }
        // member_back is handled at the end of onCustomClick and returns to the member list.
        buttons.add(button("Back", "member_back"));
        showMenu(player, "Change Role",
                List.of(DialogBody.plainMessage(Component.text("Choose a role for " + getPlayerName(member)))),
                buttons);
    }

    /**
     * Needs PROMOTE or DEMOTE, a priority strictly above both the member's current role and the
     * new role, and a target other than the owner. An officer (50) can move a member (10) to a
     * role at 20, but cannot touch another officer or grant Officer.
     */
    private void setMemberRole(Player player, TeamData team, UUID member, String roleId) {
        if (!team.hasPermission(player.getUniqueId(), TeamRole.PROMOTE)
                && !team.hasPermission(player.getUniqueId(), TeamRole.DEMOTE)) {
            return;
        }
        CustomRole newRole = team.getRoles().get(roleId);
        CustomRole actor = team.getRoleData(player.getUniqueId());
        CustomRole oldRole = team.getRoleData(member);
        if (newRole == null || actor == null || oldRole == null) return;
        // The owner's role is never changed here, even by someone whose priority would otherwise
        // allow it.
        if (member.equals(team.getOwner())) return;
        if (actor.getPriority() <= oldRole.getPriority()) {
            player.sendMessage(Component.text("You cannot change the role of someone with an equal or higher role."));
            return;
        }
        if (actor.getPriority() <= newRole.getPriority()) {
            player.sendMessage(Component.text("You cannot assign a role equal to or above your own."));
            return;
        }
        // The team stays the same, so only the role id in the member map changes and the reverse
        // index is left as it is.
        team.getMembers().put(member, roleId);
        save();
        // Only an online target is told; an offline member sees the new role the next time a menu
        // shows it.
        Player t = Bukkit.getPlayer(member);
        if (t != null) {
            t.sendMessage(Component.text("Your role is now " + newRole.getName() + "."));
        }
        openMembersMenu(player, team);
    }

    /**
     * Needs KICK and a priority strictly above the target's, and the owner can never be kicked. An
     * officer (50) can kick a member (10) but not another officer (50).
     */
    private void kickMember(Player player, TeamData team, UUID member) {
        if (!team.hasPermission(player.getUniqueId(), TeamRole.KICK)) return;
        if (member.equals(team.getOwner())) return;
        CustomRole actor = team.getRoleData(player.getUniqueId());
        CustomRole target = team.getRoleData(member);
        if (actor == null || target == null) return;
        if (actor.getPriority() <= target.getPriority()) {
            player.sendMessage(Component.text("You cannot kick someone with an equal or higher role."));
            return;
        }
        // The member is removed from the team map, the reverse index and team chat, so getTeamOf
        // returns null for them at once and their chat stops going to the team.
        team.getMembers().remove(member);
        playerTeam.remove(member);
        teamChatOn.remove(member);
        save();
        Player tp = Bukkit.getPlayer(member);
        if (tp != null) {
            tp.sendMessage(Component.text("You were kicked from " + team.getName() + "."));
            updateTabName(tp);
            // An online kicked player is dropped straight into the teamless hub.
            openTeamHub(tp);
        }
        player.sendMessage(Component.text("Player kicked."));
        openMembersMenu(player, team);
    }

    private void openRolesMenu(Player player, TeamData team) {
        // This is the only MANAGE_ROLES check on the way into the role editor; the later save
        // actions check it again through canManageRoles.
        if (!team.hasPermission(player.getUniqueId(), TeamRole.MANAGE_ROLES)) {
            player.sendMessage(Component.text("You do not have permission to manage roles."));
            return;
        }
        List<CustomRole> roles = new ArrayList<>(team.getRoles().values());
        roles.sort(Comparator.comparingInt(CustomRole::getPriority).reversed());
        List<ActionButton> buttons = new ArrayList<>();
        // Each role's key is "editrole_" plus its id, and role ids may contain underscores, so
        // onCustomClick takes everything after the prefix as the id.
        for (CustomRole role : roles) {
            buttons.add(button(role.getName() + " • Priority " + role.getPriority(), "editrole_" + role.getId()));
        }
        buttons.add(button("Create Role", "create_role"));
        buttons.add(button("Back", "dashboard"));
        showMenu(player, "Roles & Permissions",
                List.of(DialogBody.plainMessage(Component.text("Click a role to view or edit it."))),
                buttons);
    }

    private void openEditRoleDialog(Player player, TeamData team, String roleId) {
        CustomRole role = team.getRoles().get(roleId);
        if (role == null) return;
        // Recorded so that the follow-up buttons, whose keys carry no role id, know which role
        // they act on.
        roleEditContext.put(player.getUniqueId(), roleId);
        // The owner role gets only Permissions and Back, so its name and priority cannot be
        // changed from this menu.
        boolean isOwner = roleId.equals("owner");
        List<ActionButton> buttons = new ArrayList<>();
        if (!isOwner) {
            buttons.add(button("Edit Name", "role_edit_name"));
            buttons.add(button("Edit Priority", "role_edit_priority"));
        }
        buttons.add(button("Permissions", "role_permissions"));
        if (!isOwner) {
            buttons.add(button("Delete Role", "delete_role"));
        }
        buttons.add(button("Back", "roles"));
        showMenu(player, "Role: " + role.getName(),
                List.of(DialogBody.plainMessage(Component.text(
                        "◆ " + role.getName() + "\nPriority: " + role.getPriority() + "\n\n"
                                + (isOwner
                                ? "The Owner role always has all permissions and cannot be edited."
                                : "Click an option to edit this role.")))),
                buttons);
    }

    private void openEditRoleName(Player player, TeamData team) {
        // Without a recorded role, as after a quit clears the context, the click does nothing.
        String roleId = roleEditContext.get(player.getUniqueId());
        if (roleId == null) return;
        CustomRole role = team.getRoles().get(roleId);
        if (role == null) return;
        showInputMenu(player, "Edit Role Name",
                List.of(DialogBody.plainMessage(Component.text("Enter a new name for this role."))),
                List.of(
                        DialogInput.text("name", Component.text("Role Name"))
                                .labelVisible(true)
                                .initial(role.getName())
                                .maxLength(32)
                                .build()
                ),
                List.of(button("Save", "role_edit_name_confirm"), button("Back", "role_edit_back")));
    }

    /**
     * The role comes from roleEditContext, not from the button; blank names are refused and others
     * are stored trimmed.
     */
    private void saveRoleName(Player player, TeamData team, String newName) {
        if (!canManageRoles(player, team)) return;
        String roleId = roleEditContext.get(player.getUniqueId());
        if (roleId == null) return;
        CustomRole role = team.getRoles().get(roleId);
        if (role == null) return;
        if (newName == null || newName.isBlank()) {
            player.sendMessage(Component.text("Role name cannot be empty."));
            return;
        }
        role.setName(newName.trim());
        save();
        openEditRoleDialog(player, team, roleId);
    }

    private void openEditRolePriority(Player player, TeamData team) {
        String roleId = roleEditContext.get(player.getUniqueId());
        if (roleId == null) return;
        CustomRole role = team.getRoles().get(roleId);
        if (role == null) return;
        showInputMenu(player, "Edit Role Priority",
                List.of(DialogBody.plainMessage(Component.text("Enter a new priority (must be below your own role's priority)."))),
                List.of(
                        DialogInput.text("priority", Component.text("Priority"))
                                .labelVisible(true)
                                .initial(String.valueOf(role.getPriority()))
                                .maxLength(4)
                                .build()
                ),
                List.of(button("Save", "role_edit_priority_confirm"), button("Back", "role_edit_back")));
    }

    /**
     * The priority must parse as an integer, the role must sit strictly below the editor, and the
     * new value must stay strictly below the editor. An officer (50) editing a role at 20 may set
     * 30 but not 50, and "abc" or an empty field gives the number message.
     */
    private void saveRolePriority(Player player, TeamData team, String priorityStr) {
        if (!canManageRoles(player, team)) return;
        String roleId = roleEditContext.get(player.getUniqueId());
        if (roleId == null) return;
        CustomRole role = team.getRoles().get(roleId);
        if (role == null) return;
        int priority;
        try {
            // A missing input becomes "", which parseInt rejects, so a null response ends in the
            // same message as bad text.
            priority = Integer.parseInt(priorityStr == null ? "" : priorityStr.trim());
        } catch (NumberFormatException e) {
            player.sendMessage(Component.text("Priority must be a valid number."));
            return;
        }
        CustomRole actor = team.getRoleData(player.getUniqueId());
        // The owner role sits at 100 like its holder, so no one can change its priority this way
        // either.
        if (actor == null || actor.getPriority() <= role.getPriority()) {
            player.sendMessage(Component.text("You cannot edit a role equal to or above your own."));
            return;
        }
        if (priority >= actor.getPriority()) {
            player.sendMessage(Component.text(
                    "You cannot set a priority equal to or above your own (" + actor.getPriority() + ")."));
            return;
        }
        role.setPriority(priority);
        save();
        openEditRoleDialog(player, team, roleId);
    }

    private void openCreateRoleDialog(Player player, TeamData team) {
        // The priority field starts at 20, which lies below Officer (50) and above Member (10) in
        // the default ranking.
        showInputMenu(player, "Create Role",
                List.of(DialogBody.plainMessage(Component.text("Create a custom role."))),
                List.of(
                        DialogInput.text("name", Component.text("Role Name"))
                                .labelVisible(true)
                                .maxLength(32)
                                .build(),
                        DialogInput.text("priority", Component.text("Priority"))
                                .labelVisible(true)
                                .initial("20")
                                .maxLength(4)
                                .build()
                ),
                List.of(button("Create", "create_role_confirm"), button("Back", "roles")));
    }

    /**
     * The name must be non-blank and the priority an integer strictly below the creator's own. The
     * new role starts with no permissions.
     */
    private void createRole(Player player, TeamData team, String name, String priorityStr) {
        if (!canManageRoles(player, team)) return;
        if (name == null || name.isBlank()) {
            player.sendMessage(Component.text("Role name cannot be empty."));
            return;
        }
        int priority;
        try {
            priority = Integer.parseInt(priorityStr == null ? "" : priorityStr.trim());
        } catch (NumberFormatException e) {
            player.sendMessage(Component.text("Priority must be a number."));
            return;
        }
        CustomRole actor = team.getRoleData(player.getUniqueId());
        if (actor != null && priority >= actor.getPriority()) {
            player.sendMessage(Component.text("You cannot create a role equal to or above your own priority."));
            return;
        }
        // The id is the lower-cased name with every character outside a-z, 0-9 and underscore
        // turned into "_", taken before trimming: "Head Guard" gives head_guard and "Builder-2"
        // gives builder_2.
        String id = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        if (id.isBlank()) {
            id = "role_" + UUID.randomUUID().toString().substring(0, 6);
        }
        // Names that map to the same id clash, e.g. "Head Guard" and "head-guard", and the second
        // is refused as a duplicate.
        if (team.getRoles().containsKey(id)) {
            player.sendMessage(Component.text("A role with that name already exists."));
            return;
        }
        team.getRoles().put(id, new CustomRole(id, name.trim(), priority));
        save();
        openRolesMenu(player, team);
    }

    /**
     * Shows one toggle per permission in enum order, with a check or cross mark. Each key embeds
     * the role id and the permission key, so a toggle does not depend on the context maps.
     */
    private void openRolePermissions(Player player, TeamData team) {
        String roleId = roleEditContext.get(player.getUniqueId());
        if (roleId == null) {
            openRolesMenu(player, team);
            return;
        }
        CustomRole role = team.getRoles().get(roleId);
        if (role == null) {
            openRolesMenu(player, team);
            return;
        }
        // Recorded so that the Back button returns to this role's editor even if roleEditContext
        // has changed since.
        permissionRoleContext.put(player.getUniqueId(), roleId);
        boolean isOwner = roleId.equals("owner");
        List<ActionButton> buttons = new ArrayList<>();
        for (TeamRole perm : TeamRole.values()) {
            boolean enabled = role.hasPermission(perm);
            buttons.add(button(
                    (enabled ? "✓ " : "✗ ") + perm.displayName(),
                    "toggleperm_" + roleId + "." + perm.keyName()));
        }
        buttons.add(button("Back", "role_permissions_back"));
        showMenu(player, "Permissions — " + role.getName(),
                List.of(DialogBody.plainMessage(Component.text(
                        isOwner ? "Owner always has all permissions." : "Click a permission to toggle it ON or OFF."))),
                buttons);
    }

    /**
     * The owner role can never be toggled. For any other role the editor needs MANAGE_ROLES and a
     * priority strictly above the role's, and the permission key must name a constant.
     */
    private void togglePermission(Player player, TeamData team, String roleId, String permKeyName) {
        if (!canManageRoles(player, team)) return;
        if (roleId.equals("owner")) {
            player.sendMessage(Component.text("The Owner role always has all permissions."));
            openRolePermissions(player, team);
            return;
        }
        CustomRole role = team.getRoles().get(roleId);
        if (role == null) return;
        CustomRole actor = team.getRoleData(player.getUniqueId());
        if (actor == null || actor.getPriority() <= role.getPriority()) {
            player.sendMessage(Component.text("You cannot edit a role equal to or above your own."));
            return;
        }
        TeamRole perm;
        try {
            perm = TeamRole.valueOf(permKeyName.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return;
        }
        // Re-points the editor context at the toggled role, so Back and the edit buttons follow
        // the role whose permissions were just changed.
        roleEditContext.put(player.getUniqueId(), roleId);
        if (role.hasPermission(perm)) {
            role.getPermissions().remove(perm);
        } else {
            role.getPermissions().add(perm);
        }
        save();
        openRolePermissions(player, team);
    }

    /**
     * Reads and removes the recorded role in one step, so the context is used up even when the
     * deletion is refused, and a second click does nothing until the editor is reopened.
     */
    private void deleteRole(Player player, TeamData team) {
        if (!canManageRoles(player, team)) return;
        String roleId = roleEditContext.remove(player.getUniqueId());
        if (roleId == null) return;
        if (roleId.equals("owner")) {
            player.sendMessage(Component.text("The Owner role cannot be deleted."));
            return;
        }
        CustomRole role = team.getRoles().get(roleId);
        if (role == null) return;
        CustomRole actor = team.getRoleData(player.getUniqueId());
        if (actor == null || actor.getPriority() <= role.getPriority()) {
            player.sendMessage(Component.text("You cannot delete a role equal to or above your own."));
            return;
        }
        // The role is removed before lowestRole runs, so the deleted role can never be picked as
        // the fallback. With roles owner 100, officer 50, member 10 and recruit 5, deleting member
        // moves its holders to recruit.
        team.getRoles().remove(roleId);
        String fallback = lowestRole(team);
        for (Map.Entry<UUID, String> e : team.getMembers().entrySet()) {
            if (e.getValue().equals(roleId)) {
                e.setValue(fallback);
            }
        }
        save();
        openRolesMenu(player, team);
    }

    // The lowest role below Owner, or Owner when no other role is left
    private String lowestRole(TeamData team) {
        return team.getRoles().entrySet().stream()
                .filter(e -> !e.getKey().equals("owner"))
                .min(Comparator.comparingInt(e -> e.getValue().getPriority()))
                .map(Map.Entry::getKey)
                .orElse("owner");
    }

    private void openInviteDialog(Player player, TeamData team) {
        // This gate and the one in invitePlayer repeat the same INVITE check, so a player who
        // loses INVITE while the dialog is open still cannot send the invite.
        if (!team.hasPermission(player.getUniqueId(), TeamRole.INVITE)) {
            player.sendMessage(Component.text("You do not have permission to invite players."));
            return;
        }
        showInputMenu(player, "Invite Player",
                List.of(DialogBody.plainMessage(Component.text("Enter the username of the player you want to invite."))),
                List.of(
                        DialogInput.text("player", Component.text("Player Name"))
                                .labelVisible(true)
                                .maxLength(16)
                                .build()
                ),
                List.of(button("Send Invite", "invite_confirm"), button("Back", "dashboard")));
    }

    /**
     * The target must be online under that exact name, must not be the inviter, must not be in a
     * team, and must not already hold an invitation from this team.
     */
    private void invitePlayer(Player player, TeamData team, String targetName) {
        if (!team.hasPermission(player.getUniqueId(), TeamRole.INVITE)) {
            player.sendMessage(Component.text("You do not have permission to invite players."));
            return;
        }
        if (targetName == null || targetName.isBlank()) return;
        Player target = Bukkit.getPlayerExact(targetName.trim());
        if (target == null) {
            player.sendMessage(Component.text("That player is not online."));
            return;
        }
        if (target.equals(player)) {
            player.sendMessage(Component.text("You cannot invite yourself."));
            return;
        }
        if (getTeamOf(target) != null) {
            player.sendMessage(Component.text("That player is already in a team."));
            return;
        }
        // Creates the player's list on their first invitation; invitations from several teams
        // collect in the same list.
        List<String> invites = pendingInvites.computeIfAbsent(target.getUniqueId(), k -> new ArrayList<>());
        if (invites.contains(team.getId())) {
            player.sendMessage(Component.text("That player already has an invitation from this team."));
            return;
        }
        invites.add(team.getId());
        save();
        player.sendMessage(Component.text("Invitation sent to " + target.getName() + "."));
        target.sendMessage(Component.text(
                "You have been invited to join " + team.getName() + " [" + team.getTag() + "]! Use /team to view."));
        // Opens the invitation list on the target's screen straight away.
        openPendingInvites(target);
    }

    public int getPendingInviteCount(Player player) {
        // A player with no entry counts 0.
        return pendingInvites.getOrDefault(player.getUniqueId(), Collections.emptyList()).size();
    }

    private void openPendingInvites(Player player) {
        List<String> ids = pendingInvites.getOrDefault(player.getUniqueId(), Collections.emptyList());
        List<ActionButton> buttons = new ArrayList<>();
        // Iterates a copy. Ids whose team no longer exists get no button but still count in the
        // message text.
        for (String tid : new ArrayList<>(ids)) {
            TeamData t = teams.get(tid);
            if (t != null) {
                buttons.add(button("⚔ " + t.getName() + " [" + t.getTag() + "]", "inviteview_" + tid));
            }
        }
        buttons.add(button("Back", "hub"));
        showMenu(player, "Pending Invitations",
                List.of(DialogBody.plainMessage(Component.text(
                        ids.isEmpty() ? "You have no pending team invitations." : "You have " + ids.size() + " pending invitation(s)."))),
                buttons);
    }

    /**
     * The key suffix is taken as a team id; an unknown id opens nothing.
     */
    private void openInviteView(Player player, String teamId) {
        TeamData team = teams.get(teamId);
        if (team == null) return;
        showMenu(player, "Team Invitation",
                List.of(DialogBody.plainMessage(Component.text(
                        "You have been invited to join:\n\n⚔ " + team.getName() + " [" + team.getTag() + "]\n"
                                + "Owner: " + getPlayerName(team.getOwner()) + "\n"
                                + "Members: " + team.getMembers().size()))),
                List.of(
                        button("Accept", "accept_" + teamId),
                        button("Decline", "decline_" + teamId),
                        button("Back", "pending_invites")
                ));
    }

    /**
     * The invitation is removed first, and remove returning false stops a click for a team that
     * did not invite the player. Every failure path after that saves, so the used invitation stays
     * gone from the file.
     */
    private void acceptInvite(Player player, String teamId) {
        List<String> invites = pendingInvites.get(player.getUniqueId());
        if (invites == null || !invites.remove(teamId)) return;
        TeamData team = teams.get(teamId);
        if (team == null) {
            save();
            return;
        }
        if (getTeamOf(player) != null) {
            save();
            player.sendMessage(Component.text("You are already in a team."));
            return;
        }
        // The limit comes from config teams.max-members (default 10) and counts the owner. With 10
        // members and the default, the eleventh acceptance is refused.
        int max = plugin.getConfig().getInt("teams.max-members", 10);
        if (team.getMembers().size() >= max) {
            save();
            player.sendMessage(Component.text("That team is full."));
            return;
        }
        // New members take the Member role; once it is deleted, the role deleteRole gives its holders
        String role = team.getRoles().containsKey("member") ? "member" : lowestRole(team);
        team.getMembers().put(player.getUniqueId(), role);
        playerTeam.put(player.getUniqueId(), teamId);
        // Other invitations stay stored and can still be opened, but accepting one is refused
        // later because the player is now in a team.
        if (invites.isEmpty()) {
            pendingInvites.remove(player.getUniqueId());
        }
        save();
        updateTabName(player);
        player.sendMessage(Component.text("You joined " + team.getName() + " [" + team.getTag() + "]!"));
        announceTeam(team, player.getName() + " joined the team.");
        openTeamDashboard(player, team);
    }

    /**
     * Declining tolerates a missing invitation and still saves and confirms.
     */
    private void declineInvite(Player player, String teamId) {
        List<String> invites = pendingInvites.get(player.getUniqueId());
        if (invites != null) {
            invites.remove(teamId);
            if (invites.isEmpty()) {
                pendingInvites.remove(player.getUniqueId());
            }
        }
        save();
        player.sendMessage(Component.text("Invitation declined."));
        openPendingInvites(player);
    }

    private void openBrowseTeams(Player player) {
        List<ActionButton> buttons = new ArrayList<>();
        // Lists every team in the order it was added. Each key is "browse_" plus the team id,
        // which onCustomClick routes to openBrowseTeamInfo.
        for (TeamData team : teams.values()) {
            buttons.add(button(
                    "⚔ " + team.getName() + " [" + team.getTag() + "] • " + team.getMembers().size() + " members",
                    "browse_" + team.getId()));
        }
        buttons.add(button("Back", "hub"));
        showMenu(player, "Browse Teams",
                List.of(DialogBody.plainMessage(Component.text(
                        teams.isEmpty() ? "There are currently no teams." : "Browse existing teams."))),
                buttons);
    }

    private void openBrowseTeamInfo(Player player, String teamId) {
        TeamData team = teams.get(teamId);
        if (team == null) return;
        showMenu(player, "Team",
                List.of(DialogBody.plainMessage(Component.text(
                        "⚔ " + team.getName() + " [" + team.getTag() + "]\n\n"
                                + "Owner: " + getPlayerName(team.getOwner()) + "\n"
                                + "Members: " + team.getMembers().size()))),
                List.of(button("Back", "browse_teams")));
    }

    /**
     * The name depends on the current team name, so it must be computed before a rename to find
     * the old entry.
     */
    private String teamHomeName(TeamData team) {
        return TEAM_HOME_PREFIX + team.getName();
    }

    private void openHomeMenu(Player player, TeamData team) {
        List<ActionButton> buttons = new ArrayList<>();
        // Teleport and Delete only show when a home exists; Set Home shows to any player with
        // SET_HOME.
        if (team.getHome() != null && team.hasPermission(player.getUniqueId(), TeamRole.TELEPORT_HOME)) {
            buttons.add(button("Teleport", "teleport_home"));
        }
        if (team.hasPermission(player.getUniqueId(), TeamRole.SET_HOME)) {
            buttons.add(button("Set Home Here", "set_home"));
        }
        if (team.getHome() != null && team.hasPermission(player.getUniqueId(), TeamRole.DELETE_HOME)) {
            buttons.add(button("Delete Home", "delete_home"));
        }
        buttons.add(button("Back", "dashboard"));
        showMenu(player, "Team Home",
                List.of(DialogBody.plainMessage(Component.text(
                        team.getHome() == null ? "Your team does not have a home set." : "Team home is set."))),
                buttons);
    }

    private void setTeamHome(Player player, TeamData team) {
        if (!team.hasPermission(player.getUniqueId(), TeamRole.SET_HOME)) return;
        // Cloning gives the team its own Location, so later changes to the player's position
        // cannot move the stored home.
        Location loc = player.getLocation().clone();
        team.setHome(loc);
        save();
        // The home is only mirrored into the owner's homes when the plugin is a VoidCraft with a
        // homes component; otherwise it lives only in teams.yml.
        if (plugin instanceof VoidCraft vc && vc.getHomes() != null) {
            vc.getHomes().setHomeDirectly(team.getOwner(), teamHomeName(team), loc);
        }
        player.sendMessage(Component.text("Team home set."));
        openHomeMenu(player, team);
    }

    private void deleteTeamHome(Player player, TeamData team) {
        if (!team.hasPermission(player.getUniqueId(), TeamRole.DELETE_HOME)) return;
        // The mirrored entry is removed by the current team name before the team home is cleared.
        if (plugin instanceof VoidCraft vc && vc.getHomes() != null) {
            vc.getHomes().deleteHomeByName(team.getOwner(), teamHomeName(team));
        }
        team.setHome(null);
        save();
        player.sendMessage(Component.text("Team home deleted."));
        openHomeMenu(player, team);
    }

    private void teleportTeamHome(Player player, TeamData team) {
        if (!team.hasPermission(player.getUniqueId(), TeamRole.TELEPORT_HOME)) return;
        if (team.getHome() == null) {
            player.sendMessage(Component.text("Your team has no home."));
            return;
        }
        // Teleports to a copy of the home. When the VoidCraft teleport is used and returns
        // normally, the direct teleport below is skipped; if it throws, or is not available, the
        // player is teleported straight there.
        Location loc = team.getHome().clone();
        if (plugin instanceof VoidCraft vc && vc.getTeleport() != null) {
            try {
                vc.getTeleport().teleport(player, loc, "team home");
                return;
            } catch (Exception ignored) {
            }
        }
        player.teleport(loc);
    }

    /**
     * Toggling needs membership and the CHAT permission. onAsyncChat checks both again on every
     * message, so losing the permission later turns team chat off.
     */
    private void handleTeamChatToggle(Player player) {
        TeamData team = getTeamOf(player);
        if (team == null) {
            player.sendMessage(Component.text("You are not in a team."));
            return;
        }
        if (!team.hasPermission(player.getUniqueId(), TeamRole.CHAT)) {
            player.sendMessage(Component.text("You do not have permission to use team chat."));
            return;
        }
        UUID uuid = player.getUniqueId();
        if (teamChatOn.contains(uuid)) {
            teamChatOn.remove(uuid);
            player.sendMessage(Component.text("Team chat disabled."));
        } else {
            teamChatOn.add(uuid);
            player.sendMessage(Component.text("Team chat enabled."));
        }
    }

    private void openRenameDialog(Player player, TeamData team) {
        if (!team.hasPermission(player.getUniqueId(), TeamRole.RENAME)) return;
        showInputMenu(player, "Rename Team",
                List.of(DialogBody.plainMessage(Component.text("Enter a new name for the team."))),
                List.of(
                        DialogInput.text("name", Component.text("Team Name"))
                                .labelVisible(true)
                                .initial(team.getName())
                                .maxLength(32)
                                .build()
                ),
                List.of(button("Rename", "rename_confirm"), button("Back", "dashboard")));
    }

    /**
     * The new name must differ, ignoring case, from every other team's name; the team may keep its
     * own name with different casing. The tag is left unchanged.
     */
    private void renameTeam(Player player, TeamData team, String newName) {
        if (!team.hasPermission(player.getUniqueId(), TeamRole.RENAME)) return;
        if (newName == null || newName.isBlank()) return;
        newName = newName.trim();
        for (TeamData other : teams.values()) {
            if (other == team) continue;
            if (other.getName().equalsIgnoreCase(newName)) {
                player.sendMessage(Component.text("That team name is already taken."));
                return;
            }
        }

        // The old mirrored home must be deleted before setName, because teamHomeName reads the
        // current name: renaming Wolves to Foxes removes "[Team] Wolves" and adds "[Team] Foxes"
        // at the same location.
        if (team.getHome() != null && plugin instanceof VoidCraft vc && vc.getHomes() != null) {
            vc.getHomes().deleteHomeByName(team.getOwner(), teamHomeName(team));
            team.setName(newName);
            vc.getHomes().setHomeDirectly(team.getOwner(), teamHomeName(team), team.getHome());
        } else {
            team.setName(newName);
        }
        save();
        // Refreshes the tab entry of every online member after the rename.
        for (UUID uuid : team.getMembers().keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            if (m != null) updateTabName(m);
        }
        player.sendMessage(Component.text("Team renamed to " + newName + "."));
        openTeamDashboard(player, team);
    }

    private void leaveTeam(Player player) {
        TeamData team = getTeamOf(player);
        if (team == null) {
            player.sendMessage(Component.text("You are not in a team."));
            return;
        }
        // The owner is refused; the team can only lose its owner through disbanding.
        if (team.getOwner().equals(player.getUniqueId())) {
            player.sendMessage(Component.text("The owner cannot leave. Transfer ownership or disband the team first."));
            return;
        }
        team.getMembers().remove(player.getUniqueId());
        playerTeam.remove(player.getUniqueId());
        teamChatOn.remove(player.getUniqueId());
        save();
        updateTabName(player);
        player.sendMessage(Component.text("You left " + team.getName() + "."));
        announceTeam(team, player.getName() + " left the team.");
        openTeamHub(player);
    }

    public void disbandTeam(Player player) {
        TeamData team = getTeamOf(player);
        if (team == null) return;
        // DISBAND comes from the role; among the default roles only Owner holds it.
        if (!team.hasPermission(player.getUniqueId(), TeamRole.DISBAND)) {
            player.sendMessage(Component.text("You do not have permission to disband the team."));
            return;
        }
        performDisband(team);
        openTeamHub(player);
    }

    /**
     * Shared by the player and admin paths. The mirrored home goes first while the team name is
     * still set, then each member is dropped from the index and team chat, and then the team's id
     * is purged from every invitation list before one save.
     */
    private void performDisband(TeamData team) {
        if (team.getHome() != null && plugin instanceof VoidCraft vc && vc.getHomes() != null) {
            vc.getHomes().deleteHomeByName(team.getOwner(), teamHomeName(team));
        }
        String name = team.getName();
        // Iterates a copy of the member keys while the indexes are changed; the team's own member
        // map is left as it is because the team is discarded.
        for (UUID uuid : new ArrayList<>(team.getMembers().keySet())) {
            playerTeam.remove(uuid);
            teamChatOn.remove(uuid);
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                p.sendMessage(Component.text("Team " + name + " was disbanded."));
                updateTabName(p);
            }
        }
        pendingInvites.values().forEach(list -> list.remove(team.getId()));
        // Players whose only invitation was from this team lose their entry entirely, as accept
        // and decline do.
        pendingInvites.entrySet().removeIf(e -> e.getValue().isEmpty());
        teams.remove(team.getId());
        save();
    }

    /**
     * Skips every permission check. It returns false only when no team has that id.
     */
    public boolean adminDisband(String teamId) {
        TeamData team = teams.get(teamId);
        if (team == null) return false;
        performDisband(team);
        return true;
    }

    // ---------------------------------------------------------------
    // Events
    // ---------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        // Runs at HIGHEST, after onChatTag at LOW. A stale flag for a player who left the team, or
        // who lost CHAT, is cleared here and the message goes to public chat unchanged.
        Player player = event.getPlayer();
        if (!isTeamChatOn(player)) return;
        TeamData team = getTeamOf(player);
        if (team == null) {
            teamChatOn.remove(player.getUniqueId());
            return;
        }
        if (!team.hasPermission(player.getUniqueId(), TeamRole.CHAT)) {
            teamChatOn.remove(player.getUniqueId());
            player.sendMessage(Component.text("You no longer have permission to use team chat. Team chat disabled."));
            return;
        }
        // Cancelling stops the public broadcast; the team copy is sent directly to each online
        // member, including the sender.
        event.setCancelled(true);
        // The prefix comes from config teams.chat-prefix (default "&b[Team] ") and uses ampersand
        // colour codes. The message is flattened to plain text, so "hello" from a member arrives
        // as the prefix followed by "<name>: hello".
        String prefix = plugin.getConfig().getString("teams.chat-prefix", "&b[Team] ");
        Component prefixComp = LegacyComponentSerializer.legacyAmpersand().deserialize(prefix);
        String raw = PlainTextComponentSerializer.plainText().serialize(event.message());
        Component formatted = prefixComp.append(Component.text(player.getName() + ": " + raw));
        for (UUID uuid : team.getMembers().keySet()) {
            Player m = Bukkit.getPlayer(uuid);
            if (m != null) m.sendMessage(formatted);
        }
    }

    /**
     * Gives members' public messages a renderer that puts the aqua team tag in front of the
     * display name, the same for every viewer. Team chat users are skipped because their messages
     * are cancelled later.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChatTag(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (isTeamChatOn(player)) return;
        TeamData team = getTeamOf(player);
        if (team == null) return;
        event.renderer(
                (source, sourceDisplayName, message, viewer) ->
                        Component.text(team.formattedTag(), NamedTextColor.AQUA)
                                .append(sourceDisplayName)
                                .append(Component.text(": "))
                                .append(message));
    }

    /**
     * Only cancels a hit when both the damaged entity and the damager are players of the same team
     * and the team has friendly fire off. A hit whose damager is any other entity passes through.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeamDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;
        if (!(event.getDamager() instanceof Player attacker)) return;
        TeamData at = getTeamOf(attacker);
        TeamData vt = getTeamOf(victim);
        if (at == null || vt == null) return;
        if (!at.getId().equals(vt.getId())) return;
        if (at.isFriendlyFire()) return;
        event.setCancelled(true);
    }

    // ---------------------------------------------------------------
    // Dialog custom clicks
    // ---------------------------------------------------------------

    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        // Only a click from an in-game connection resolves to a player (see getPlayer); other
        // clicks are ignored.
        Player player = getPlayer(event);
        if (player == null) return;

        Key identifier = event.getIdentifier();
        String id = identifier.value();
                // The clicker's team is looked up once and used by every branch below. Each branch
                // ends with return, so the first match wins and order matters.
                TeamData team = getTeamOf(player);

                // These first branches work without a team, so they sit above the team guard; that
                // is how teamless players create, browse and accept.
                if (identifier.equals(k("hub"))) {
            openTeamMenu(player); return; }
                if (identifier.equals(k("create_team"))) {
            openCreateTeam(player); return; }
                if (identifier.equals(k("create_confirm"))) {
            createTeam(player, getInput(event, "team_name"), getInput(event, "team_tag")); return; }
                if (identifier.equals(k("pending_invites"))) {
            openPendingInvites(player); return; }
                // The exact browse_teams match must come before the "team/browse_" prefix check,
                // or its key would be read as a request for the team id "teams".
                if (identifier.equals(k("browse_teams"))) {
            openBrowseTeams(player); return; }

                // The prefix checks look only at the key value, not the namespace, and take the
                // rest as a team id, e.g. "team/accept_<id>" passes <id> to acceptInvite.
                if (id.startsWith("team/inviteview_")) {
            openInviteView(player, id.substring("team/inviteview_".length())); return; }
                if (id.startsWith("team/accept_")) {
            acceptInvite(player, id.substring("team/accept_".length())); return; }
                if (id.startsWith("team/decline_")) {
            declineInvite(player, id.substring("team/decline_".length())); return; }
                if (id.startsWith("team/browse_")) {
            openBrowseTeamInfo(player, id.substring("team/browse_".length())); return; }

                // Past this point the player must be in a team. A teamless player can only use
                // "back", which shows the hub.
                if (team == null) {
            if (identifier.equals(k("back"))) openTeamHub(player);
            return; }

                if (identifier.equals(k("dashboard"))) {
            openTeamDashboard(player, team); return; }
                if (identifier.equals(k("team_info"))) {
            openTeamInfo(player, team); return; }
                if (identifier.equals(k("members"))) {
            openMembersMenu(player, team); return; }
                if (identifier.equals(k("invite"))) {
            openInviteDialog(player, team); return; }
                if (identifier.equals(k("invite_confirm"))) {
            invitePlayer(player, team, getInput(event, "player")); return; }
                if (identifier.equals(k("roles"))) {
            openRolesMenu(player, team); return; }
                if (identifier.equals(k("home"))) {
            openHomeMenu(player, team); return; }
                if (identifier.equals(k("chat"))) {
            // After toggling, the dashboard is reopened so that the Team Chat button label and
            // status line show the new state.
            handleTeamChatToggle(player); openTeamDashboard(player, team); return; }
                if (identifier.equals(k("toggle_ff"))) {
                    // Friendly fire is the owner's alone, not a role permission; others just get
                    // the dashboard back.
                    if (player.getUniqueId().equals(team.getOwner())) {
                        team.setFriendlyFire(!team.isFriendlyFire());
                        save();
                        player.sendMessage(Component.text("Friendly Fire " + (team.isFriendlyFire() ? "enabled." : "disabled.")));
                    }
                    openTeamDashboard(player, team);
                    return;
                }
                if (identifier.equals(k("rename"))) {
            openRenameDialog(player, team); return; }
                if (identifier.equals(k("rename_confirm"))) {
            renameTeam(player, team, getInput(event, "name")); return; }
                if (identifier.equals(k("leave"))) {
            leaveTeam(player); return; }
                if (identifier.equals(k("disband"))) {
            disbandTeam(player); return; }

                if (identifier.equals(k("set_home"))) {
            setTeamHome(player, team); return; }
                if (identifier.equals(k("delete_home"))) {
            deleteTeamHome(player, team); return; }
                if (identifier.equals(k("teleport_home"))) {
            teleportTeamHome(player, team); return; }

                if (identifier.equals(k("create_role"))) {
            openCreateRoleDialog(player, team); return; }
                if (identifier.equals(k("create_role_confirm"))) {
            createRole(player, team, getInput(event, "name"), getInput(event, "priority")); return; }

                // Everything after the prefix is the role id, including underscores.
                if (id.startsWith("team/editrole_")) {
            openEditRoleDialog(player, team, id.substring("team/editrole_".length())); return; }
                if (identifier.equals(k("role_edit_name"))) {
            openEditRoleName(player, team); return; }
                if (identifier.equals(k("role_edit_name_confirm"))) {
            saveRoleName(player, team, getInput(event, "name")); return; }
                if (identifier.equals(k("role_edit_priority"))) {
            openEditRolePriority(player, team); return; }
                if (identifier.equals(k("role_edit_priority_confirm"))) {
            saveRolePriority(player, team, getInput(event, "priority")); return; }
                if (identifier.equals(k("role_edit_back"))) {
                    // Back from the name or priority input returns to the role being edited, or to
                    // the role list once the context is gone.
                    String rid = roleEditContext.get(player.getUniqueId());
                    if (rid != null) openEditRoleDialog(player, team, rid); else openRolesMenu(player, team);
                    return;
                }
                if (identifier.equals(k("delete_role"))) {
                    deleteRole(player, team); return; }
                if (identifier.equals(k("role_permissions"))) {
                    openRolePermissions(player, team); return; }
                if (identifier.equals(k("role_permissions_back"))) {
                    // Restores roleEditContext from the permissions context before reopening the
                    // editor, so the editor's buttons act on the role whose permissions were open.
                    String rid = permissionRoleContext.get(player.getUniqueId());
                    if (rid != null) {
                        roleEditContext.put(player.getUniqueId(), rid);
                        openEditRoleDialog(player, team, rid);
                    } else {
                        openRolesMenu(player, team);
                    }
                    return;
                }
                // The suffix splits at the first dot: "officer.set_home" gives role "officer" and
                // permission "set_home". Role ids never contain dots, since dots would nest the
                // YAML path and created ids replace them. sep > 0 also rejects an empty role id.
                if (id.startsWith("team/toggleperm_")) {
                    String raw = id.substring("team/toggleperm_".length());
                    int sep = raw.indexOf('.');
                    if (sep > 0) {
                        togglePermission(player, team, raw.substring(0, sep), raw.substring(sep + 1));
                    }
                    return;
                }

                // member_back shares the "member_" prefix and is excluded here, so it falls
                // through to the handler at the end. A suffix that is not a UUID is ignored.
                if (id.startsWith("team/member_") && !identifier.equals(k("member_back"))) {
                    try {
                        openMemberActions(player, team, UUID.fromString(id.substring("team/member_".length())));
                    } catch (IllegalArgumentException ignored) {
                    }
                    return;
                }
                if (identifier.equals(k("change_role"))) {
                    // The target comes from memberContext, set when the member actions dialog
                    // opened; without it the click does nothing.
                    UUID m = memberContext.get(player.getUniqueId());
                    if (m != null) {
                openMemberRoleMenu(player, team, m);
            }
                    return;
                }
                if (id.startsWith("team/setrole_")) {
                    // The role id comes from the key and the member from the context, and
                    // setMemberRole applies the permission and priority rules.
                    UUID m = memberContext.get(player.getUniqueId());
                    if (m != null) {
                setMemberRole(player, team, m, id.substring("team/setrole_".length()));
            }
                    return;
                }
                if (identifier.equals(k("kick"))) {
                    UUID m = memberContext.get(player.getUniqueId());
                    if (m != null) {
                kickMember(player, team, m);
            }
                    return;
                }

                // Clicks that match nothing reach these last two checks; any other key does
                // nothing.
                if (identifier.equals(k("back"))) {
            if (team != null) openTeamDashboard(player, team); else openTeamHub(player);
        }
        if (team != null && identifier.equals(k("member_back"))) openMembersMenu(player, team);
    }

    // ---------------------------------------------------------------
    // Dialog helpers
    // ---------------------------------------------------------------

    private ActionButton button(String label, String action) {
        // Each button is 180 wide with no tooltip, and its custom-click action carries the
        // namespaced key built by k with no extra payload.
        return ActionButton.create(
                Component.text(label),
                null,
                180,
                DialogAction.customClick(k(action), null));
    }

    /**
     * Menus lay buttons out in two columns and have no separate exit action, so each menu needs
     * its own Back button.
     */
    private void showMenu(Player player, String title, List<DialogBody> bodies, List<ActionButton> buttons) {
        DialogBase base = DialogBase.builder(Component.text(title)).body(bodies).build();
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(base)
                .type(DialogType.multiAction(buttons, null, 2)));
        player.showDialog(dialog);
    }

    /**
     * Same layout as showMenu plus input fields. The key given to each DialogInput is the name
     * that getInput later reads.
     */
    private void showInputMenu(Player player, String title, List<DialogBody> bodies,
                               List<DialogInput> inputs, List<ActionButton> buttons) {
        DialogBase base = DialogBase.builder(Component.text(title)).body(bodies).inputs(inputs).build();
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(base)
                .type(DialogType.multiAction(buttons, null, 2)));
        player.showDialog(dialog);
    }

    /**
     * Returns null for any click that does not come through a game connection, which onCustomClick
     * treats as nothing to do.
     */
    private Player getPlayer(PlayerCustomClickEvent event) {
        if (event.getCommonConnection() instanceof PlayerGameConnection c) {
            return c.getPlayer();
        }
        return null;
    }

    /**
     * Sends the denial message itself, so callers only need to return when it gives false.
     */
    private boolean canManageRoles(Player player, TeamData team) {
        if (team.hasPermission(player.getUniqueId(), TeamRole.MANAGE_ROLES)) return true;
        player.sendMessage(Component.text("You do not have permission to manage roles."));
        return false;
    }

    /**
     * Returns null when the click carries no dialog response. Callers treat null like an empty
     * field, e.g. createTeam reports an empty name.
     */
    private String getInput(PlayerCustomClickEvent event, String key) {
        DialogResponseView r = event.getDialogResponseView();
        return r == null ? null : r.getText(key);
    }

    /**
     * Prefers the online name, then the server's stored name for an offline player, and finally
     * the first 8 characters of the UUID string.
     */
    private String getPlayerName(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) return p.getName();
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        return op.getName() != null ? op.getName() : uuid.toString().substring(0, 8);
    }

    /**
     * Sends to every online member, including the player the message is about.
     */
    private void announceTeam(TeamData team, String message) {
        Component c = Component.text(message);
        for (UUID uuid : team.getMembers().keySet()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.sendMessage(c);
        }
    }
}
