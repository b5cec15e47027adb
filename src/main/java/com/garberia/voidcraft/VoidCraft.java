/*
 * Acts as the plugin's entry point: it builds every feature module once in onEnable, then routes
 * player join and quit events and typed commands to them. Join runs playerData.load before the
 * other join handlers, and quit runs playerData.unload after all the other quit handlers, so the
 * handlers in between run while the player's data is loaded. Commands are matched on their
 * registered name, checked for player sender and permission here, then handed to one module. A
 * per-UUID queue holds one message to show a player on their next join. The getters let modules
 * reach each other through this shared instance.
 */
package com.garberia.voidcraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class VoidCraft extends JavaPlugin implements Listener {

    /**
     * Every module field stays null until onEnable assigns it, which is why onDisable guards each
     * one it touches.
     */
    private Messages           messages;
    private PlayerData         playerData;
    private Homes              homes;
    private Spawn              spawn;
    private Teleport           teleport;
    private Combat             combat;
    private HudGui             hudGui;
    private Settings           settings;
    private Admin              admin;
    private Team               team;
    private DimensionLock      dimensionLock;
    private PlayerStats        playerStats;
    private WelcomeMessage     welcomeMessage;
    private Afk                afk;
    private Sleep              sleep;
    private Shop               shop;
    private TermsOfService     termsOfService;
    private DiscordWebhook     discordWebhook;

    /**
     * Holds at most one pending message per player UUID; a later queueJoinMessage for the same
     * UUID overwrites the earlier text.
     */
    private final Map<UUID, String> joinMessageQueue = new HashMap<>();

    @Override
    public void onEnable() {
        // Writes the bundled config.yml to the data folder only when none exists, so modules
        // reading getConfig find their sections on first start.
        saveDefaultConfig();

        // Messages is built first because Combat, Teleport, Homes, Spawn and Team take it as a
        // constructor argument. WelcomeMessage schedules its first tab-list refresh 40 ticks out,
        // after this method has assigned every field its getters read.
        messages       = new Messages(this);
        playerData     = new PlayerData(this);
        combat         = new Combat(this, messages);
        teleport       = new Teleport(this, messages);
        homes          = new Homes(this, messages);
        spawn          = new Spawn(this, messages);
        hudGui         = new HudGui(this);
        settings       = new Settings(this);
        admin          = new Admin(this);
        team           = new Team(this, messages);
        dimensionLock  = new DimensionLock(this);
        playerStats    = new PlayerStats(this);
        welcomeMessage = new WelcomeMessage(this);
        afk            = new Afk(this);
        sleep          = new Sleep(this);
        shop           = new Shop(this);
        termsOfService = new TermsOfService(this);
        discordWebhook = new DiscordWebhook(this);

        // TermsOfService is registered as a listener here, while this class registers itself next
        // to receive join and quit.
        getServer().getPluginManager().registerEvents(termsOfService, this);

        getServer().getPluginManager().registerEvents(this, this);

        // The start notice is delayed 20 ticks, one second at the normal rate of 20 ticks per
        // second, and runs once on the main thread.
        getLogger().info("VoidCraft enabled!");
        // Fire server start webhook after a short delay
        getServer().getScheduler().runTaskLater(this, () -> discordWebhook.sendServerStart(), 20L);
    }

    @Override
    public void onDisable() {
        // A null field means onEnable stopped before reaching it, so only modules that were
        // actually built are shut down.
        if (discordWebhook != null) discordWebhook.sendServerStop();
        if (admin   != null) admin.shutdown();
        if (hudGui  != null) hudGui.shutdown();
        if (combat  != null) combat.handleDisable();
        getLogger().info("VoidCraft disabled.");
    }

    // ── JOIN / QUIT ──────────────────────────────────────────────

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Loading comes first so that the join handlers below all run after this player's data is
        // loaded.
        playerData.load(player);
        team.handleJoin(player);
        admin.handleJoin(player);
        afk.handleJoin(player);
        sleep.handleJoin(player);
        termsOfService.handleJoin(player);

        // Flush any queued join message
        String queued = joinMessageQueue.remove(player.getUniqueId());
        // Because remove takes the entry out, a queued message is delivered at most once.
        if (queued != null) {
            // The 5-tick delay sends the text after the join handlers above have run, and the
            // lambda captures the same Player and text.
            getServer().getScheduler().runTaskLater(this,
                    () -> player.sendMessage(queued), 5L);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Every module drops its per-player state before playerData.unload runs last.
        combat.handleQuit(player);
        teleport.handleQuit(player);
        homes.handleQuit(player);
        hudGui.handleQuit(player);
        settings.handleQuit(player);
        team.handleQuit(player);
        afk.handleQuit(player);
        sleep.handleQuit(player);
        termsOfService.handleQuit(player);
        playerData.unload(player);
    }

    // ── COMMANDS ─────────────────────────────────────────────────

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds player for the rest of the method; console and command blocks get a
        // message and true, so no usage text follows.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        // getName is the command's registered name, so an alias typed by the player still reaches
        // the branch for its main command.
        String name = command.getName().toLowerCase();

        // ── /voidcraft admin ─────────────────────────────────────
        if (name.equals("voidcraft")) {
            // Only a single argument equal to admin in any case opens the menu; no arguments or
            // extra ones fall through to the usage line.
            if (args.length == 1 && args[0].equalsIgnoreCase("admin")) {
                if (!player.hasPermission("voidcraft.admin")) {
                    player.sendMessage("§cYou don't have permission to use the admin menu.");
                    return true;
                }
                admin.openAdminMenu(player);
                return true;
            }
            player.sendMessage("§cUsage: /voidcraft admin");
            return true;
        }

        // ── /team ────────────────────────────────────────────────
        if (name.equals("team")) {
            if (!player.hasPermission("voidcraft.team")) {
                player.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }
            // The original sender, label and args go through unchanged, so Team parses its own
            // subcommands.
            return team.onCommand(sender, command, label, args);
        }

        // ── /stats ───────────────────────────────────────────────
        if (name.equals("stats")) {
            // No argument shows the caller's own stats; one argument needs voidcraft.admin and
            // names another player.
            if (args.length == 0) {
                playerStats.showStats(player);
                return true;
            } else if (args.length == 1) {
                if (!player.hasPermission("voidcraft.admin")) {
                    player.sendMessage("§cYou don't have permission to view other players' stats.");
                    return true;
                }
                // Only online players can be looked up, so an offline name gets the not-found
                // reply.
                Player target = getServer().getPlayerExact(args[0]);
                if (target == null) {
                    player.sendMessage("§cPlayer not found or not online.");
                    return true;
                }
                playerStats.showStats(player, target);
                return true;
            }
            player.sendMessage("§cUsage: /stats [player]");
            return true;
        }

        // ── /top ─────────────────────────────────────────────────
        if (name.equals("top")) {
            // No argument defaults to kills, and extra arguments are ignored: /top kills foo still
            // shows the kills board of 10 entries.
            if (args.length == 0 || args[0].equalsIgnoreCase("kills")) {
                playerStats.showKillsLeaderboard(player, 10);
            } else if (args[0].equalsIgnoreCase("playtime")) {
                playerStats.showPlaytimeLeaderboard(player, 10);
            } else {
                player.sendMessage("§cUsage: /top [kills|playtime]");
            }
            return true;
        }

        // ── /home ────────────────────────────────────────────────
        if (name.equals("home")) {
            if (!player.hasPermission("voidcraft.home")) {
                player.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }
            // No argument opens the menu and one argument teleports to that home; two or more show
            // usage.
            if (args.length == 0) { homes.openHomeMenu(player); return true; }
            if (args.length == 1) { homes.teleportHome(player, args[0]); return true; }
            player.sendMessage("§cUsage: /home [name]");
            return true;
        }

        // ── /sethome ─────────────────────────────────────────────
        if (name.equals("sethome")) {
            if (!player.hasPermission("voidcraft.sethome")) {
                player.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }
            // A null name is passed when no argument is given; beyond the first argument, the rest
            // are ignored, so /sethome base extra sets base.
            if (args.length == 0) { homes.setHome(player, null); return true; }
            homes.setHome(player, args[0]);
            return true;
        }

        // ── /delhome ─────────────────────────────────────────────
        if (name.equals("delhome")) {
            // Deleting is gated by voidcraft.home, the same node as /home, not by
            // voidcraft.sethome.
            if (!player.hasPermission("voidcraft.home")) {
                player.sendMessage("§cYou don't have permission to use this command.");
                return true;
            }
            if (args.length == 1) { homes.requestDeleteHome(player, args[0]); return true; }
            player.sendMessage("§cUsage: /delhome <name>");
            return true;
        }

        // ── /spawn and /setspawn ─────────────────────────────────
        if (name.equals("spawn") || name.equals("setspawn")) {
            // No permission is checked here; Spawn receives the command and decides for both
            // names.
            return spawn.onCommand(sender, command, label, args);
        }

        // ── /settings ────────────────────────────────────────────
        if (name.equals("settings")) {
            settings.openSettings(player);
            return true;
        }

        // ── /tos ─────────────────────────────────────────────────
        if (name.equals("tos")) {
            // The return value of handleCommand is passed straight back as this method's result.
            return termsOfService.handleCommand(player);
        }

        // ── /shop ────────────────────────────────────────────────
        if (name.equals("shop")) {
            if (!player.hasPermission("voidcraft.shop")) {
                player.sendMessage("§cYou don't have permission to use shops.");
                return true;
            }
            return shop.onCommand(sender, command, label, args);
        }

        // ── /shops ───────────────────────────────────────────────
        if (name.equals("shops")) {
            if (!player.hasPermission("voidcraft.shop")) {
                player.sendMessage("§cYou don't have permission to use shops.");
                return true;
            }
            // The args are replaced with a single browse, so /shops behaves like /shop browse and
            // any typed arguments are dropped.
            return shop.onCommand(sender, command, label, new String[]{"browse"});
        }

        // Returning false makes Bukkit print the usage string registered for the command.
        return false;
    }

    // ── TAB COMPLETION ───────────────────────────────────────────

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Unlike onCommand, there is no player check here, so console senders also get
        // suggestions.
        String name = command.getName().toLowerCase();

        if (name.equals("voidcraft")) {
            // Matching is by prefix on the lowercased input; an empty first argument matches, so
            // admin is offered before anything is typed.
            if (args.length == 1 && "admin".startsWith(args[0].toLowerCase())) return List.of("admin");
            return Collections.emptyList();
        }
        if (name.equals("team")) {
            if (args.length == 1) {
                String in = args[0].toLowerCase();
                // The team subcommand names are already lowercase, so comparing them with the
                // lowercased input makes matching case-insensitive.
                return List.of("menu", "create", "info", "leave", "disband", "chat", "browse", "invites")
                        .stream().filter(o -> o.startsWith(in)).toList();
            }
            return Collections.emptyList();
        }
        if (name.equals("stats")) {
            // Online names are suggested only to holders of voidcraft.admin, matching the
            // permission onCommand requires for a target.
            if (args.length == 1 && sender.hasPermission("voidcraft.admin")) {
                return getServer().getOnlinePlayers().stream()
                        .map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                        .toList();
            }
            return Collections.emptyList();
        }
        if (name.equals("top")) {
            if (args.length == 1)
                return List.of("kills", "playtime").stream()
                        .filter(o -> o.startsWith(args[0].toLowerCase())).toList();
            return Collections.emptyList();
        }
        // All three home commands share Homes' completion.
        if (name.equals("home") || name.equals("sethome") || name.equals("delhome"))
            return homes.onTabComplete(sender, command, alias, args);

        if (name.equals("shop") || name.equals("shops")) {
            if (args.length == 1) {
                // A mutable copy is made so admin can be added for holders of voidcraft.admin.
                List<String> subs = new ArrayList<>(List.of("create", "remove", "info", "notifications", "browse"));
                if (sender.hasPermission("voidcraft.admin")) subs.add("admin");
                return subs.stream().filter(s -> s.startsWith(args[0].toLowerCase())).toList();
            }
            // The second-level remove suggestion depends only on the first argument being admin,
            // not on the sender's permission.
            if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
                return List.of("remove").stream().filter(s -> s.startsWith(args[1].toLowerCase())).toList();
            }
            return Collections.emptyList();
        }

        // Returning an empty list instead of null stops Bukkit from falling back to suggesting
        // online player names.
        return Collections.emptyList();
    }

    // ── PUBLIC HELPERS ────────────────────────────────────────────

    public void queueJoinMessage(UUID uuid, String message) {
        // The message waits in the map until the player's next join, even when they are online
        // now.
        joinMessageQueue.put(uuid, message);
    }

    /**
     * Each getter returns the instance built in onEnable, or null if called before it ran.
     */
    public Messages    getMessages()      { return messages; }
    public PlayerData  getPlayerData()    { return playerData; }
    public Homes       getHomes()         { return homes; }
    public Spawn       getSpawn()         { return spawn; }
    public Teleport    getTeleport()      { return teleport; }
    public Combat      getCombat()        { return combat; }
    public HudGui      getHudGui()        { return hudGui; }
    public Settings    getSettings()      { return settings; }
    public Admin       getAdmin()         { return admin; }
    public Team        getTeam()          { return team; }
    public DimensionLock  getDimensionLock()  { return dimensionLock; }
    public PlayerStats     getPlayerStats()     { return playerStats; }
    public WelcomeMessage  getWelcomeMessage()  { return welcomeMessage; }
    public Afk             getAfk()             { return afk; }
    public Sleep           getSleep()           { return sleep; }
    public Shop            getShop()            { return shop; }
    public TermsOfService  getTermsOfService()  { return termsOfService; }
    public DiscordWebhook  getDiscordWebhook()  { return discordWebhook; }
}
