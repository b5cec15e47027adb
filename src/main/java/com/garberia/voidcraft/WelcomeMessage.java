/*
 * Sends each joining player a bordered multi-line chat message and keeps every online player's
 * tab-list header and footer refreshed, both built from config templates with legacy ampersand
 * colour codes. Both paths pull live figures from other modules through the plugin's getters, and
 * every one of those lookups tolerates a null module or missing data. Two fields are shared by all
 * players: the construction time, which drives the uptime text, and a tip counter that advances on
 * each welcome. The constructor registers the join listener and starts a repeating tab refresh, so
 * a single instance is enough.
 */
package com.garberia.voidcraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * WelcomeMessage — sends a customizable Minecraft-formatted welcome message
 * to players on join, and maintains a live tab-list header/footer.
 *
 * Config section: welcome.* and tab-list.*
 */
public class WelcomeMessage implements Listener {

    private final VoidCraft plugin;
    /**
     * Captured when the object is built during onEnable, so uptime counts from plugin enable, not
     * from server process start.
     */
    private final long startTime = System.currentTimeMillis();

    // Rotating tip counter
    private int tipIndex = 0;

    /**
     * The repeating task first runs after 40 ticks, then every 40 ticks, on the main thread.
     */
    public WelcomeMessage(VoidCraft plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Refresh tab list for all online players every 2 seconds
        Bukkit.getScheduler().runTaskTimer(plugin, this::updateTabListAll, 40L, 40L);
    }

    // ── JOIN HANDLER ─────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR handlers run after all lower priorities, so VoidCraft's default-priority join
        // handler has already run for this player.
        Player player = event.getPlayer();
        // Delay slightly after join
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The player may quit during the 10-tick wait, in which case nothing is sent.
            if (!player.isOnline()) return;
            sendWelcome(player);
            updateTabList(player);
            // record login time for last-seen display, once the welcome has shown the previous one
            plugin.getPlayerData().recordLogin(player);
        }, 10L); // 0.5 second delay
    }

    // ── WELCOME MESSAGE ──────────────────────────────────────────

    public void sendWelcome(Player player) {
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("welcome");
        // A missing welcome section disables the message entirely; enabled defaults to true only
        // when the section exists.
        if (cfg == null || !cfg.getBoolean("enabled", true)) return;

        List<String> lines = buildMessage(player, cfg);
        for (String line : lines) {
            player.sendMessage(c(line));
        }
    }

    private List<String> buildMessage(Player player, ConfigurationSection cfg) {
        List<String> out = new ArrayList<>();

        // The default border is 40 box-drawing characters in dark grey strikethrough; the same
        // string closes the message at the bottom.
        String border = cfg.getString("border", "&8&m" + "━".repeat(40));

        // Border top
        out.add(border);

        // Header
        if (cfg.getBoolean("show-header", true)) {
            String header = cfg.getString("header", "&b  Welcome back, &f{player}&b!");
            // Only {player} is substituted in the header; other placeholders stay as typed.
            out.add(replace(header, player));
        }

        // Empty line
        out.add("");

        // Last seen
        if (cfg.getBoolean("show-last-seen", true)) {
            String lastSeen = getLastSeen(player);
            out.add("  &7Last seen: &f" + lastSeen);
        }

        // Server info
        if (cfg.getBoolean("show-server-info", true)) {
            out.add("");
            out.add("  &7Uptime: &f" + formatUptime());
            // The count includes the joining player, who is already online.
            out.add("  &7Players: &f" + Bukkit.getOnlinePlayers().size() + "&7/&f" + Bukkit.getMaxPlayers());
            out.add("  &7TPS: &f" + getTps());
        }

        // Admins online
        if (cfg.getBoolean("show-admins-online", true)) {
            // Joining with a grey comma and a white reset colours each name white and each
            // separator grey.
            String admins = Bukkit.getOnlinePlayers().stream()
                    .filter(p -> p.hasPermission("voidcraft.admin"))
                    .map(Player::getName)
                    .collect(Collectors.joining("&7, &f"));
            if (admins.isBlank()) admins = "None";
            out.add("  &7Admins Online: &f" + admins);
        }

        // Dimension locks
        if (cfg.getBoolean("show-dimension-locks", true)) {
            DimensionLock dl = plugin.getDimensionLock();
            if (dl != null) {
                StringBuilder dims = new StringBuilder();
                for (DimensionLock.Dimension dim : DimensionLock.Dimension.values()) {
                    if (dims.length() > 0) dims.append("  ");
                    // Locked dimensions show red and unlocked ones green; the regex removes one
                    // leading character and the space after it, and only when both are there.
                    dims.append(dl.isLocked(dim) ? "&c" : "&a")
                        .append(dim.displayName.replaceAll("^. ", "")); // strip leading symbol
                }
                out.add("  &7Dimensions: " + dims);
            }
        }

        out.add("");

        // Team info
        if (cfg.getBoolean("show-team-info", true)) {
            Team teamSystem = plugin.getTeam();
            // A null team module is treated like having no team.
            Team.TeamData team = teamSystem != null ? teamSystem.getTeamOf(player) : null;
            if (team != null) {
                out.add("  &bTeam: &f" + team.getName() + " &7[&b" + team.getTag() + "&7]");
                // Show online teammates
                List<String> onlineMembers = team.getMembers().keySet().stream()
                        .filter(uuid -> !uuid.equals(player.getUniqueId()))
                        .map(Bukkit::getPlayer)
                        .filter(Objects::nonNull)
                        .map(Player::getName)
                        .toList();
                if (!onlineMembers.isEmpty()) {
                    out.add("  &7Team Online: &f" + String.join("&7, &f", onlineMembers));
                }
            } else {
                // Invites are only mentioned to players without a team, and the count is read only
                // when the team module exists.
                int invites = plugin.getTeam() != null
                        ? getPendingInvites(player) : 0;
                if (invites > 0) {
                    out.add("  &eYou have &f" + invites + " &epending team invite(s)! Use &f/team&e to view.");
                }
            }
        }

        // Player stats
        if (cfg.getBoolean("show-stats", true)) {
            PlayerStats stats = plugin.getPlayerStats();
            if (stats != null) {
                // With no stat record for the player, both stat lines are left out.
                PlayerStats.StatData data = stats.getStats(player);
                if (data != null) {
                    out.add("  &7Kills: &f" + data.kills + "  &7Deaths: &f" + data.deaths + "  &7K/D: &f" + data.getKDR());
                    out.add("  &7Playtime: &f" + data.formattedPlaytime());
                }
            }
        }

        // Cycling tip
        if (cfg.getBoolean("show-tip", true)) {
            List<String> tips = cfg.getStringList("tips");
            if (!tips.isEmpty()) {
                out.add("");
                // One counter serves every player, so successive joins cycle the list: with three
                // tips, joins get indices 0, 1, 2, then 0 again.
                String tip = tips.get(tipIndex % tips.size());
                tipIndex++;
                out.add("  &e💡 &7" + tip);
            }
        }

        out.add("");

        // Border bottom
        out.add(border);

        return out;
    }

    // ── TAB LIST ─────────────────────────────────────────────────

    public void updateTabListAll() {
        // Runs from the repeating task, so header and footer are rebuilt for every online player
        // every two seconds.
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateTabList(player);
        }
    }

    public void updateTabList(Player player) {
        ConfigurationSection cfg = plugin.getConfig().getConfigurationSection("tab-list");
        // Without a tab-list section, nothing is sent and players keep whatever header and footer
        // they had.
        if (cfg == null || !cfg.getBoolean("enabled", true)) return;

        Component header = buildTabHeader(cfg);
        Component footer = buildTabFooter(player, cfg);
        player.sendPlayerListHeaderAndFooter(header, footer);
    }

    private Component buildTabHeader(ConfigurationSection cfg) {
        String serverName = cfg.getString("server-name", "VoidCraft");

        String line1 = cfg.getString("header-line-1", "&b&l{server}");
        String line2 = cfg.getString("header-line-2", "&7{players} players online");

        // Line one substitutes only {server}; line two also fills {players}, {max}, {tps} and
        // {uptime}. A null player means {player} is never replaced in the header.
        String header = replace(line1, null).replace("{server}", serverName)
                + "\n"
                + replace(line2, null)
                        .replace("{server}", serverName)
                        .replace("{players}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                        .replace("{max}", String.valueOf(Bukkit.getMaxPlayers()))
                        .replace("{tps}", getTps())
                        .replace("{uptime}", formatUptime());

        return c(header);
    }

    private Component buildTabFooter(Player player, ConfigurationSection cfg) {
        List<String> footerLines = cfg.getStringList("footer-lines");
        if (footerLines.isEmpty()) {
            // getStringList gives an empty list for a missing key, so an absent or empty
            // footer-lines falls back to these two lines.
            footerLines = List.of(
                "&7Uptime: &f{uptime}  &7TPS: &f{tps}",
                "&7Your Team: &f{team}"
            );
        }

        // Players without a team show None in {team}.
        Team.TeamData team = plugin.getTeam() != null ? plugin.getTeam().getTeamOf(player) : null;
        String teamStr = team != null ? team.getName() + " [" + team.getTag() + "]" : "None";

        PlayerStats.StatData stats = plugin.getPlayerStats() != null
                ? plugin.getPlayerStats().getStats(player) : null;
        // Without stats, placeholders read as a fresh player: 0 kills, 0 deaths, 0.0 K/D and 0s
        // playtime.
        String killsStr   = stats != null ? String.valueOf(stats.kills)    : "0";
        String deathsStr  = stats != null ? String.valueOf(stats.deaths)   : "0";
        String kdrStr     = stats != null ? String.valueOf(stats.getKDR())  : "0.0";
        String playtimeStr= stats != null ? stats.formattedPlaytime()       : "0s";

        // Unlike the chat message, names are joined with a plain comma and no colour codes.
        String admins = Bukkit.getOnlinePlayers().stream()
                .filter(p -> p.hasPermission("voidcraft.admin"))
                .map(Player::getName)
                .collect(Collectors.joining(", "));
        if (admins.isBlank()) admins = "None";

        StringBuilder footer = new StringBuilder();
        // Lines are separated by newlines, and every placeholder is replaced on every line, so one
        // can appear on any line.
        for (int i = 0; i < footerLines.size(); i++) {
            if (i > 0) footer.append("\n");
            footer.append(footerLines.get(i)
                    .replace("{uptime}", formatUptime())
                    .replace("{tps}", getTps())
                    .replace("{players}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                    .replace("{max}", String.valueOf(Bukkit.getMaxPlayers()))
                    .replace("{team}", teamStr)
                    .replace("{kills}", killsStr)
                    .replace("{deaths}", deathsStr)
                    .replace("{kdr}", kdrStr)
                    .replace("{playtime}", playtimeStr)
                    .replace("{admins}", admins)
                    .replace("{player}", player.getName()));
        }

        return c(footer.toString());
    }

    // ── HELPERS ──────────────────────────────────────────────────

    private String formatUptime() {
        // Only the three largest units are shown, with seconds dropped once days appear: 90061
        // seconds gives days 1, hours 1, mins 1, secs 1, printed as 1d 1h 1m.
        long seconds = (System.currentTimeMillis() - startTime) / 1000;
        long days    = seconds / 86400;
        long hours   = (seconds % 86400) / 3600;
        long mins    = (seconds % 3600)  / 60;
        long secs    = seconds % 60;

        if (days  > 0) return days  + "d " + hours  + "h " + mins + "m";
        if (hours > 0) return hours + "h " + mins  + "m " + secs + "s";
        if (mins  > 0) return mins  + "m " + secs  + "s";
        return secs + "s";
    }

    private String getTps() {
        // Index 0 is the one-minute average from the server's TPS array; it is capped at 20.0 and
        // shown with one decimal.
        double tps = Bukkit.getServer().getTPS()[0];
        tps = Math.min(20.0, tps);
        return String.format("%.1f", tps);
    }

    private String getLastSeen(Player player) {
        PlayerData pd = plugin.getPlayerData();
        if (pd == null) return "Unknown";

        long last = pd.getLastLogin(player.getUniqueId());
        // A stored value of zero is treated as no earlier login.
        if (last == 0) return "First time!";

        // Only the largest whole unit is reported: 90,000,000 ms is 1 day and 1 hour, printed as 1
        // day ago; under a minute prints Just now.
        long diff  = System.currentTimeMillis() - last;
        long days  = diff / 86400000;
        long hours = (diff % 86400000) / 3600000;
        long mins  = (diff % 3600000)  / 60000;

        if (days  > 0) return days  + " day"    + (days  == 1 ? "" : "s") + " ago";
        if (hours > 0) return hours + " hour"   + (hours == 1 ? "" : "s") + " ago";
        if (mins  > 0) return mins  + " minute" + (mins  == 1 ? "" : "s") + " ago";
        return "Just now";
    }

    private int getPendingInvites(Player player) {
        // The caller checks that the team module is non-null before calling this.
        return plugin.getTeam().getPendingInviteCount(player);
    }

    private String replace(String template, Player player) {
        // With a null player the template comes back unchanged.
        if (player != null) template = template.replace("{player}", player.getName());
        return template;
    }

    private Component c(String legacy) {
        // Turns ampersand colour and format codes into an Adventure Component, used for both chat
        // lines and the tab list.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(legacy);
    }
}
