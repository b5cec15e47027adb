// Stand-in for Bukkit's ItemStack (not Bukkit's code): a type, an amount and an optional meta (name, lore),
// saved in YAML as a map marked with "==".
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }
    /**
     * Even air gets a fresh empty meta here; Bukkit returns null for air.
     */
    public ItemMeta getItemMeta() { return meta == null ? new ItemMeta() : meta.clone(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Here serialize writes the "==" marker, an amount of 1, and top-level name and lore
        // itself. Bukkit's map omits an amount of 1 and nests these under "meta", and its "=="
        // comes from configuration serialization.
        map.put("==", "org.bukkit.inventory.ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        if (meta != null && meta.displayName() != null) map.put("name", LEGACY.serialize(meta.displayName()));
        if (meta != null && meta.lore() != null) map.put("lore", meta.lore().stream().map(LEGACY::serialize).toList());
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))),
                map.get("amount") instanceof Number n ? n.intValue() : 1);
        if (map.containsKey("name") || map.containsKey("lore")) {
            ItemMeta m = new ItemMeta();
            if (map.get("name") != null) m.displayName(LEGACY.deserialize(String.valueOf(map.get("name"))));
            if (map.get("lore") instanceof List<?> lore) {
                List<Component> lines = new ArrayList<>();
                for (Object line : lore) lines.add(LEGACY.deserialize(String.valueOf(line)));
                m.lore(lines);
            }
            item.meta = m;
        }
        return item;
    }
}
