/*
 * Posts short server notices to a Discord webhook as {"content": "..."} when discord.enabled is true and
 * discord.webhook-url is not blank. Posts go off the main thread, except the stop notice, which is sent
 * before onDisable returns because the server is ending. A failed post only logs a warning.
 */
package com.garberia.voidcraft;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.bukkit.Bukkit;

public class DiscordWebhook {

    private final VoidCraft plugin;
    /**
     * One client serves every post. Its 5-second connect limit and the 10-second request timeout
     * in post bound how long the stop notice can hold up the calling thread.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public DiscordWebhook(VoidCraft plugin) {
        this.plugin = plugin;
    }

    public void sendServerStart() {
        send("The server has started.", true);
    }

    public void sendServerStop() {
        send("The server has stopped.", false);
    }

    public void sendShutdownScheduled(long seconds, String reason) {
        // Example: 120 and Fix "lag" give "A server shutdown is scheduled in 120 seconds. Reason:
        // Fix "lag"", whose quotes json escapes before posting.
        send("A server shutdown is scheduled in " + seconds + " seconds. Reason: " + reason, true);
    }

    public void sendShutdownCancelled() {
        send("The scheduled server shutdown was cancelled.", true);
    }

    public void sendDimensionToggle(String playerName, String dimensionDisplayName, boolean locked) {
        // Example: Alice, 🔥 Nether and locked true give "Alice locked 🔥 Nether."
        send(playerName + (locked ? " locked " : " unlocked ") + dimensionDisplayName + ".", true);
    }

    private void send(String text, boolean async) {
        // Both settings are read at each send, so a config change applies to the next notice. The
        // null check covers getString returning no string.
        String url = plugin.getConfig().getString("discord.webhook-url", "");
        boolean enabled = plugin.getConfig().getBoolean("discord.enabled", false);
        if (!enabled || url == null || url.isBlank()) return;
        if (async) {
            // The URL and text are read before the task is queued, so the task itself does not
            // touch the config.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> post(url, text));
        } else {
            post(url, text);
        }
    }

    private void post(String url, String text) {
        try {
            // URI.create throws IllegalArgumentException for a malformed URL, and the catch below
            // handles it like a network failure.
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{\"content\": \"" + json(text) + "\"}"))
                    .build();
            // The body is discarded; only the status code is used.
            HttpResponse<Void> response =
                    client.send(request, HttpResponse.BodyHandlers.discarding());
            // Any status from 300 up is logged as a warning; lower codes count as delivered.
            if (response.statusCode() >= 300) {
                plugin.getLogger().warning("Discord webhook answered HTTP " + response.statusCode() + ".");
            }
        } catch (Exception e) {
            // Restores the interrupt flag, which catching InterruptedException clears, so the
            // thread's owner can still see it.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            plugin.getLogger().warning("Could not post to the Discord webhook: " + e);
        }
    }

    private static String json(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.toString();
    }
}
