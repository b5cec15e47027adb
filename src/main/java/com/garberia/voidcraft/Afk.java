/*
 * Marks a player AFK after afk.timeout-seconds without activity and ends it at their next move (position
 * or look), chat line or command. A check task started here runs once a second; every change of a
 * player's AFK state recalculates the sleeping rule of their world through the plugin's Sleep.
 * handleJoin starts a player as active and handleQuit drops their state.
 */
package com.garberia.voidcraft;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class Afk implements Listener {

    private final VoidCraft plugin;
    /**
     * Last activity per player in epoch millis. Chat events arrive off the main thread, so both
     * collections are concurrent.
     */
    private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
    private final Set<UUID> afk = ConcurrentHashMap.newKeySet();

    public Afk(VoidCraft plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        Bukkit.getScheduler().runTaskTimer(plugin, this::checkIdle, 20L, 20L);
    }

    public boolean isAfk(Player player) {
        return afk.contains(player.getUniqueId());
    }

    public void handleJoin(Player player) {
        lastActive.put(player.getUniqueId(), System.currentTimeMillis());
        afk.remove(player.getUniqueId());
    }

    public void handleQuit(Player player) {
        lastActive.remove(player.getUniqueId());
        afk.remove(player.getUniqueId());
    }

    private void checkIdle() {
        long timeoutMillis = plugin.getConfig().getInt("afk.timeout-seconds", 300) * 1000L;
        for (Player player : Bukkit.getOnlinePlayers()) {
            Long last = lastActive.get(player.getUniqueId());
            // add returns false for a player who is already AFK, so the rule changes once per
            // state change.
            if (last != null && System.currentTimeMillis() - last >= timeoutMillis
                    && afk.add(player.getUniqueId())) {
                plugin.getSleep().recalculate(player.getWorld());
            }
        }
    }

    private void activity(Player player) {
        lastActive.put(player.getUniqueId(), System.currentTimeMillis());
        // The rule is recalculated on the main thread, since a chat line may arrive on another one.
        if (afk.remove(player.getUniqueId())) {
            Bukkit.getScheduler().runTask(plugin,
                    () -> plugin.getSleep().recalculate(player.getWorld()));
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        activity(event.getPlayer());
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        activity(event.getPlayer());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        activity(event.getPlayer());
    }
}
