// Stand-in for Bukkit's Barrel state (not Bukkit's code): a container of 27 slots.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Barrel extends BlockState implements InventoryHolder {
    public Barrel(Block block) { super(block); }

    @Override
    public Inventory getInventory() { return block.getWorld().getContainer(block, this); }
}
