// Stand-in for Bukkit's Registry (not Bukkit's code): lookup by key; SOUNDS knows the sounds of the Sound class.
package org.bukkit;

public interface Registry<T> {
    Registry<Sound> SOUNDS = Sound::byKey;

    T get(NamespacedKey key);
}
