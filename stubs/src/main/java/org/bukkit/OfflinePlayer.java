// Stand-in for Bukkit's OfflinePlayer (not Bukkit's code): a player known by UUID, with a name once seen.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
