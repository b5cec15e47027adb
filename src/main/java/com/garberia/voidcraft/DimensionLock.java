/*
 * Lets admins lock the overworld, nether or end through a config flag, and keeps players without
 * voidcraft.admin out of locked ones. Lock state lives only in the plugin config under each
 * Dimension's configKey and is reread on every check. setLocked writes and saves the flag and,
 * when locking, moves non-admins out of that dimension's default-named world. Non-admins who
 * change world or join inside a locked dimension are teleported one tick later to the Spawn
 * location, or to a fixed point in the overworld if no spawn is set, or in the first open
 * dimension's world if those lie in a locked one.
 */
package com.garberia.voidcraft;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class DimensionLock implements Listener {

    /**
     * The world name is used only when ejecting after a lock; entry checks classify worlds by
     * environment, so every world of a locked environment is blocked.
     */
    public enum Dimension {
        OVERWORLD ("world",        "dimension-lock.overworld", "🌳 Overworld"),
        NETHER    ("world_nether", "dimension-lock.nether",    "🔥 Nether"),
        END       ("world_the_end","dimension-lock.end",       "🐉 The End");

        public final String defaultWorldName;
        public final String configKey;
        public final String displayName;

        Dimension(String defaultWorldName, String configKey, String displayName) {
            this.defaultWorldName = defaultWorldName;
            this.configKey        = configKey;
            this.displayName      = displayName;
        }
    }

    private final VoidCraft plugin;

    public DimensionLock(VoidCraft plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public boolean isLocked(Dimension dim) {
        // A missing key counts as unlocked.
        return plugin.getConfig().getBoolean(dim.configKey, false);
    }

    public void setLocked(Dimension dim, boolean locked) {
        plugin.getConfig().set(dim.configKey, locked);
        // Saving right away makes the lock survive a restart.
        plugin.saveConfig();
        if (locked) ejectPlayersFrom(dim);
    }

    public Dimension dimensionOf(World world) {
        if (world == null) return null;
        // Any other environment maps to null, and callers treat null as never locked.
        return switch (world.getEnvironment()) {
            case NORMAL  -> Dimension.OVERWORLD;
            case NETHER  -> Dimension.NETHER;
            case THE_END -> Dimension.END;
            default      -> null;
        };
    }

    private void ejectPlayersFrom(Dimension dim) {
        World world = Bukkit.getWorld(dim.defaultWorldName);
        // If no world with the default name is loaded, nobody is moved.
        if (world == null) return;
        for (Player player : world.getPlayers()) {
            if (player.hasPermission("voidcraft.admin")) continue;
            teleportToSafety(player);
            player.sendMessage(Component.text(
                    "This dimension has been locked by an administrator. You have been moved to spawn.",
                    NamedTextColor.RED));
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onWorldChange(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("voidcraft.admin")) return;
        // Once this event fires, getWorld already returns the destination world.
        if (!isLocked(player.getWorld())) return;
        // Teleport on the next tick
        Bukkit.getScheduler().runTask(plugin, () -> {
            teleportToSafety(player);
            player.sendMessage(Component.text("That dimension is currently locked.", NamedTextColor.RED));
        });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission("voidcraft.admin")) return;
        if (!isLocked(player.getWorld())) return;
        // Same next-tick teleport for the join path.
        Bukkit.getScheduler().runTask(plugin, () -> {
            teleportToSafety(player);
            player.sendMessage(Component.text("That dimension is currently locked. You have been moved to spawn.", NamedTextColor.RED));
        });
    }

    private void teleportToSafety(Player player) {
        Location dest = getSafeLocation();
        player.teleport(dest);
    }

    /**
     * Tries in order: the Spawn location, then 0.5, 64, 0.5 in "world", then the same point in the
     * first loaded world; the .5 values centre the player on a block. A spawn or "world" in a
     * locked dimension gives way to the same point in the first world whose dimension is open.
     */
    private Location getSafeLocation() {
        Spawn spawn = plugin.getSpawn();
        if (spawn != null) {
            Location loc = spawn.getSpawn();
            if (loc != null && !isLocked(loc.getWorld())) return loc;
        }
        World overworld = Bukkit.getWorld("world");
        if (overworld == null) overworld = Bukkit.getWorlds().get(0);
        if (isLocked(overworld)) {
            for (World world : Bukkit.getWorlds()) {
                if (!isLocked(world)) return new Location(world, 0.5, 64, 0.5);
            }
        }
        return new Location(overworld, 0.5, 64, 0.5);
    }

    private boolean isLocked(World world) {
        Dimension dim = dimensionOf(world);
        return dim != null && isLocked(dim);
    }

    public String statusLine(Dimension dim) {
        // The § codes colour LOCKED red and OPEN green.
        return dim.displayName + ": " + (isLocked(dim) ? "§cLOCKED" : "§aOPEN");
    }
}
