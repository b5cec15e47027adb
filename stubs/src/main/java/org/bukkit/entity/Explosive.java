// Stand-in for Bukkit's Explosive (not Bukkit's code): entities that explode.
package org.bukkit.entity;

public interface Explosive {
}
