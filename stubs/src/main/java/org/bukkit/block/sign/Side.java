// Stand-in for Bukkit's sign Side (not Bukkit's code).
package org.bukkit.block.sign;

public enum Side { FRONT, BACK }
