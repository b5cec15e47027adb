// Stand-in for Bukkit's Server (not Bukkit's code): the members the plugin calls; standin.StandinServer implements them.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID uuid);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID uuid);
    World getWorld(String name);
    List<World> getWorlds();
    int getMaxPlayers();
    int broadcast(Component message);
    /**
     * Bukkit's method also takes trailing BarFlag arguments; this one takes none.
     */
    BossBar createBossBar(String title, BarColor color, BarStyle style);
    Inventory createInventory(InventoryHolder owner, InventoryType type, Component title);
    Inventory createInventory(InventoryHolder owner, int size, Component title);
    void shutdown();
    String getMinecraftVersion();
    String getBukkitVersion();
    double[] getTPS();
}
