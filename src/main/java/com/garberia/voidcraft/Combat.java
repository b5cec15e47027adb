/*
 * Tracks player-versus-player combat tags as millisecond end times and punishes leaving while
 * tagged with an escalating teleport lock. A hit between two different players outside spawn gives
 * both the same end time through tagPlayer. tagPlayer announces only the first entry into combat
 * and swaps any pending expiry task for a new one that later sends the end message. The read
 * methods also drop expired entries, so state ends either way. handleQuit is called from outside;
 * one tick later, if the player is still offline, it counts an offence, sets a teleport lock and
 * queues a message for their next join.
 */
package com.garberia.voidcraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Combat implements Listener {

    private final JavaPlugin plugin;
    private final Messages messages;

    /**
     * Combat end time per player in epoch millis; this map alone decides whether a player is
     * tagged, while the tasks only announce the end and remove entries.
     */
    private final Map<UUID, Long> combatUntil  = new HashMap<>();
    /**
     * Holds at most one pending expiry task per player, because tagPlayer cancels the old task
     * before it stores a new one.
     */
    private final Map<UUID, BukkitTask> expiryTasks = new HashMap<>();
    /**
     * Combat-log count per player; this class only ever increments it, and it survives clearCombat
     * and handleDisable.
     */
    private final Map<UUID, Integer> logOffences = new HashMap<>();
    /**
     * Teleport lock end time per player in epoch millis, read lazily by the two lock getters.
     */
    private final Map<UUID, Long> tpLockUntil = new HashMap<>();

    public Combat(JavaPlugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * With HIGHEST and ignoreCancelled, hits already cancelled by earlier handlers never reach
     * this method, so blocked hits never tag anyone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerHit(EntityDamageByEntityEvent event) {
        if (!plugin.getConfig().getBoolean("combat.enabled", true)) return;
        if (!(event.getEntity() instanceof Player victim)) return;
        if (!(event.getDamager() instanceof Player attacker)) return;
        if (attacker.equals(victim)) return;

        // The cast requires the plugin passed to the constructor to be a VoidCraft instance.
        VoidCraft vc = (VoidCraft) plugin;
        Spawn spawnSys = vc.getSpawn();
        // If either player stands in spawn, the hit is cancelled and nobody is tagged.
        if (spawnSys != null && (spawnSys.isInsideSpawn(attacker.getLocation())
                || spawnSys.isInsideSpawn(victim.getLocation()))) {
            event.setCancelled(true);
            attacker.sendMessage(messages.get("messages.combat.safezone",
                    "&cYou cannot attack players in a safe zone."));
            return;
        }

        // Minimum duration of 1s, even if the config says less
        int duration = Math.max(1, plugin.getConfig().getInt("combat.duration-seconds", 20));
        // For example, 20 seconds gives now + 20000 ms; the 1000L keeps the multiplication in
        // long.
        long expiry = System.currentTimeMillis() + duration * 1000L;
        tagPlayer(attacker, expiry, duration);
        // Both players get the identical end time, so every hit resets both timers to the full
        // duration.
        tagPlayer(victim, expiry, duration);
    }

    private void tagPlayer(Player player, long expiry, int durationSeconds) {
        UUID uuid = player.getUniqueId();
        // This is checked before the put, so the enter message is sent only when an untagged
        // player becomes tagged; a re-tag just extends the time quietly.
        boolean alreadyTagged = isInCombat(player);
        combatUntil.put(uuid, expiry);

        if (!alreadyTagged) {
            player.sendMessage(messages.format("messages.combat.enter",
                    "&cYou are now in combat for {time}s.",
                    "{time}", String.valueOf(durationSeconds)));
        }

        // The previous task is cancelled so that only the task for the latest end time stays live.
        BukkitTask old = expiryTasks.remove(uuid);
        if (old != null) old.cancel();

        // At least 1 tick; 50 ms per tick
        long ticksUntilExpiry = Math.max(1L, (expiry - System.currentTimeMillis()) / 50L);
        expiryTasks.put(uuid, Bukkit.getScheduler().runTaskLater(plugin,
                () -> expireCombat(uuid, expiry), ticksUntilExpiry));
    }

    private void expireCombat(UUID uuid, long expectedExpiry) {
        Long current = combatUntil.get(uuid);
        // Ignore if the player was re-tagged since this task was scheduled. An entry that a read
        // already dropped after the expiry time still ends here, with the message.
        if (current != null && current != expectedExpiry) return;
        // Ticks and milliseconds are not aligned, so the task can run a little before the expiry
        // time; it then checks again on the next tick.
        if (System.currentTimeMillis() < expectedExpiry) {
            expiryTasks.put(uuid, Bukkit.getScheduler().runTaskLater(plugin,
                    () -> expireCombat(uuid, expectedExpiry), 1L));
            return;
        }
        combatUntil.remove(uuid);
        expiryTasks.remove(uuid);

        // An offline player gets no end message, but their entry is still removed.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            player.sendMessage(messages.get("messages.combat.end", "&aYou are no longer in combat."));
        }
    }

    public boolean isInCombat(Player player) {
        Long expiry = combatUntil.get(player.getUniqueId());
        if (expiry == null) return false;
        // Auto-expire on read
        if (System.currentTimeMillis() >= expiry) {
            combatUntil.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    public long getRemainingCombatSeconds(Player player) {
        Long expiry = combatUntil.get(player.getUniqueId());
        if (expiry == null) return 0L;
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) {
            combatUntil.remove(player.getUniqueId()); // clean up stale entry on read
            return 0L;
        }
        // Rounds up, so 1500 ms shows 2 and 1 ms shows 1; a tagged player never reads 0.
        return (long) Math.ceil(remaining / 1000.0);
    }

    public boolean isTeleportLocked(Player player) {
        Long expiry = tpLockUntil.get(player.getUniqueId());
        if (expiry == null) return false;
        // Uses the same lazy expiry on read as isInCombat.
        if (System.currentTimeMillis() >= expiry) {
            tpLockUntil.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    public long getRemainingTeleportLockSeconds(Player player) {
        Long expiry = tpLockUntil.get(player.getUniqueId());
        if (expiry == null) return 0L;
        long remaining = expiry - System.currentTimeMillis();
        if (remaining <= 0) {
            tpLockUntil.remove(player.getUniqueId()); // clean up stale entry
            return 0L;
        }
        return (long) Math.ceil(remaining / 1000.0);
    }

    private void applyTeleportLock(Player player) {
        UUID uuid = player.getUniqueId();
        // The count rises before the penalty is chosen: first offence uses first-minutes (default
        // 15), second uses 30, third and later use 45.
        int offence = logOffences.getOrDefault(uuid, 0) + 1;
        logOffences.put(uuid, offence);

        int penaltyMinutes;
        if (offence == 1) {
            penaltyMinutes = plugin.getConfig().getInt("combat.log-penalties.first-minutes", 15);
        } else if (offence == 2) {
            penaltyMinutes = plugin.getConfig().getInt("combat.log-penalties.second-minutes", 30);
        } else {
            penaltyMinutes = plugin.getConfig().getInt("combat.log-penalties.later-minutes", 45);
        }
        // For example, 15 minutes becomes now + 900000 ms; 60L keeps the multiplication in long.
        tpLockUntil.put(uuid, System.currentTimeMillis() + penaltyMinutes * 60L * 1000L);
        ((VoidCraft) plugin).queueJoinMessage(uuid, messages.format("messages.combat.logged",
            "&cYou combat logged! You are TP locked for {time} minutes.",
            "{time}", String.valueOf(penaltyMinutes)));
    }

    /**
     * If the player left while in combat, applies a teleport lock on the next tick,
     * unless the player is online again by then.
     */
    public void handleQuit(Player player) {
        // Must run while the combat entry still exists, since clearCombat or expiry would make
        // this return early.
        if (!isInCombat(player)) return;
        // Runs one tick later, so a player who is online again by then gets no lock.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline()) return;
            applyTeleportLock(player);
        });
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // Death ends combat at once and cancels the expiry task, so no end message follows.
        clearCombat(event.getPlayer());
    }

    /**
     * Leaves the teleport lock and the offence count untouched.
     */
    public void clearCombat(Player player) {
        UUID uuid = player.getUniqueId();
        BukkitTask task = expiryTasks.remove(uuid);
        if (task != null) task.cancel();
        combatUntil.remove(uuid);
    }

    public int getCombatLogOffences(Player player) {
        return logOffences.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * Cancels every pending task so none runs after disable; teleport locks and offences stay in
     * memory.
     */
    public void handleDisable() {
        for (BukkitTask task : expiryTasks.values()) {
            if (task != null) task.cancel();
        }
        expiryTasks.clear();
        combatUntil.clear(); // clear in-memory state on shutdown/reload
    }
}
