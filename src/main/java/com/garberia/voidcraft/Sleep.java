/*
 * Keeps each world's PLAYERS_SLEEPING_PERCENTAGE gamerule in step with config and who is online.
 * recalculate counts the world's non-spectator players and, when AFK players are ignored, the
 * non-AFK ones among them. It then rescales the configured percentage from the eligible count to
 * the total count. World loads, world changes and the join/quit hooks all rerun it for the worlds
 * affected.
 */
package com.garberia.voidcraft;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRules;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.world.WorldLoadEvent;

public class Sleep implements Listener {
    private final VoidCraft plugin;

    public Sleep(VoidCraft plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // Applies the rule to worlds already loaded, since WorldLoadEvent will not fire for them.
        recalculateAll();
    }

    public void recalculateAll() {
        for (World world : Bukkit.getWorlds()) recalculate(world);
    }

    public void recalculate(World world) {
        // With sleeping turned off, 100 requires every player to sleep.
        if (!plugin.getConfig().getBoolean("sleep.enabled", true)) {
            world.setGameRule(GameRules.PLAYERS_SLEEPING_PERCENTAGE, 100);
            return;
        }

        int desiredPercentage = plugin.getConfig().getInt("sleep.percentage-required", 50);
        boolean ignoreAfk = plugin.getConfig().getBoolean("sleep.ignore-afk", true);
        // May be null, and then no player is treated as AFK.
        Afk afk = plugin.getAfk();

        int total = 0;
        int eligible = 0;

        for (Player p : world.getPlayers()) {
            // Spectators are excluded from sleeping
            if (p.getGameMode() == GameMode.SPECTATOR) continue;
            total++;
            // AFK players still count toward total but not toward eligible.
            if (ignoreAfk && afk != null && afk.isAfk(p)) continue;
            eligible++;
        }

        // A world that is empty or holds only spectators keeps whatever value it was last given.
        if (total <= 0) return;
        
        // If there are no non-AFK players eligible, require 0%
        int gameruleValue;
        if (eligible <= 0) {
            gameruleValue = 0;
        } else {
            // With 50% desired, 4 players and 2 of them AFK, this gives ceil(100 / 4) = 25, so 1
            // of the 4 must sleep, which is 50% of the 2 active players.
            gameruleValue = (int) Math.ceil((desiredPercentage * eligible) / (double) total);
            // Clamps out-of-range config values, e.g. 150% with nobody AFK gives 150, which
            // becomes 100.
            gameruleValue = Math.max(0, Math.min(100, gameruleValue));
        }

        world.setGameRule(GameRules.PLAYERS_SLEEPING_PERCENTAGE, gameruleValue);
    }

    @EventHandler
    public void onWorldLoad(WorldLoadEvent event) {
        recalculate(event.getWorld());
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        // Both worlds change headcount, so the world left and the world entered are each
        // recalculated.
        recalculate(event.getFrom());
        recalculate(event.getPlayer().getWorld());
    }

    // Recalculate the player's world when players join/quit
    public void handleJoin(Player player) {
        recalculate(player.getWorld());
    }
    public void handleQuit(Player player) {
        // PlayerQuitEvent fires while the player is still in the world's player list, so the world is
        // recalculated on the next tick, once they are gone.
        World world = player.getWorld();
        Bukkit.getScheduler().runTask(plugin, () -> recalculate(world));
    }
}
