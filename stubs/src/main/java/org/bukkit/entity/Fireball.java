// Stand-in for Bukkit's Fireball (not Bukkit's code): a fireball, a source of explosions.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Fireball extends Entity implements Explosive {
    public Fireball(Location location) { super(UUID.randomUUID(), location); }
}
