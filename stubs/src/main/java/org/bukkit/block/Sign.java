// Stand-in for Bukkit's Sign state (not Bukkit's code): lines edited on the state are written to the world by update().
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public class Sign extends BlockState {
    private final SignSide front;

    public Sign(Block block) {
        super(block);
        front = new SignSide(block.getWorld().getSignLines(block).clone());
    }

    public SignSide getSide(Side side) { return front; }

    @Override
    public boolean update() {
        System.arraycopy(front.lines(), 0, block.getWorld().getSignLines(block), 0, 4);
        return true;
    }
}
