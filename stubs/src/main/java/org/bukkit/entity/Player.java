// Stand-in for Bukkit's Player (not Bukkit's code): a joined player whose messages, action bar, tab list,
// sounds, dialogs and inventories are printed by the stand-in server.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.dialog.Dialog;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import standin.StandinServer;

/**
 * Prints what a joined player would see, and an action bar or tab list equal to the last one is
 * not printed again, while Bukkit sends every call.
 */
public class Player extends HumanEntity implements CommandSender, OfflinePlayer, Audience {
    private int food = 20;
    private float saturation = 5;
    private Component listName;
    private Dialog dialog;
    private final Map<String, String> typed = new HashMap<>();
    private String actionBar = "", tabList = "";

    public Player(String name, UUID uuid, Location location) { super(name, uuid, location); }

    private static StandinServer server() { return StandinServer.get(); }

    @Override
    public boolean isOnline() { return server().getOnlinePlayers().contains(this); }

    public boolean isOp() { return server().isOp(getName()); }
    public void setOp(boolean op) { server().setOp(getName(), op); }

    @Override
    public boolean hasPermission(String node) { return server().hasPermission(this, node); }

    @Override
    public void sendMessage(String message) { server().print("[" + getName() + "] " + StandinServer.strip(message)); }

    @Override
    public void sendMessage(Component message) { sendMessage(StandinServer.plain(message)); }

    @Override
    public void sendActionBar(Component message) {
        String text = StandinServer.plain(message);
        if (text.equals(actionBar)) return;
        actionBar = text;
        server().print("[" + getName() + " actionbar] " + text);
    }

    public String getActionBar() { return actionBar; }

    @Override
    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        String text = (StandinServer.plain(header) + " | " + StandinServer.plain(footer)).replace("\n", " / ");
        if (text.equals(tabList)) return;
        tabList = text;
        server().print("[" + getName() + " tablist] " + text);
    }

    public String getTabList() { return tabList; }

    public Component playerListName() { return listName == null ? Component.text(getName()) : listName; }
    public void playerListName(Component name) { listName = name; }

    public void showDialog(Dialog dialog) {
        this.dialog = dialog;
        typed.clear();
        server().printDialog(this, dialog);
    }

    /** The dialog on screen, or null. */
    public Dialog getDialog() { return dialog; }
    public Map<String, String> getTypedInputs() { return typed; }
    public void closeDialog() { dialog = null; }

    public void kick(Component reason) { server().kick(this, reason); }

    public int getFoodLevel() { return food; }
    public void setFoodLevel(int food) { this.food = food; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server().print("[" + getName() + " sound] " + sound.getKey() + " " + volume + " " + pitch);
    }

    /** Walks from the eyes along the look direction to the first block that is not AIR, within maxDistance. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getLocation().add(0, 1.62, 0);
        double yaw = Math.toRadians(eye.getYaw()), pitch = Math.toRadians(eye.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        // Steps 0.05 blocks at a time and stops at any non-air type, fluids included, where Bukkit
        // ray-traces block shapes and passes through fluids by default.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = eye.clone().add(dx * d, dy * d, dz * d).getBlock();
            if (!block.getType().isAir()) return block;
        }
        return null;
    }

    /** Moves the player; a move into another world fires PlayerChangedWorldEvent. */
    @Override
    public boolean teleport(Location to) {
        // Fires no PlayerTeleportEvent and always returns true, unlike Bukkit, where a cancelled
        // teleport returns false.
        World from = getWorld();
        super.teleport(to);
        if (from != to.getWorld()) server().callEvent(new PlayerChangedWorldEvent(this, from));
        return true;
    }
}
