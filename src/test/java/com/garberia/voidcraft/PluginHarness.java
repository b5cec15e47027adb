package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.StandinServer;

/**
 * Starts the stand-in server in a temporary folder, loads the plugin from plugin.yml on the test class
 * path and drives it with console lines, as the README's console does.
 */
abstract class PluginHarness {
    @TempDir
    Path dir;
    final List<String> out = new CopyOnWriteArrayList<>();
    StandinServer server;
    Console console;

    /** Starts the server; path/value pairs change a copy of the bundled config.yml written before the start. */
    void start(Object... settings) throws Exception {
        File data = dir.resolve("plugins/VoidCraft").toFile();
        if (settings.length > 0) writeConfig(data, settings);
        server = new StandinServer(dir.toFile(), out::add);
        server.loadPlugin(getClass().getClassLoader());
        console = new Console(server);
    }

    private void writeConfig(File data, Object[] settings) throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(
                new InputStreamReader(getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8));
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(new File(data, "config.yml"));
    }

    /** Runs console lines and returns what they printed; "wait N" ticks for N real seconds, "tick N" ticks at once. */
    String run(String... lines) throws InterruptedException {
        int from = out.size();
        for (String line : lines) {
            if (line.startsWith("tick ")) {
                for (int i = Integer.parseInt(line.substring(5)); i > 0; i--) server.tick();
                continue;
            }
            for (long ticks = console.run(line); ticks > 0; ticks--) {
                Thread.sleep(50);
                server.tick();
            }
        }
        return String.join("\n", out.subList(from, out.size()));
    }

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    Player player(String name) {
        return server.getKnownPlayer(name);
    }

    File data(String name) {
        return dir.resolve("plugins/VoidCraft").resolve(name).toFile();
    }

    static void shows(String output, String... expected) {
        for (String e : expected) assertTrue(output.contains(e), "expected \"" + e + "\" in:\n" + output);
    }

    static void hides(String output, String... unexpected) {
        for (String e : unexpected) assertFalse(output.contains(e), "did not expect \"" + e + "\" in:\n" + output);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.shutdown();
    }
}
