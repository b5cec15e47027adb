/*
 * Supplies the player-facing texts kept under messages.* in config.yml. Each call reads the plugin's
 * config afresh, so a reload takes effect, and falls back to the caller's default when the key is
 * missing. Ampersand colour codes become the section-sign codes players see; format then puts a value
 * where its placeholder stands.
 */
package com.garberia.voidcraft;

import org.bukkit.plugin.java.JavaPlugin;

public class Messages {

    private final JavaPlugin plugin;

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public String get(String path, String def) {
        return plugin.getConfig().getString(path, def).replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }

    /**
     * The value is put in after the colour codes are applied, so an ampersand in it stays as typed.
     */
    public String format(String path, String def, String placeholder, String value) {
        return get(path, def).replace(placeholder, value);
    }
}
