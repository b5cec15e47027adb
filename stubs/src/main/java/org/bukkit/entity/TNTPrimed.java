// Stand-in for Bukkit's TNTPrimed (not Bukkit's code): primed TNT, a source of explosions.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class TNTPrimed extends Entity implements Explosive {
    public TNTPrimed(Location location) { super(UUID.randomUUID(), location); }
}
