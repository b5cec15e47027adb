// Stand-in for Bukkit's ConfigurationSection (not Bukkit's code): nested values under dotted paths; a value
// missing here is looked up in the root's defaults, unless the caller gives its own default.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/**
 * Holds nested values under dotted paths in insertion order, reads them with a fallback to the
 * root's defaults, and converts them to and from plain YAML maps and lists.
 */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;
    private ConfigurationSection defaults;

    protected ConfigurationSection() {
        root = this;
        fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    public void setDefaults(ConfigurationSection defaults) { root.defaults = defaults; }

    private Object raw(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection s ? s.raw(path.substring(dot + 1)) : null;
    }

    public Object get(String path) {
        Object value = raw(path);
        if (value != null || root.defaults == null) return value;
        return root.defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public Object get(String path, Object def) {
        Object value = raw(path);
        return value != null ? value : def;
    }

    /** Sets a value, creating sections along the path; null removes it. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path); else map.put(path, value);
            return;
        }
        String key = path.substring(0, dot);
        if (!(map.get(key) instanceof ConfigurationSection)) {
            if (value == null) return;
            map.put(key, new ConfigurationSection(this, key));
        }
        ((ConfigurationSection) map.get(key)).set(path.substring(dot + 1), value);
    }

    /** Puts a loaded YAML map in, nested maps as sections and "=="-marked maps as item stacks. */
    protected void load(Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m && !m.containsKey("==")) {
                ConfigurationSection section = new ConfigurationSection(this, key);
                section.load(m);
                map.put(key, section);
            } else {
                map.put(key, fromYaml(e.getValue()));
            }
        }
    }

    private static Object fromYaml(Object value) {
        // Any map reaching here becomes an ItemStack, even a plain map inside a list, whereas
        // Bukkit keeps plain maps as maps and uses the "==" entry to choose which serializable
        // class to build.
        if (value instanceof Map<?, ?> m) return ItemStack.deserialize(m);
        if (value instanceof List<?> list) return new ArrayList<>(list.stream().map(ConfigurationSection::fromYaml).toList());
        return value;
    }

    /** This section as plain maps and lists for YAML. */
    protected Map<String, Object> toYaml() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, toYaml(v)));
        return out;
    }

    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection s) return s.toYaml();
        if (value instanceof ItemStack item) return item.serialize();
        if (value instanceof List<?> list) return list.stream().map(ConfigurationSection::toYaml).toList();
        if (value instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, v) -> out.put(String.valueOf(k), toYaml(v)));
            return out;
        }
        return value;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String sub : s.getKeys(true)) keys.add(e.getKey() + "." + sub);
            }
        }
        return keys;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public ConfigurationSection getConfigurationSection(String path) { return get(path) instanceof ConfigurationSection s ? s : null; }

    public String getString(String path) { return asString(get(path), null); }
    public String getString(String path, String def) { return asString(get(path, def), def); }

    private static String asString(Object value, String def) {
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean b && b; }
    public boolean getBoolean(String path, boolean def) { return get(path, def) instanceof Boolean b ? b : def; }
    public int getInt(String path) { return get(path) instanceof Number n ? n.intValue() : 0; }
    public int getInt(String path, int def) { return get(path, def) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0L; }
    public long getLong(String path, long def) { return get(path, def) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0.0; }
    public double getDouble(String path, double def) { return get(path, def) instanceof Number n ? n.doubleValue() : def; }

    public List<?> getList(String path) { return get(path) instanceof List<?> l ? l : null; }
    public List<?> getList(String path, List<?> def) { return get(path, def) instanceof List<?> l ? l : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        // Every non-null element is turned into text here, whereas Bukkit's getStringList keeps
        // only strings and primitive wrappers and skips other elements.
        if (get(path) instanceof List<?> list) for (Object o : list) if (o != null) out.add(o.toString());
        return out;
    }

    public ItemStack getItemStack(String path) { return get(path) instanceof ItemStack i ? i : null; }
}
