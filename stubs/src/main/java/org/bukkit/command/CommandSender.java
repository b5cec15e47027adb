// Stand-in for Bukkit's CommandSender (not Bukkit's code).
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    String getName();
    boolean hasPermission(String permission);
}
