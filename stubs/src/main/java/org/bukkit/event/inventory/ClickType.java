// Stand-in for Bukkit's ClickType (not Bukkit's code).
package org.bukkit.event.inventory;

public enum ClickType { LEFT, SHIFT_LEFT, SHIFT_RIGHT, DOUBLE_CLICK, NUMBER_KEY, DROP, CONTROL_DROP }
