/*
 * Counts kills, deaths, playtime and blocks broken and placed for online players, holding them in
 * memory as StatData and storing them in one YAML file per UUID under the stats folder.
 * Construction registers the event handlers and a timed save. Join loads a player, quit saves and
 * drops them, and the other handlers increment counters on the cached objects. Playtime is not
 * counted live: a per-player baseline is turned into seconds whenever the player is saved or their
 * stats are shown. Leaderboards rank only cached players, while loadOffline reads a file without
 * caching it.
 */
package com.garberia.voidcraft;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerStats implements Listener {

    private final JavaPlugin plugin;
    private final File statsDir;
    /**
     * StatData for loaded players; the handlers and getters only see players present here.
     */
    private final Map<UUID, StatData> cache = new HashMap<>();
    /**
     * Epoch-millisecond baseline from which the next playtime flush counts, moved forward on each
     * flush.
     */
    private final Map<UUID, Long> joinTime = new HashMap<>();

    // Auto-save interval: 5 minutes (6 000 ticks)
    private static final long AUTOSAVE_INTERVAL_TICKS = 6000L;

    /**
     * Mutable record of one player's counters. The handlers change the cached instance in place,
     * so it is the live copy.
     */
    public static class StatData {
        public UUID uuid;
        public String name;
        public long kills;
        public long deaths;
        public long playtimeSeconds;
        public long blocksBroken;
        public long blocksPlaced;

        public double getKDR() {
            // With no deaths, the kill count is returned as a double, so 5 kills gives 5.0.
            // Otherwise the ratio is rounded to two places: 7 / 3 = 2.333, times 100 rounds to
            // 233, and 233 / 100.0 = 2.33.
            return deaths == 0 ? kills : Math.round((double) kills / deaths * 100.0) / 100.0;
        }

        /**
         * Example: 90061 seconds is 1 day, 1 hour, 1 minute and 1 second and prints 1d 1h 1m,
         * since seconds are dropped once days are shown.
         */
        public String formattedPlaytime() {
            long s = playtimeSeconds;
            long d = s / 86400;
            long h = (s % 86400) / 3600;
            long m = (s % 3600) / 60;
            long sec = s % 60;
            if (d > 0)
                return d + "d " + h + "h " + m + "m";
            if (h > 0)
                return h + "h " + m + "m " + sec + "s";
            if (m > 0)
                return m + "m " + sec + "s";
            return sec + "s";
        }
    }

    public PlayerStats(JavaPlugin plugin) {
        this.plugin = plugin;
        this.statsDir = new File(plugin.getDataFolder(), "stats");
        if (!statsDir.exists())
            statsDir.mkdirs();

        // Registers the handlers below. The next statement schedules saveAll on the main thread,
        // where the handlers change the same maps and counters, first after 6000 ticks and then
        // every 6000.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Auto-save every 5 minutes
        Bukkit.getScheduler().runTaskTimer(plugin,
                this::saveAll, AUTOSAVE_INTERVAL_TICKS, AUTOSAVE_INTERVAL_TICKS);
    }

    public void load(Player player) {
        UUID uuid = player.getUniqueId();
        File file = statsFile(uuid);
        // Missing keys, including those of a missing file, read as 0.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);

        StatData data = new StatData();
        data.uuid = uuid;
        // The name comes from the live player, so the next save writes the current name.
        data.name = player.getName();
        data.kills = cfg.getLong("kills", 0);
        data.deaths = cfg.getLong("deaths", 0);
        data.playtimeSeconds = cfg.getLong("playtime_seconds", 0);
        data.blocksBroken = cfg.getLong("blocks_broken", 0);
        data.blocksPlaced = cfg.getLong("blocks_placed", 0);
        cache.put(uuid, data);
        // Starts the playtime baseline at load time.
        joinTime.put(uuid, System.currentTimeMillis());
    }

    public void save(UUID uuid) {
        StatData data = cache.get(uuid);
        if (data == null)
            return;

        // Flush unsaved playtime before writing
        flushPlaytime(uuid, data);

        // A fresh configuration overwrites the file, so only these six keys survive and any other
        // keys in it are dropped.
        File file = statsFile(uuid);
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("name", data.name);
        cfg.set("kills", data.kills);
        cfg.set("deaths", data.deaths);
        cfg.set("playtime_seconds", data.playtimeSeconds);
        cfg.set("blocks_broken", data.blocksBroken);
        cfg.set("blocks_placed", data.blocksPlaced);
        try {
            cfg.save(file);
        } catch (IOException e) {
            // On failure the in-memory counters, including the flushed playtime, remain for the
            // next save.
            plugin.getLogger().warning("Could not save stats for " + data.name);
        }
    }

    public void unload(Player player) {
        UUID uuid = player.getUniqueId();
        // save needs both the cache entry and the baseline, so removal must come after it.
        save(uuid);
        cache.remove(uuid);
        joinTime.remove(uuid);
    }

    private void saveAll() {
        // Iterates a copy of the keys, so the loop works on a fixed set even if entries change
        // meanwhile.
        for (UUID uuid : new ArrayList<>(cache.keySet())) {
            save(uuid);
        }
    }

    private void flushPlaytime(UUID uuid, StatData data) {
        Long joined = joinTime.get(uuid);
        if (joined == null)
            return;
        // Whole seconds only: a gap of 2500 ms adds 2.
        long elapsed = (System.currentTimeMillis() - joined) / 1000L;
        data.playtimeSeconds += elapsed;
        // Moving the baseline keeps the next save or display from counting the same interval
        // again.
        joinTime.put(uuid, System.currentTimeMillis()); // reset baseline for next flush
    }

    private File statsFile(UUID uuid) {
        return new File(statsDir, uuid.toString() + ".yml");
    }

    public StatData getStats(UUID uuid) {
        // null when the player is not loaded.
        return cache.get(uuid);
    }

    public StatData getStats(Player p) {
        return cache.get(p.getUniqueId());
    }

    public long getKills(Player p) {
        StatData d = getStats(p);
        // 0 for a player who is not loaded.
        return d == null ? 0 : d.kills;
    }

    public long getDeaths(Player p) {
        StatData d = getStats(p);
        return d == null ? 0 : d.deaths;
    }

    public long getPlaytimeSeconds(Player p) {
        StatData d = getStats(p);
        return d == null ? 0 : d.playtimeSeconds;
    }

    public long getBlocksBroken(Player p) {
        StatData d = getStats(p);
        return d == null ? 0 : d.blocksBroken;
    }

    public long getBlocksPlaced(Player p) {
        StatData d = getStats(p);
        return d == null ? 0 : d.blocksPlaced;
    }

    /** Load stats for a UUID even if the player is offline. */
    public StatData loadOffline(UUID uuid) {
        // If they're online we already have it
        StatData cached = cache.get(uuid);
        // The live cached object is returned, so changes to it are saved.
        if (cached != null)
            return cached;

        File file = statsFile(uuid);
        if (!file.exists())
            return null;

        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        StatData data = new StatData();
        data.uuid = uuid;
        // A file without a name falls back to the first 8 characters of the UUID string.
        data.name = cfg.getString("name", uuid.toString().substring(0, 8));
        data.kills = cfg.getLong("kills", 0);
        data.deaths = cfg.getLong("deaths", 0);
        data.playtimeSeconds = cfg.getLong("playtime_seconds", 0);
        data.blocksBroken = cfg.getLong("blocks_broken", 0);
        data.blocksPlaced = cfg.getLong("blocks_placed", 0);
        // Not cached, so changes to the returned object are never written back.
        return data;
    }

    /** Returns top kill holders from loaded online players. */
    public List<StatData> topByKills(int limit) {
        List<StatData> all = new ArrayList<>(cache.values());
        // Sorts a copy in descending order. List.sort is stable, so ties keep the map's iteration
        // order, and the result is a view of that copy.
        all.sort((a, b) -> Long.compare(b.kills, a.kills));
        return all.subList(0, Math.min(limit, all.size()));
    }

    /** Returns top playtime holders from loaded online players. */
    public List<StatData> topByPlaytime(int limit) {
        List<StatData> all = new ArrayList<>(cache.values());
        // Ranks by stored playtime without flushing, so time since each player's last flush is
        // left out.
        all.sort((a, b) -> Long.compare(b.playtimeSeconds, a.playtimeSeconds));
        return all.subList(0, Math.min(limit, all.size()));
    }

    /**
     * Show stats for a player to a viewer.
     * 
     * @param viewer the player seeing the output
     * @param target the player whose stats to show
     */
    public void showStats(Player viewer, Player target) {
        // Only cached players have stats, so a target not in the cache gets the not-found message.
        StatData data = getStats(target);
        if (data == null) {
            viewer.sendMessage(Component.text("No stats found for " + target.getName() + "."));
            return;
        }
        // Always get the latest playtime before displaying
        flushPlaytime(target.getUniqueId(), data);

        // The playtime shown includes the flush above, which also advances the stored total and
        // the baseline.
        viewer.sendMessage(Component.text("§b§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
        viewer.sendMessage(Component.text("§b§l  Stats: §f" + target.getName()));
        viewer.sendMessage(Component.text("§b§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
        viewer.sendMessage(Component.text("§7Kills:         §f" + data.kills));
        viewer.sendMessage(Component.text("§7Deaths:        §f" + data.deaths));
        viewer.sendMessage(Component.text("§7K/D Ratio:     §f" + data.getKDR()));
        viewer.sendMessage(Component.text("§7Playtime:      §f" + data.formattedPlaytime()));
        viewer.sendMessage(Component.text("§7Blocks Broken: §f" + data.blocksBroken));
        viewer.sendMessage(Component.text("§7Blocks Placed: §f" + data.blocksPlaced));
        viewer.sendMessage(Component.text("§b§l━━━━━━━━━━━━━━━━━━━━━━━━━━━━"));
    }

    /** Show own stats. */
    public void showStats(Player player) {
        showStats(player, player);
    }

    /** Leaderboard (top N by kills). */
    public void showKillsLeaderboard(Player viewer, int size) {
        // Only loaded players can appear.
        List<StatData> top = topByKills(size);
        viewer.sendMessage(Component.text("§6§l━━━━━━ Top Kills ━━━━━━"));
        for (int i = 0; i < top.size(); i++) {
            StatData d = top.get(i);
            // Ranks are 1-based.
            viewer.sendMessage(Component.text("§e#" + (i + 1) + " §f" + d.name + " §7— §f" + d.kills + " kills"));
        }
    }

    /** Leaderboard (top N by playtime). */
    public void showPlaytimeLeaderboard(Player viewer, int size) {
        List<StatData> top = topByPlaytime(size);
        viewer.sendMessage(Component.text("§6§l━━━━━━ Top Playtime ━━━━━━"));
        for (int i = 0; i < top.size(); i++) {
            StatData d = top.get(i);
            viewer.sendMessage(Component.text("§e#" + (i + 1) + " §f" + d.name + " §7— §f" + d.formattedPlaytime()));
        }
    }

    // events

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR priority runs this after other handlers of the event.
        load(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        unload(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        // With ignoreCancelled set, a cancelled death is not counted.
        Player victim = event.getEntity();
        StatData vd = getStats(victim);
        if (vd != null)
            vd.deaths++;

        // A kill is credited only when the server reports a player killer who is also loaded.
        Player killer = victim.getKiller();
        if (killer != null) {
            StatData kd = getStats(killer);
            if (kd != null)
                kd.kills++;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Cancelled breaks never reach here, and unloaded players are skipped.
        StatData d = getStats(event.getPlayer());
        if (d != null)
            d.blocksBroken++;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Placements are counted the same way as breaks.
        StatData d = getStats(event.getPlayer());
        if (d != null)
            d.blocksPlaced++;
    }
}
