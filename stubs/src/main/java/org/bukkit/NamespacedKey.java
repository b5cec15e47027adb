// Stand-in for Bukkit's NamespacedKey (not Bukkit's code): a namespace:key pair with Minecraft's character rules.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    public static final String MINECRAFT = "minecraft";

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Parses "namespace:key" or "key" (minecraft namespace); null when either part has an invalid character. */
    public static NamespacedKey fromString(String string) {
        int colon = string.indexOf(':');
        String ns = colon < 0 ? MINECRAFT : string.substring(0, colon);
        String key = string.substring(colon + 1);
        if (ns.isEmpty() || key.isEmpty() || !ns.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) return null;
        return new NamespacedKey(ns, key);
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
