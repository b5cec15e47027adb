/*
 * Stores per-player settings and a last-login time in one YAML file per UUID under the players
 * folder, caching each loaded file in memory. load reads the file and fills in missing keys with
 * defaults, and getters read the cached copy. Every setter changes a value and saves the whole
 * file at once. unload saves and then drops the entry. An accessor called for a player who was
 * never loaded loads them first, while getLastLogin reads straight from disk for any UUID.
 */
package com.garberia.voidcraft;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerData {

    private final JavaPlugin plugin;
    private final File playersDir;
    /**
     * Loaded configurations by UUID; an entry lives from load until unload.
     */
    private final Map<UUID, YamlConfiguration> cache = new HashMap<>();
    /**
     * File each cached configuration is saved to, kept in step with cache.
     */
    private final Map<UUID, File> files = new HashMap<>();

    public PlayerData(JavaPlugin plugin) {
        this.plugin = plugin;
        this.playersDir = new File(plugin.getDataFolder(), "players");
        if (!playersDir.exists())
            playersDir.mkdirs();
    }

    public void load(Player player) {
        UUID uuid = player.getUniqueId();
        File file = new File(playersDir, uuid + ".yml");
        files.put(uuid, file);
        // A missing file gives an empty configuration. The defaults added next stay in memory
        // until the first save.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        applyDefaults(cfg);
        cache.put(uuid, cfg);
    }

    public void unload(Player player) {
        UUID uuid = player.getUniqueId();
        // Saved before removal, since save finds nothing once the entries are gone.
        save(player);
        cache.remove(uuid);
        files.remove(uuid);
    }

    public void save(Player player) {
        UUID uuid = player.getUniqueId();
        YamlConfiguration cfg = cache.get(uuid);
        File file = files.get(uuid);
        // Does nothing for a player who is not loaded.
        if (cfg == null || file == null)
            return;
        try {
            cfg.save(file);
        } catch (IOException e) {
            // On failure the change stays in memory and the exception is logged.
            plugin.getLogger().log(Level.WARNING,
                    "Could not save player data for " + player.getName(), e);
        }
    }

    private YamlConfiguration get(Player player) {
        YamlConfiguration cfg = cache.get(player.getUniqueId());
        if (cfg == null) { // fallback load
            // Loads on demand, so accessors also work for a player whose load never ran.
            load(player);
            cfg = cache.get(player.getUniqueId());
        }
        return cfg;
    }

    private void applyDefaults(YamlConfiguration cfg) {
        // 0 marks a login that was never recorded.
        setIfAbsent(cfg, "stats.last-login", 0L);
        setIfAbsent(cfg, "settings.hud-enabled", true);
        setIfAbsent(cfg, "settings.hud-combat-timer", true);
        setIfAbsent(cfg, "settings.hud-safezone", true);
        setIfAbsent(cfg, "settings.hud-tp-cooldown", true);
        setIfAbsent(cfg, "settings.hud-tp-lock", true);
        setIfAbsent(cfg, "settings.teleport-sound", true);
        setIfAbsent(cfg, "settings.home-confirm-delete", true);
    }

    private void setIfAbsent(YamlConfiguration cfg, String key, Object def) {
        // Only absent keys are set, so a stored false is kept.
        if (!cfg.contains(key))
            cfg.set(key, def);
    }

    // HUD settings

    public boolean isHudEnabled(Player p) {
        // Falls back to true if the stored value is not a boolean.
        return get(p).getBoolean("settings.hud-enabled", true);
    }

    public void setHudEnabled(Player p, boolean v) {
        set(p, "settings.hud-enabled", v);
    }

    public boolean isHudCombatTimer(Player p) {
        return get(p).getBoolean("settings.hud-combat-timer", true);
    }

    public void setHudCombatTimer(Player p, boolean v) {
        set(p, "settings.hud-combat-timer", v);
    }

    public boolean isHudSafezone(Player p) {
        return get(p).getBoolean("settings.hud-safezone", true);
    }

    public void setHudSafezone(Player p, boolean v) {
        set(p, "settings.hud-safezone", v);
    }

    public boolean isHudTpCooldown(Player p) {
        return get(p).getBoolean("settings.hud-tp-cooldown", true);
    }

    public void setHudTpCooldown(Player p, boolean v) {
        set(p, "settings.hud-tp-cooldown", v);
    }

    public boolean isHudTpLock(Player p) {
        return get(p).getBoolean("settings.hud-tp-lock", true);
    }

    public void setHudTpLock(Player p, boolean v) {
        set(p, "settings.hud-tp-lock", v);
    }

    // Sound and home settings

    public boolean isTeleportSound(Player p) {
        return get(p).getBoolean("settings.teleport-sound", true);
    }

    public void setTeleportSound(Player p, boolean v) {
        set(p, "settings.teleport-sound", v);
    }

    public boolean isHomeConfirmDelete(Player p) {
        return get(p).getBoolean("settings.home-confirm-delete", true);
    }

    public void setHomeConfirmDelete(Player p, boolean v) {
        set(p, "settings.home-confirm-delete", v);
    }

    // Last login (epoch ms)

    public long getLastLogin(UUID uuid) {
        // Reads disk, not the cache. For an online player it still matches, because recordLogin
        // saves at once.
        File f = new File(playersDir, uuid+".yml");
        // No file yet returns 0, the same as a login never recorded.
        if (!f.exists()) return 0L;
        return YamlConfiguration.loadConfiguration(f).getLong("stats.last-login", 0L);
    }

    public void recordLogin(Player p) {
        set(p, "stats.last-login", System.currentTimeMillis());
    }

    private void set(Player p, String path, Object value) {
        YamlConfiguration cfg = get(p);
        cfg.set(path, value);
        // Every change writes the whole file synchronously on the calling thread.
        save(p);      // auto-save on change
    }

}
