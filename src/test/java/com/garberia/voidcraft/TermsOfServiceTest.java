/*
 * Checks the Terms of Service gate: a dialog that cannot be closed with Escape blocks commands,
 * movement and block use until the player accepts. Acceptances are stored in tos_accepted.yml with
 * a per-entry checksum, plus a checksum of the whole file in tos_accepted.checksum. It also covers
 * reading the terms, withdrawing with /tos, denying, operators being exempt and warnings about
 * tampered data on load.
 */
package com.garberia.voidcraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TermsOfServiceTest extends PluginHarness {

    /**
     * Returns the SHA-256 digest of the bytes as lowercase hex, the form the stored checksums are
     * compared against.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private void startEnabled() throws Exception {
        start("terms-of-service.enabled", true, "terms-of-service.url", "https://example.org/tos");
    }

    @Test
    void dialogBlocksUntilAcceptedAndTheAcceptanceIsRecordedWithChecksums() throws Exception {
        startEnabled();
        shows(run("join Bob", "tick 10"), "[Bob dialog] Terms of Service", "1) ✔ Accept", "2) ✘ Deny", "3) 📖 Read Terms");
        // A chest is placed so that 'use' has something to open; the absence of inventory output
        // shows it stayed shut.
        String s = run("set world 0 64 2 chest", "Bob /spawn", "Bob move 5 64 5", "Bob use 0 64 2", "Bob esc");
        shows(s, "[Bob] Please respond to the Terms of Service first.", "Bob could not move (cancelled)",
                "Bob cannot close this dialog with Escape");
        hides(s, "[Bob inventory]");
        shows(run("Bob click 1"), "[Bob] You have accepted the Terms of Service. Welcome!");
        hides(run("Bob move 5 64 5"), "cancelled");

        YamlConfiguration file = YamlConfiguration.loadConfiguration(data("tos_accepted.yml"));
        String entry = "entries." + uuid("Bob");
        assertEquals("Bob", file.getString(entry + ".username"));
        // Each entry's checksum is SHA-256 of 'uuid|name|timestamp', using the stored timestamp
        // text.
        assertEquals(sha256((uuid("Bob") + "|Bob|" + file.getString(entry + ".timestamp")).getBytes(StandardCharsets.UTF_8)),
                file.getString(entry + ".checksum"));
        // The file checksum covers the saved bytes of tos_accepted.yml, so it must be written
        // after that file.
        assertEquals(sha256(Files.readAllBytes(data("tos_accepted.yml").toPath())),
                YamlConfiguration.loadConfiguration(data("tos_accepted.checksum")).getString("checksum"));
    }

    @Test
    void readTermsWithdrawDenyAndAdmins() throws Exception {
        startEnabled();
        run("join Bob", "tick 10");
        // Read Terms sends the link and closes the dialog for three seconds. Movement stays
        // blocked, and 60 ticks later the dialog returns.
        shows(run("Bob click 3", "Bob move 5 64 5", "tick 60"), "[Bob] 📖 Click here to read the Terms of Service: https://example.org/tos",
                "[Bob] The Terms of Service dialog will re-appear in 3 seconds...", "Bob could not move (cancelled)", "[Bob dialog] Terms of Service");
        // After accepting, /tos withdraws consent, removes Bob's entry and shows the dialog again.
        shows(run("Bob click 1", "Bob /tos"), "withdrew ToS consent.", "[Bob dialog] Terms of Service");
        assertFalse(YamlConfiguration.loadConfiguration(data("tos_accepted.yml")).contains("entries." + uuid("Bob")));
        shows(run("Bob click 2"), "[Bob kicked] You did not agree to the Terms of Service of this server.");
        shows(run("join Bob", "tick 10"), "[Bob dialog] Terms of Service");
        // Alice is made op before joining and gets no dialog.
        hides(run("op Alice", "join Alice", "tick 10"), "[Alice dialog]");
    }

    @Test
    void tamperedFileAndEntryAreWarnedAboutOnLoad() throws Exception {
        String alice = uuid("Alice") + "|Alice|2026-01-01 10:00:00 UTC";
        data("x").getParentFile().mkdirs();
        // Alice's entry carries a correct checksum, Bob's a wrong one, and the file checksum does
        // not match. Load therefore warns about the file and about Bob only.
        Files.writeString(data("tos_accepted.yml").toPath(), "entries:\n"
                + "  " + uuid("Alice") + ":\n    username: Alice\n    timestamp: 2026-01-01 10:00:00 UTC\n"
                + "    checksum: " + sha256(alice.getBytes(StandardCharsets.UTF_8)) + "\n"
                + "  " + uuid("Bob") + ":\n    username: Bob\n    timestamp: 2026-01-01 10:00:00 UTC\n    checksum: 1234\n");
        Files.writeString(data("tos_accepted.checksum").toPath(), "checksum: abcd\n");
        startEnabled();
        String log = String.join("\n", out);
        shows(log, "[VoidCraft WARNING] [ToS] WARNING: tos_accepted.yml checksum mismatch!",
                "[VoidCraft WARNING] [ToS] WARNING: Entry for Bob (" + uuid("Bob") + ") has an invalid checksum!",
                "[VoidCraft] [ToS] Loaded 2 accepted ToS entries.");
        hides(log, "Entry for Alice");
        // Both entries still load, so Alice, whose entry is valid, gets no dialog.
        hides(run("join Alice", "tick 10"), "[Alice dialog]");
    }
}
