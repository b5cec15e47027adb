// Stand-in for Bukkit's Block (not Bukkit's code): a position in a world whose type the world keeps.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public Location getLocation() { return new Location(world, x, y, z); }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** A Chest, Barrel or Sign for those types, else a plain state. */
    public BlockState getState() {
        return switch (getType()) {
            case CHEST -> new Chest(this);
            case BARREL -> new Barrel(this);
            case OAK_SIGN, OAK_WALL_SIGN -> new Sign(this);
            default -> new BlockState(this);
        };
    }

    /** A chest's data says SINGLE, or LEFT for the west half and RIGHT for the east half of a pair. */
    public BlockData getBlockData() {
        if (getType() != Material.CHEST) return new BlockData();
        Block partner = world.getChestPartner(this);
        org.bukkit.block.data.type.Chest.Type type = partner == null ? org.bukkit.block.data.type.Chest.Type.SINGLE
                : partner.getX() > x ? org.bukkit.block.data.type.Chest.Type.LEFT : org.bukkit.block.data.type.Chest.Type.RIGHT;
        return new org.bukkit.block.data.type.Chest(type);
    }
}
