// Stand-in for Bukkit's BlockData (not Bukkit's code).
package org.bukkit.block.data;

public class BlockData {
}
