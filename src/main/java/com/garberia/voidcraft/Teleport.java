/*
 * Runs player teleports behind a series of guards: a valid destination, combat and TP lock from
 * the plugin's Combat, a configured minimum Y, one pending teleport per player, and a per-player
 * cooldown. It then either moves the player at once or starts a repeating one-second task that
 * counts down. teleport starts the flow, processTeleport ticks it and re-checks combat and
 * movement, and completeTeleport starts the cooldown, plays the optional sound and clears the HUD.
 * Both maps are keyed by player UUID, and cancelTeleport or handleQuit remove a pending entry and
 * stop its task.
 */
package com.garberia.voidcraft;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class Teleport {
    private final JavaPlugin plugin;
    private final Messages messages;
    /**
     * Per-axis tolerance in blocks for samePosition; a shift of 0.001 or more on x, y or z counts
     * as moving, while yaw and pitch are never compared.
     */
    private static final double POS_EPSILON = 0.001;
    /**
     * A player has at most one entry here; its presence is what rejects a second request while a
     * countdown runs.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new HashMap<>();
    /**
     * Each value is an absolute end time in epoch milliseconds; expired entries are only removed
     * when they are next read.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public Teleport(JavaPlugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    /**
     * Returns true when the teleport ran or was scheduled, and false when it was refused with a
     * message or, on the immediate path, did not happen; successMessage may be null or blank.
     */
    public boolean teleport(Player player, Location destination, String successMessage) {
        if (destination == null || destination.getWorld() == null) {
            player.sendMessage("§cThe teleport destination is invalid.");
            return false;
        }

        UUID uuid = player.getUniqueId();
        // If Combat is null, the combat and TP lock checks are skipped entirely.
        VoidCraft vc = (VoidCraft) plugin;
        Combat combat = vc.getCombat();
        if (combat != null) {
            if (combat.isInCombat(player)) {
                player.sendMessage("§cYou cannot teleport while in combat.");
                return false;
            }
            if (combat.isTeleportLocked(player)) {
                long remaining = combat.getRemainingTeleportLockSeconds(player);
                player.sendMessage("§cYou are TP locked for another " + remaining + " second" + (remaining == 1 ? "" : "s") + ".");
                return false;
            }
        }

        // Tests the player's current height, not the destination; with min-y 0, a player standing
        // at Y=-12 is refused.
        int minY = plugin.getConfig().getInt("teleport.min-y", 0);
        if (player.getLocation().getY() < minY) {
            player.sendMessage(messages.format("messages.teleport.min-y-blocked", "&cYou cannot teleport from below Y={y}.", "{y}", String.valueOf(minY)));
            return false;
        }

        if (pendingTeleports.containsKey(uuid)) {
            player.sendMessage("§cYou are already teleporting.");
            return false;
        }

        if (isOnCooldown(player)) {
            long remaining = getRemainingCooldownSeconds(player);
            player.sendMessage("§cYou must wait " + remaining + " second" + (remaining == 1 ? "" : "s") + " before teleporting again.");
            return false;
        }

        // Negative configured delays clamp to 0, which takes the immediate path with no countdown
        // or movement check.
        int delay = Math.max(0, plugin.getConfig().getInt("teleport.delay-seconds", 3));
        boolean cancelOnMove = plugin.getConfig().getBoolean("teleport.cancel-on-move", true);

        if (delay == 0) {
            // A teleport that does not happen (another plugin cancelled it) starts no cooldown.
            if (!player.teleport(destination)) return false;
            completeTeleport(player, successMessage);
            return true;
        }

        // This snapshot is compared with the live location on every tick to detect movement.
        Location startLocation = player.getLocation().clone();
        PendingTeleport pending = new PendingTeleport(player, startLocation, destination.clone(), successMessage, delay, cancelOnMove);
        pendingTeleports.put(uuid, pending);
        player.sendMessage("§eTeleporting in " + delay + " second" + (delay == 1 ? "" : "s") + ". Don't move!");
        // The first run fires after 20 ticks and then every 20 ticks. The task handle is kept on
        // the entry so cancelTeleport and the final tick can stop it.
        pending.task = Bukkit.getScheduler().runTaskTimer(plugin, () -> processTeleport(pending), 20L, 20L);
        return true;
    }

    /**
     * Checks run in this order on each tick: online, combat, movement, then the countdown. With a
     * delay of 3, the ticks leave 2, 1 and 0, so the third tick teleports about three seconds
     * after the request.
     */
    private void processTeleport(PendingTeleport pending) {
        Player player = pending.player;
        if (!player.isOnline()) {
            cancelTeleport(player, false);
            return;
        }

        VoidCraft vc = (VoidCraft) plugin;
        Combat combat = vc.getCombat();
        if (combat != null && combat.isInCombat(player)) {
            player.sendMessage("§cTeleport cancelled — you entered combat.");
            cancelTeleport(player, false);
            return;
        }
        if (pending.cancelOnMove && !samePosition(pending.startLocation, player.getLocation())) {
            player.sendMessage("§cTeleport cancelled — you moved.");
            cancelTeleport(player, false);
            return;
        }

        // The HUD gets the value after the decrement, so its last update shows 0 just before the
        // teleport.
        pending.secondsRemaining--;
        updateTeleportHud(player, pending.secondsRemaining);
        if (pending.secondsRemaining > 0) {
            return;
        }

        // The task and map entry are cleared before the final check, so a block on the next line
        // still leaves the player free to request again.
        if (pending.task != null) {
            pending.task.cancel();
        }
        pendingTeleports.remove(player.getUniqueId());

        // This last check also covers the TP lock, which the per-tick checks above do not test.
        // A blocked or undone teleport clears the countdown from the HUD.
        if (combat != null && (combat.isInCombat(player) || combat.isTeleportLocked(player))) {
            player.sendMessage("§cTeleport blocked.");
            if (vc.getHudGui() != null) vc.getHudGui().clearTemporaryTeleport(player);
            return;
        }

        if (!player.teleport(pending.destination)) {
            if (vc.getHudGui() != null) vc.getHudGui().clearTemporaryTeleport(player);
            return;
        }
        completeTeleport(player, pending.successMessage);
    }

    /**
     * Shared tail of the immediate and delayed paths, so the cooldown starts only after a teleport
     * actually happened.
     */
    private void completeTeleport(Player player, String successMessage) {
        startCooldown(player);

        VoidCraft vc = (VoidCraft) plugin;
        PlayerData pd = vc.getPlayerData();

        boolean globalSound = plugin.getConfig().getBoolean("teleport.sound.enabled", false);
        boolean playerSound = pd != null && pd.isTeleportSound(player);

        // A sound needs both the global config switch and the player's own PlayerData preference;
        // a null PlayerData means no sound.
        if (globalSound && playerSound) {
            playConfiguredSound(player);
        }

        if (successMessage != null && !successMessage.isBlank()) {
            player.sendMessage(successMessage);
        }
        HudGui hud = vc.getHudGui();
        if (hud != null) {
            hud.clearTemporaryTeleport(player);
        }
    }

    private void playConfiguredSound(Player player) {
        String soundName = plugin.getConfig().getString("teleport.sound.type", "entity.enderman.teleport");
        if (soundName == null || soundName.isBlank()) {
            return;
        }

        // Names containing a colon are parsed as full namespaced keys, and other names are
        // lowercased into the minecraft namespace. A malformed key makes fromString return null,
        // which silently skips the sound.
        NamespacedKey key = soundName.contains(":")
            ? NamespacedKey.fromString(soundName.toLowerCase())
            : NamespacedKey.minecraft(soundName.toLowerCase());
        if (key == null) {
            return;
        }

        Sound sound = Registry.SOUNDS.get(key);
        if (sound == null) {
            plugin.getLogger().warning("Unknown teleport sound: " + soundName);
            return;
        }

        float volume = (float) plugin.getConfig().getDouble("teleport.sound.volume", 1.0);
        float pitch = (float) plugin.getConfig().getDouble("teleport.sound.pitch", 1.0);
        player.playSound(player.getLocation(), sound, volume, pitch);
    }

    private void updateTeleportHud(Player player, int secondsRemaining) {
        VoidCraft vc = (VoidCraft) plugin;
        HudGui hud = vc.getHudGui();
        if (hud != null) {
            hud.setTeleporting(player, secondsRemaining);
        }
    }

    /**
     * Does nothing for a null player or one with no pending teleport, and removing the entry first
     * makes a repeated call a no-op.
     */
    public void cancelTeleport(Player player, boolean sendMessage) {
        if (player == null) {
            return;
        }
        PendingTeleport pending = pendingTeleports.remove(player.getUniqueId());
        if (pending == null) {
            return;
        }
        if (pending.task != null) {
            pending.task.cancel();
        }
        if (sendMessage) {
            player.sendMessage("§cTeleport cancelled.");
        }

        VoidCraft vc = (VoidCraft) plugin;
        HudGui hud = vc.getHudGui();
        if (hud != null) {
            hud.clearTemporaryTeleport(player);
        }
    }

    private void startCooldown(Player player) {
        int seconds = plugin.getConfig().getInt("teleport.cooldown-seconds", 20);
        // A non-positive setting also clears any running cooldown. A setting of 20 stores now plus
        // 20000 ms.
        if (seconds <= 0) {
            cooldowns.remove(player.getUniqueId());
            return;
        }
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + (seconds * 1000L));
    }

    public boolean isOnCooldown(Player player) {
        Long end = cooldowns.get(player.getUniqueId());
        if (end == null) {
            return false;
        }
        // Expiry is inclusive: at exactly the end millisecond the player is no longer on cooldown.
        if (System.currentTimeMillis() >= end) {
            cooldowns.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    public long getRemainingCooldownSeconds(Player player) {
        Long end = cooldowns.get(player.getUniqueId());
        if (end == null) {
            return 0;
        }
        long remaining = end - System.currentTimeMillis();
        if (remaining <= 0) {
            cooldowns.remove(player.getUniqueId());
            return 0;
        }
        // Rounds up, so 12001 ms left reports 13 and 1 ms reports 1; the message never says 0
        // while a cooldown is active.
        return (long) Math.ceil(remaining / 1000.0);
    }

    private boolean samePosition(Location a, Location b) {
        // A missing location or world, or a change of world, always counts as having moved.
        if (a == null || b == null || a.getWorld() == null || b.getWorld() == null) {
            return false;
        }
        if (!a.getWorld().equals(b.getWorld())) {
            return false;
        }
        return Math.abs(a.getX() - b.getX()) < POS_EPSILON
            && Math.abs(a.getY() - b.getY()) < POS_EPSILON
            && Math.abs(a.getZ() - b.getZ()) < POS_EPSILON;
    }

    /**
     * Quitting drops any countdown without sending a message.
     */
    public void handleQuit(Player player) {
        cancelTeleport(player, false);
    }

    /**
     * Mutable per-request state: secondsRemaining is decremented by processTeleport, and task is
     * assigned only after construction, so code that reads it checks for null first.
     */
    private static class PendingTeleport {
        final Player player;
        final Location startLocation;
        final Location destination;
        final String successMessage;
        final boolean cancelOnMove;
        int secondsRemaining;
        BukkitTask task;

        PendingTeleport(Player player, Location startLocation, Location destination, String successMessage, int secondsRemaining, boolean cancelOnMove) {
            this.player = player;
            this.startLocation = startLocation;
            this.destination = destination;
            this.successMessage = successMessage;
            this.secondsRemaining = secondsRemaining;
            this.cancelOnMove = cancelOnMove;
        }
    }
}
