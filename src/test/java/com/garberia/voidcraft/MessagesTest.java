/*
 * Checks three things about texts. They come from messages.* in config.yml with & codes converted
 * and placeholders filled. A key set to null falls back to the built-in text. An edit to the file
 * shows after the admin page reloads the config.
 */
package com.garberia.voidcraft;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MessagesTest extends PluginHarness {

    @Test
    void textsComeFromConfigWithColoursPlaceholdersAndDefaults() throws Exception {
        start("messages.home.set", "&eSaved &f{name}&e!", "messages.home.not-found", null);
        String s = run("join Alice", "op Alice", "Alice /sethome base", "Alice /home nowhere");
        shows(s, "[Alice] Saved base!", "[Alice] You don't have a home named 'nowhere'.");
        hides(s, "&e");

        // Edits the saved file on disk. Admin buttons 1 then 2 make the next message use the new
        // word.
        Files.writeString(data("config.yml").toPath(),
                Files.readString(data("config.yml").toPath()).replace("Saved", "Stored"));
        shows(run("Alice /voidcraft admin", "Alice click 1", "Alice click 2", "Alice /sethome barn"), "[Alice] Stored barn!");
    }
}
