// Stand-in for Bukkit's DoubleChestInventory (not Bukkit's code): the 54 slots of two chests, left side first.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public class DoubleChestInventory extends Inventory {
    private final Inventory left, right;

    public DoubleChestInventory(Inventory left, Inventory right) {
        super(left.getHolder(), 54, Component.text("Large Chest"));
        this.left = left;
        this.right = right;
    }

    public Inventory getLeftSide() { return left; }

    @Override
    public ItemStack getItem(int index) { return index < 27 ? left.getItem(index) : right.getItem(index - 27); }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < 27) left.setItem(index, item); else right.setItem(index - 27, item);
    }
}
