// Stand-in for Bukkit's Inventory (not Bukkit's code): numbered slots; a stack whose amount drops to 0 is gone.
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

public class Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public Component title() { return title; }
    public int getSize() { return items.length; }

    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        if (item != null && (item.getAmount() <= 0 || item.getType().isAir())) items[index] = item = null;
        return item;
    }

    /**
     * Stores the given stack object itself, so later changes to it show in the slot; Bukkit's
     * inventories store a copy instead.
     */
    public void setItem(int index, ItemStack item) { items[index] = item; }

    /** The live stacks, slot by slot (null for empty slots). */
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[getSize()];
        for (int i = 0; i < contents.length; i++) contents[i] = getItem(i);
        return contents;
    }

    /** Merges into similar stacks, then fills empty slots; returns, by argument index, what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < stacks.length; a++) {
            // A null stack fails here with NullPointerException, where Bukkit rejects it with
            // IllegalArgumentException.
            int remaining = stacks[a].getAmount();
            int max = stacks[a].getMaxStackSize();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int i = 0; i < getSize() && remaining > 0; i++) {
                    ItemStack slot = getItem(i);
                    int moved;
                    if (pass == 0 && slot != null && slot.isSimilar(stacks[a])) {
                        moved = Math.max(0, Math.min(remaining, max - slot.getAmount()));
                        slot.setAmount(slot.getAmount() + moved);
                    } else if (pass == 1 && slot == null) {
                        moved = Math.min(remaining, max);
                        ItemStack put = stacks[a].clone();
                        put.setAmount(moved);
                        setItem(i, put);
                    } else continue;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                ItemStack rest = stacks[a].clone();
                rest.setAmount(remaining);
                left.put(a, rest);
            }
        }
        return left;
    }
}
