// Stand-in for Bukkit's GameMode (not Bukkit's code).
package org.bukkit;

public enum GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }
