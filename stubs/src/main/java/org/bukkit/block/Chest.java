// Stand-in for Bukkit's Chest state (not Bukkit's code): its 27 slots, or the pair's 54 when a chest stands beside it.
package org.bukkit.block;

import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Chest extends BlockState implements InventoryHolder {
    public Chest(Block block) { super(block); }

    public Inventory getBlockInventory() { return block.getWorld().getContainer(block, this); }

    @Override
    public Inventory getInventory() {
        Block partner = block.getWorld().getChestPartner(block);
        if (partner == null) return getBlockInventory();
        Chest other = new Chest(partner);
        boolean left = partner.getX() > block.getX();
        return new DoubleChestInventory(left ? getBlockInventory() : other.getBlockInventory(),
                left ? other.getBlockInventory() : getBlockInventory());
    }
}
