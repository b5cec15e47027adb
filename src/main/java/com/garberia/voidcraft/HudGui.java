/*
 * Keeps each online player's action bar current from a main-thread scheduler task that the
 * constructor starts and that runs every 4 ticks. On each run, a player either gets a stored
 * temporary message or a bar built from combat, teleport-lock, safezone and teleport-cooldown
 * segments. Each segment is gated by a per-player toggle in PlayerData. Two UUID-keyed maps hold
 * per-player state and are emptied by handleQuit and shutdown.
 */
package com.garberia.voidcraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class HudGui {

    private final JavaPlugin plugin;
    private BukkitTask hudTask;
    /**
     * Text that replaces the built bar while present; setTeleporting adds it, and
     * clearTemporaryTeleport, handleQuit and shutdown remove it.
     */
    private final Map<UUID, String> tempOverride = new HashMap<>();
    /**
     * Counter from 0 to 19, advanced once per update call and used only to time the flashing
     * combat segment.
     */
    private final Map<UUID, Integer> fadeTick = new HashMap<>();

    public HudGui(JavaPlugin plugin) {
        this.plugin = plugin;
        start();
    }

    private void start() {
        // First run after 4 ticks, then every 4 ticks.
        hudTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAll, 4L, 4L);
    }

    private void updateAll() {
        // Read on every run, so turning hud.enabled off stops updates without cancelling the task.
        if (!plugin.getConfig().getBoolean("hud.enabled", true))
            return;
        for (Player p : Bukkit.getOnlinePlayers()) {
            UUID uuid = p.getUniqueId();
            String override = tempOverride.get(uuid);
            if (override != null) {
                sendBar(p, override);
            } else {
                update(p);
            }
        }
    }

    public void update(Player player) {
        // The cast assumes the owning plugin is VoidCraft. Any manager may be null, and a null
        // PlayerData shows every segment.
        VoidCraft vc = (VoidCraft) plugin;
        Combat combatM = vc.getCombat();
        Spawn spawnM = vc.getSpawn();
        Teleport teleM = vc.getTeleport();
        PlayerData pd = vc.getPlayerData();

        if (pd != null && !pd.isHudEnabled(player)) {
            sendBar(player, "");
            return;
        }

        // tick counter drives the pulsing of the combat timer when it runs low
        UUID uuid = player.getUniqueId();
        // Example: a stored 19 becomes (19 + 1) % 20 = 0.
        int tick = (fadeTick.getOrDefault(uuid, 0) + 1) % 20;
        fadeTick.put(uuid, tick);

        StringBuilder sb = new StringBuilder();

        // Combat status
        if (combatM != null && combatM.isInCombat(player)
                && (pd == null || pd.isHudCombatTimer(player))) {
            long secs = combatM.getRemainingCombatSeconds(player);
            // At 5 seconds or less, the segment turns dark red when tick % 5 is 0 or 1. It is dark
            // for 2 of every 5 runs and bright red for 3, so it pulses.
            boolean flash = secs <= 5 && (tick % 5 < 2);
            sb.append(flash ? "§4§l[COMBAT: " + secs + "s]" : "§c§l[COMBAT: " + secs + "s]");
        }

        // Teleport lock status
        if (combatM != null && combatM.isTeleportLocked(player)
                && (pd == null || pd.isHudTpLock(player))) {
            long secs = combatM.getRemainingTeleportLockSeconds(player);
            appendSeparator(sb);
            sb.append("§4§l[TP LOCK: ").append(formatTime(secs)).append("]");
        }

        // Safezone status
        if (spawnM != null && spawnM.isInsideSpawn(player.getLocation())
                && (combatM == null || !combatM.isInCombat(player))
                && (pd == null || pd.isHudSafezone(player))) {
            // Shown only outside combat, so the combat and safezone segments never appear
            // together.
            appendSeparator(sb);
            sb.append("§a§l[SAFEZONE]");
        }

        // Teleport cooldown
        if (teleM != null && teleM.isOnCooldown(player)
                && (pd == null || pd.isHudTpCooldown(player))) {
            long secs = teleM.getRemainingCooldownSeconds(player);
            appendSeparator(sb);
            sb.append("§e[TP: ").append(secs).append("s]");
        }

        // An empty builder sends an empty bar, which clears the previous text.
        sendBar(player, sb.toString());
    }

    public void setTeleporting(Player player, int secondsRemaining) {
        String msg = "§e§l[TELEPORTING: " + secondsRemaining + "s]";
        // Stored so the task keeps resending it. The number changes only when the caller calls
        // again, and the message stays until clearTemporaryTeleport.
        tempOverride.put(player.getUniqueId(), msg);
        sendBar(player, msg);
    }

    public void clearTemporaryTeleport(Player player) {
        tempOverride.remove(player.getUniqueId());
        // Redraws at once instead of waiting for the next run.
        update(player);
    }

    // Action bar
    private void sendBar(Player player, String legacyText) {
        player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(legacyText));
    }

    private void appendSeparator(StringBuilder sb) {
        if (!sb.isEmpty())
            sb.append(" §8| ");
    }

    private String formatTime(long seconds) {
        if (seconds < 60)
            return seconds + "s";
        // Example: 125 seconds gives 2m 5s; 59 gives 59s.
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }

    public void handleQuit(Player player) {
        UUID uuid = player.getUniqueId();
        fadeTick.remove(uuid);
        tempOverride.remove(uuid);
    }

    public void shutdown() {
        if (hudTask != null) {
            hudTask.cancel();
            hudTask = null;
        }
        // Runs after the task is cancelled, so no later update overwrites these empty bars.
        for (Player p : Bukkit.getOnlinePlayers())
            p.sendActionBar(Component.empty());
        fadeTick.clear();
        tempOverride.clear();
    }

}
