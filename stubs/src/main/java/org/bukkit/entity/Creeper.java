// Stand-in for Bukkit's Creeper (not Bukkit's code): a creeper, a source of explosions.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Creeper extends LivingEntity {
    public Creeper(Location location) { super(UUID.randomUUID(), location); }
}
