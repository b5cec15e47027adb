// Stand-in for Bukkit's Material (not Bukkit's code): the materials the plugin names and a few common ones, with stack sizes.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_LOG, OAK_PLANKS, SAND, GLASS, NETHERRACK, OBSIDIAN, TORCH,
    CHEST, BARREL, FIRE, TNT, OAK_SIGN(16), OAK_WALL_SIGN(16),
    RED_BED(1), GRAY_BED(1), WRITABLE_BOOK(1), MUSIC_DISC_STAL(1), BELL, BARRIER,
    GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE, GREEN_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, COAL, BREAD, APPLE, PAPER, ARROW, STICK,
    DIAMOND_SWORD(1), ENDER_PEARL(16);

    private final int maxStackSize;

    Material() { this(64); }

    Material(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getMaxStackSize() { return maxStackSize; }
    public boolean isAir() { return this == AIR; }
}
