// Stand-in for Bukkit's WitherSkull (not Bukkit's code): a wither skull, a source of explosions.
package org.bukkit.entity;

import org.bukkit.Location;

public class WitherSkull extends Fireball {
    public WitherSkull(Location location) { super(location); }
}
