// Stand-in for Bukkit's PlayerInventory (not Bukkit's code): a player's 36 storage slots.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public class PlayerInventory extends Inventory {
    public PlayerInventory(HumanEntity owner) {
        super(owner, 36, Component.text("Inventory"));
    }
}
