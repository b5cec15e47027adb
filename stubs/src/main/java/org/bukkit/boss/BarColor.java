// Stand-in for Bukkit's BarColor (not Bukkit's code).
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
