// Stand-in for Bukkit's block Action (not Bukkit's code).
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK }
