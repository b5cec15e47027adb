/*
 * Manages a single server spawn point and a protected circle around it. The point is written to
 * the plugin config by setSpawn, loaded once at construction and cached. /spawn sends players
 * there through the plugin's teleport handler. isInsideSpawn tests whether a location lies within
 * a configured horizontal radius of that point. The event handlers use it to cancel block edits,
 * fire spread, explosion block loss, and fire, explosion or mob damage inside that circle, each
 * according to its own config flag. With no spawn set, or protection disabled, nothing is
 * protected.
 */
package com.garberia.voidcraft;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Explosive;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Spawn implements Listener {
    /**
     * Cast to VoidCraft in teleportToSpawn to reach the teleport handler.
     */
    private final JavaPlugin plugin;
    private final Messages messages;
    /**
     * Null until a spawn is set or loaded; getSpawn returning null means either no spawn or an
     * unloaded world.
     */
    private Location cachedSpawn = null;

    public Spawn(JavaPlugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Loaded only here, so if the saved world is not loaded at construction the cache stays
        // null until setSpawn runs again.
        cachedSpawn = loadSpawnFromConfig();
    }

    /**
     * Writes the six location keys and saves them, then updates the cache so the change takes
     * effect without a reload.
     */
    public void setSpawn(Player player) {
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            player.sendMessage("§cCould not determine your world.");
            return;
        }

        FileConfiguration config = plugin.getConfig();
        config.set("spawn.location.world", world.getName());
        config.set("spawn.location.x", location.getX());
        config.set("spawn.location.y", location.getY());
        config.set("spawn.location.z", location.getZ());
        config.set("spawn.location.yaw", location.getYaw());
        config.set("spawn.location.pitch", location.getPitch());
        plugin.saveConfig();

        // The clone keeps the cache independent of the Location object taken from the player.
        cachedSpawn = location.clone();
        player.sendMessage(messages.get("messages.spawn.set", "&aSpawn has been set!"));
    }

    /**
     * Returns the cached object itself, not a copy, so a caller that mutates it moves the spawn.
     */
    public Location getSpawn() {
        return cachedSpawn;
    }

    /**
     * A missing or blank world name, or a world that is not loaded, yields null; missing
     * coordinates read as 0.0 from getDouble.
     */
    private Location loadSpawnFromConfig() {
        FileConfiguration config = plugin.getConfig();
        String worldName = config.getString("spawn.location.world");
        if (worldName == null || worldName.isBlank()) return null;
        World world = Bukkit.getWorld(worldName);
        if (world == null) return null;
        double x = config.getDouble("spawn.location.x");
        double y = config.getDouble("spawn.location.y");
        double z = config.getDouble("spawn.location.z");
        // Yaw and pitch are read back as doubles and narrowed to the float that Location takes.
        float yaw = (float) config.getDouble("spawn.location.yaw");
        float pitch = (float) config.getDouble("spawn.location.pitch");
        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Checks in order that the system is enabled and a spawn exists, then hands the teleport and
     * its success message to the teleport handler.
     */
    public void teleportToSpawn(Player player) {
        if (!plugin.getConfig().getBoolean("spawn.enabled", true)) {
            player.sendMessage(messages.get("messages.spawn.disabled", "&cThe spawn system is disabled."));
            return;
        }

        Location spawn = getSpawn();
        if (spawn == null) {
            player.sendMessage(messages.get("messages.spawn.not-set", "&cThe server spawn has not been set yet."));
            return;
        }

        VoidCraft vc = (VoidCraft) plugin;
        vc.getTeleport().teleport(player, spawn, messages.get("messages.spawn.teleported", "&aTeleported to spawn!"));
    }

    /**
     * Serves both /spawn and /setspawn; returning false for any other name lets Bukkit show that
     * command's usage.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }

        if (command.getName().equalsIgnoreCase("spawn")) {
            if (!player.hasPermission("voidcraft.spawn")) {
                player.sendMessage(messages.get("messages.spawn.no-permission", "&cYou don't have permission to use this command."));
                return true;
            }

            // Any argument is rejected with a usage line instead of being ignored.
            if (args.length > 0) {
                player.sendMessage("§cUsage: /spawn");
                return true;
            }

            teleportToSpawn(player);
            return true;
        }

        if (command.getName().equalsIgnoreCase("setspawn")) {
            if (!player.hasPermission("voidcraft.setspawn")) {
                player.sendMessage(messages.get("messages.spawn.no-permission", "&cYou don't have permission to use this command."));
                return true;
            }

            if (args.length > 0) {
                player.sendMessage("§cUsage: /setspawn");
                return true;
            }

            setSpawn(player);
            return true;
        }

        return false;
    }

    /**
     * The test is a horizontal circle that ignores Y: with spawn at x 0, z 0 and radius 32, (20,
     * 25) gives 400 + 625 = 1025 > 1024 and is outside, while (20, 24) gives 976 and is inside.
     * Returning false when protection is disabled switches off every handler below that relies on
     * it.
     */
    public boolean isInsideSpawn(Location location) {
        if (!plugin.getConfig().getBoolean("spawn.protection.enabled", true)) return false;
        Location spawn = getSpawn();
        if (spawn == null) return false;
        if (location.getWorld() == null || spawn.getWorld() == null) return false;
        if (!location.getWorld().equals(spawn.getWorld())) return false;

        // A negative size is clamped to 0, leaving only the exact spawn x/z column inside.
        int radius = Math.max(0, plugin.getConfig().getInt("spawn.protection.size", 32));
        double dx = location.getX() - spawn.getX();
        double dz = location.getZ() - spawn.getZ();
        return (dx * dx) + (dz * dz) <= (double) radius * (double) radius;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!isInsideSpawn(event.getBlock().getLocation())) return;
        // Here true means breaking is allowed and the default is true; only false cancels. The
        // fire and explosion flags below work the opposite way.
        if (!plugin.getConfig().getBoolean("spawn.protection.block-break", true)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cYou cannot break blocks in spawn.");
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!isInsideSpawn(event.getBlock().getLocation())) return;
        if (!plugin.getConfig().getBoolean("spawn.protection.block-place", true)) {
            event.setCancelled(true);
            event.getPlayer().sendMessage("§cYou cannot place blocks in spawn.");
        }
    }

    @EventHandler
    public void onFireSpread(BlockSpreadEvent event) {
        if (event.getSource().getType() != Material.FIRE) return;
        if (!isInsideSpawn(event.getBlock().getLocation())) return;
        // Defaults to false, so fire spread inside the circle is cancelled unless config allows
        // it.
        if (!plugin.getConfig().getBoolean("spawn.protection.fire.block-spread", false)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!plugin.getConfig().getBoolean("spawn.protection.explosions.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("spawn.protection.explosions.block-damage", false)) {
            // The explosion itself still happens; only blocks inside the circle are removed from
            // its list, so blocks outside it are still destroyed.
            event.blockList().removeIf(block -> isInsideSpawn(block.getLocation()));
        }
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!plugin.getConfig().getBoolean("spawn.protection.explosions.enabled", true)) return;
        if (!plugin.getConfig().getBoolean("spawn.protection.explosions.block-damage", false)) {
            // Same filtering as for entity explosions, for explosions caused by blocks.
            event.blockList().removeIf(block -> isInsideSpawn(block.getLocation()));
        }
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!isInsideSpawn(player.getLocation())) return;

        EntityDamageEvent.DamageCause cause = event.getCause();
        // Here true means the player is protected: fire, burning, magma and lava damage is
        // cancelled only when this flag is set.
        if (plugin.getConfig().getBoolean("spawn.protection.fire.player-damage", false)
                && (cause == EntityDamageEvent.DamageCause.FIRE
                || cause == EntityDamageEvent.DamageCause.FIRE_TICK
                || cause == EntityDamageEvent.DamageCause.HOT_FLOOR
                || cause == EntityDamageEvent.DamageCause.LAVA)) {
            event.setCancelled(true);
            return;
        }

        // Likewise, block and entity explosion damage to players is cancelled only when this flag
        // is true.
        if (plugin.getConfig().getBoolean("spawn.protection.explosions.player-damage", false)
                && (cause == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION)) {
            event.setCancelled(true);
        }
    }

    /**
     * Bukkit also delivers EntityDamageByEntityEvent to this EntityDamageEvent handler, so the two
     * item handlers can both run; with ignoreCancelled, the second skips an event already
     * cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDroppedItemAnyExplosionDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Item)) return;
        if (!plugin.getConfig().getBoolean("spawn.protection.explosions.enabled", true)) return;
        EntityDamageEvent.DamageCause cause = event.getCause();
        if (cause != EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                && cause != EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) return;
        if (isInsideSpawn(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Decides by the damager's type rather than by damage cause, so it covers explosion damage the
     * cause check above does not match.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDroppedItemExplosionDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Item)) return;
        if (!plugin.getConfig().getBoolean("spawn.protection.explosions.enabled", true)) return;
        Entity damager = event.getDamager();
        boolean isExplosion = damager instanceof Explosive
                || damager instanceof TNTPrimed
                || damager instanceof Creeper
                || damager instanceof WitherSkull
                || damager instanceof Fireball;
        if (!isExplosion) return;
        if (isInsideSpawn(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Only a damager that is itself a Player is exempt; a projectile entity is not a Player, so
     * arrows are blocked inside the circle even when a player shot them.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMobDamagePlayer(EntityDamageByEntityEvent event) {
        if (!plugin.getConfig().getBoolean("spawn.protection.enabled", true)) return;
        if (!(event.getEntity() instanceof Player victim)) return;
        Entity damager = event.getDamager();
        if (damager instanceof Player) return;
        if (isInsideSpawn(victim.getLocation())) {
            event.setCancelled(true);
        }
    }
}
