// Stand-in for Bukkit's Sound (not Bukkit's code): a few sounds under their Minecraft keys.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

public final class Sound {
    /**
     * Only the five sounds below are known, so Registry.SOUNDS gives null for every other key,
     * even one the game has.
     */
    private static final Map<NamespacedKey, Sound> BY_KEY = new HashMap<>();

    public static final Sound ENTITY_ENDERMAN_TELEPORT = sound("entity.enderman.teleport");
    public static final Sound ENTITY_PLAYER_LEVELUP = sound("entity.player.levelup");
    public static final Sound ENTITY_EXPERIENCE_ORB_PICKUP = sound("entity.experience_orb.pickup");
    public static final Sound BLOCK_NOTE_BLOCK_PLING = sound("block.note_block.pling");
    public static final Sound BLOCK_PORTAL_TRAVEL = sound("block.portal.travel");

    private final NamespacedKey key;

    private Sound(NamespacedKey key) { this.key = key; }

    private static Sound sound(String key) {
        Sound s = new Sound(NamespacedKey.minecraft(key));
        BY_KEY.put(s.key, s);
        return s;
    }

    static Sound byKey(NamespacedKey key) { return BY_KEY.get(key); }

    public NamespacedKey getKey() { return key; }
}
