// Stand-in for Bukkit's HumanEntity (not Bukkit's code): a name, a game mode, an inventory, the item on the
// cursor and the inventory view that is open; opening one closes the open one first (InventoryCloseEvent).
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import standin.StandinServer;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView view;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;

    public HumanEntity(String name, UUID uuid, Location location) {
        super(uuid, location);
        this.name = name;
    }

    public String getName() { return name; }
    @Override
    public PlayerInventory getInventory() { return inventory; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public ItemStack getItemOnCursor() { return cursor; }
    public void setItemOnCursor(ItemStack item) { cursor = item; }

    /** The open inventory view, or null when only the player's own inventory is there. */
    public InventoryView getOpenInventory() { return view; }

    public InventoryView openInventory(Inventory inv) {
        closeInventory();
        view = new InventoryView(inv, this);
        StandinServer.get().printInventory(this, view);
        return view;
    }

    /** Fires InventoryCloseEvent for the open view, if any, and puts the cursor item back into the inventory. */
    public void closeInventory() {
        InventoryView old = view;
        if (old == null) return;
        view = null;
        StandinServer.get().callEvent(new InventoryCloseEvent(old));
        if (cursor != null) {
            StandinServer.giveOrDrop(this, cursor);
            cursor = null;
        }
    }
}
