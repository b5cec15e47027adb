// Stand-in for Bukkit's InventoryHolder (not Bukkit's code).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
