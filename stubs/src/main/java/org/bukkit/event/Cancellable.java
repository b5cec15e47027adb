// Stand-in for Bukkit's Cancellable (not Bukkit's code).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
