// Stand-in for Bukkit's LivingEntity (not Bukkit's code): health and the player who last killed it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private double health = 20, maxHealth = 20;
    private Player killer;

    public LivingEntity(UUID uuid, Location location) { super(uuid, location); }

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = Math.max(0, Math.min(maxHealth, health)); }
    public double getMaxHealth() { return maxHealth; }
    public Player getKiller() { return killer; }
    public void setKiller(Player killer) { this.killer = killer; }
}
