/*
 * Runs a local HTTP receiver that records each webhook body and points discord.webhook-url at it.
 * It checks which notices are posted for start, a dimension lock, a shutdown scheduled and
 * cancelled, and stop. It also checks that nothing is posted when the feature is disabled, and
 * that a failed post only logs a warning while shutdown still finishes.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.DiscordStub;

class DiscordWebhookTest extends PluginHarness {
    /**
     * Copy-on-write because the receiver adds bodies from its own threads while the test thread
     * reads them.
     */
    final List<String> posts = new CopyOnWriteArrayList<>();
    HttpServer receiver;

    @AfterEach
    void stopReceiver() {
        receiver.stop(0);
    }

    private void startWithReceiver(boolean enabled) throws Exception {
        // The receiver's real port is read back through getAddress to build the URL written into
        // the config.
        receiver = DiscordStub.start(0, posts::add);
        start("discord.enabled", enabled, "discord.webhook-url", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/");
    }

    @Test
    void postsServerNotices() throws Exception {
        startWithReceiver(true);
        run("join Alice", "op Alice", "tick 20", "Alice /voidcraft admin", "Alice click 8", "Alice click 2",
                "Alice /voidcraft admin", "Alice click 1", "Alice click 3", "Alice input time 2m",
                "Alice input reason Fix \"lag\"", "Alice click 1", "Alice click 4", "tick 1", "stop");
        // Asynchronous posts have no set order. The loop polls for up to 5 seconds (50 × 100 ms)
        // until all five have arrived, and the check compares them as a set.
        for (int i = 0; i < 50 && posts.size() < 5; i++) Thread.sleep(100);
        // 2m is expected as 120 seconds, and the quotes in the reason as escaped JSON.
        assertEquals(Set.of(
                "[discord] {\"content\": \"The server has started.\"}",
                "[discord] {\"content\": \"Alice locked 🔥 Nether.\"}",
                "[discord] {\"content\": \"A server shutdown is scheduled in 120 seconds. Reason: Fix \\\"lag\\\"\"}",
                "[discord] {\"content\": \"The scheduled server shutdown was cancelled.\"}",
                "[discord] {\"content\": \"The server has stopped.\"}"), Set.copyOf(posts));
    }

    @Test
    void postsNothingWhenDisabled() throws Exception {
        startWithReceiver(false);
        run("tick 21", "stop");
        // A fixed pause, since there is no post to wait for.
        Thread.sleep(300);
        assertEquals(List.of(), posts);
    }

    @Test
    void failedPostOnlyWarns() throws Exception {
        startWithReceiver(true);
        // The receiver is stopped first, so the stop notice, sent on the shutting-down thread,
        // fails.
        receiver.stop(0);
        run("stop");
        shows(String.join("\n", out), "[VoidCraft WARNING] Could not post to the Discord webhook", "[VoidCraft] VoidCraft disabled.");
    }
}
