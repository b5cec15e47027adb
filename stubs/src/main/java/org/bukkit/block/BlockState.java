// Stand-in for Bukkit's BlockState (not Bukkit's code): a snapshot of one block.
package org.bukkit.block;

import org.bukkit.Location;

public class BlockState {
    protected final Block block;

    public BlockState(Block block) { this.block = block; }

    public Location getLocation() { return block.getLocation(); }
    public boolean update() { return true; }
}
