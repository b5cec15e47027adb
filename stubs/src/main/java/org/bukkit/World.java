// Stand-in for Bukkit's World (not Bukkit's code): blocks kept per position (AIR by default), container
// contents, sign text, side-by-side chest pairs, dropped items and game rules, all in memory.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class World {
    public enum Environment { NORMAL, NETHER, THE_END }

    private final String name;
    private final Environment environment;
    private final Map<List<Integer>, Material> blocks = new LinkedHashMap<>();
    private final Map<List<Integer>, Inventory> containers = new HashMap<>();
    private final Map<List<Integer>, Component[]> signs = new HashMap<>();
    private final Map<List<Integer>, List<Integer>> chestPartner = new HashMap<>();
    private final List<Item> items = new ArrayList<>();
    private final Map<GameRule<?>, Object> rules = new LinkedHashMap<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        for (GameRule<?> rule : GameRules.ALL) rules.put(rule, rule.getDefaultValue());
    }

    public String getName() { return name; }
    public Environment getEnvironment() { return environment; }

    public List<Player> getPlayers() {
        List<Player> list = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) if (p.getWorld() == this) list.add(p);
        return list;
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getType(int x, int y, int z) { return blocks.getOrDefault(List.of(x, y, z), Material.AIR); }

    /** Sets a block; a chest pairs with an unpaired chest beside it on the x axis, and a changed block loses its contents. */
    public void setType(int x, int y, int z, Material type) {
        setTypeUnpaired(x, y, z, type);
        pairChest(x, y, z);
    }

    /** Sets a block but pairs no chest yet, as a placed chest stands single while its BlockPlaceEvent runs. */
    public void setTypeUnpaired(int x, int y, int z, Material type) {
        List<Integer> pos = List.of(x, y, z);
        if (getType(x, y, z) == type) return;
        containers.remove(pos);
        signs.remove(pos);
        List<Integer> partner = chestPartner.remove(pos);
        if (partner != null) chestPartner.remove(partner);
        if (type == Material.AIR) blocks.remove(pos); else blocks.put(pos, type);
    }

    /** An unpaired chest pairs with an unpaired chest beside it on the x axis. */
    public void pairChest(int x, int y, int z) {
        List<Integer> pos = List.of(x, y, z);
        if (getType(x, y, z) != Material.CHEST || chestPartner.containsKey(pos)) return;
        for (int dx : new int[]{-1, 1}) {
            List<Integer> side = List.of(x + dx, y, z);
            if (blocks.get(side) == Material.CHEST && !chestPartner.containsKey(side)) {
                chestPartner.put(pos, side);
                chestPartner.put(side, pos);
                return;
            }
        }
    }

    /** The block paired with this chest, or null for a single chest. */
    public Block getChestPartner(Block block) {
        List<Integer> p = chestPartner.get(List.of(block.getX(), block.getY(), block.getZ()));
        return p == null ? null : getBlockAt(p.get(0), p.get(1), p.get(2));
    }

    /** The 27 slots a container block holds, kept until the block changes. */
    public Inventory getContainer(Block block, InventoryHolder holder) {
        return containers.computeIfAbsent(List.of(block.getX(), block.getY(), block.getZ()),
                k -> new Inventory(holder, 27, Component.text(holder.getClass().getSimpleName())));
    }

    public Component[] getSignLines(Block block) {
        return signs.computeIfAbsent(List.of(block.getX(), block.getY(), block.getZ()),
                k -> new Component[]{Component.empty(), Component.empty(), Component.empty(), Component.empty()});
    }

    public Map<List<Integer>, Material> getBlocks() { return blocks; }

    public List<Item> getItems() { return items; }

    public Item dropItemNaturally(Location location, ItemStack item) {
        Item entity = new Item(location.clone(), item.clone());
        items.add(entity);
        return entity;
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    public Map<GameRule<?>, Object> getGameRules() { return rules; }
}
