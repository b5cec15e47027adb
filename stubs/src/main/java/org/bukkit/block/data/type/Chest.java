// Stand-in for Bukkit's chest block data (not Bukkit's code): SINGLE, or the LEFT or RIGHT half of a double chest.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public class Chest extends BlockData {
    public enum Type { SINGLE, LEFT, RIGHT }

    private final Type type;

    public Chest(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }
}
