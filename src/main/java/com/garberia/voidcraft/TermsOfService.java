/*
 * Gates players behind an acceptance dialog. handleJoin schedules showTosDialog, which marks the
 * player pending and opens a dialog that cannot be closed with Escape and whose buttons send
 * custom clicks in the "tos" namespace. While a player is pending, the event handlers cancel
 * block-changing movement, commands and interactions, and onCustomClick turns the clicked key into
 * an acceptance record, a kick or a delayed re-show. Acceptances live in the accepted map, which
 * is loaded once in the constructor and written back in full by saveAccepted together with a
 * whole-file SHA-256 sidecar. Hash mismatches on load only log warnings, and every entry is kept.
 */
package com.garberia.voidcraft;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages a Terms of Service dialog that appears on first join (and optionally
 * on every join) requiring the player to accept before interacting with the server.
 * 
 * Uses Paper's Dialog API to show a blocking ToS prompt.
 * 
 * All approvals are stored in a local file (tos_accepted.yml) with a SHA-256
 * checksum of both the accepted data and the file itself, so tampering can be detected.
 * 
 * config.yml keys:
 *   terms-of-service:
 *     enabled: false            # Enable/disable the ToS dialog system
 *     require-every-join: false  # Require acceptance on every join (not just first)
 *     title: "Terms of Service"  # Dialog title
 *     body: "Please read..."     # Dialog body text
 *     url: ""                    # Optional URL to read the full ToS
 */
public class TermsOfService implements Listener {

    /**
     * Supplies the config, data folder, logger and scheduler used throughout.
     */
    private final JavaPlugin plugin;

    // data file
    private File dataFile;
    /**
     * Sidecar YAML holding the SHA-256 of tos_accepted.yml as it was last written by saveAccepted.
     */
    private File checksumFile;
    /**
     * In-memory copy of tos_accepted.yml; its entries section is rebuilt from the accepted map on
     * every save.
     */
    private YamlConfiguration data;

    // cached accepted records (uuid -> record)
    private final Map<UUID, TosRecord> accepted = new LinkedHashMap<>();

    // pending dialog state: the player's dialog is shown, their commands/movement blocked
    private final Set<UUID> pending = new HashSet<>();

    // dialog button keys (namespace "tos")
    private static final String NS = "tos";
    /**
     * Each of these values, combined with NS, forms a button's click key, and onCustomClick
     * matches the value exactly.
     */
    private static final String KEY_ACCEPT = "accept";
    private static final String KEY_DENY = "deny";
    private static final String KEY_READ = "read";

    /**
     * Uses the server's default time zone. The formatted string becomes part of the entry hash, so
     * it must be stored and reloaded verbatim.
     */
    private static final DateTimeFormatter TIMESTAMP_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.systemDefault());

    // =================================
    // Data record
    // =================================

    public static class TosRecord {
        public final UUID uuid;
        public final String username;
        public final String timestamp;
        public final String checksum; // SHA-256 of uuid+username+timestamp

        /**
         * Only the constructor and onCustomClick build records; loaded records keep their stored
         * checksum even when it does not match.
         */
        public TosRecord(UUID uuid, String username, String timestamp, String checksum) {
            this.uuid = uuid;
            this.username = username;
            this.timestamp = timestamp;
            this.checksum = checksum;
        }
    }

    // =================================
    // Constructor
    // =================================

    public TermsOfService(JavaPlugin plugin) {
        this.plugin = plugin;
        loadAccepted();
    }

    // =================================
    // Config helpers
    // =================================

    private boolean isEnabled() {
        // Every handler checks this first, so turning it off releases players who are already
        // pending.
        return plugin.getConfig().getBoolean("terms-of-service.enabled", false);
    }

    private String getTitle() {
        return plugin.getConfig().getString("terms-of-service.title", "Terms of Service");
    }

    private String getBody() {
        return plugin.getConfig().getString("terms-of-service.body",
                "Please read and accept our Terms of Service before playing.");
    }

    private String getUrl() {
        // An empty URL removes the Read button and the link text from the dialog.
        return plugin.getConfig().getString("terms-of-service.url", "");
    }

    private boolean requireOnEveryJoin() {
        return plugin.getConfig().getBoolean("terms-of-service.require-every-join", false);
    }

    // =================================
    // Persistence
    // =================================

    private void loadAccepted() {
        // Both files sit in the plugin data folder. A failure to create the data file is ignored,
        // and loadConfiguration then starts from an empty configuration.
        dataFile = new File(plugin.getDataFolder(), "tos_accepted.yml");
        checksumFile = new File(plugin.getDataFolder(), "tos_accepted.checksum");

        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException ignored) {}
        }
        data = YamlConfiguration.loadConfiguration(dataFile);

        // Verify dataFile checksum
        if (checksumFile.exists()) {
            // Runs only when the sidecar exists. A sidecar with no checksum key yields null, which
            // skips the comparison.
            String storedChecksum = loadFileChecksum();
            // If the data file cannot be read, checksumFile returns "", which never equals a
            // stored hex digest.
            String actualChecksum = checksumFile(dataFile);
            if (storedChecksum != null && !storedChecksum.equals(actualChecksum)) {
                plugin.getLogger().warning("[ToS] WARNING: tos_accepted.yml checksum mismatch! File may have been tampered with.");
            }
        }

        // Load entries and verify individual checksums
        if (data.isConfigurationSection("entries")) {
            // Each top-level key under entries should be a UUID string; keys that UUID.fromString
            // rejects throw IllegalArgumentException and are skipped.
            for (String uuidStr : data.getConfigurationSection("entries").getKeys(false)) {
                try {
                    UUID uuid = UUID.fromString(uuidStr);
                    String username = data.getString("entries." + uuidStr + ".username", "unknown");
                    String timestamp = data.getString("entries." + uuidStr + ".timestamp", "unknown");
                    String checksum = data.getString("entries." + uuidStr + ".checksum", "");
                    // Recomputed from the stored fields. Missing fields default to "unknown", so
                    // such an entry normally fails this check but is still loaded.
                    String expected = entryChecksum(uuid, username, timestamp);
                    if (!expected.equals(checksum)) {
                        plugin.getLogger().warning("[ToS] WARNING: Entry for " + username + " (" + uuidStr + ") has an invalid checksum! Entry may have been tampered with.");
                    }
                    // The stored checksum is kept as is, so a later save writes a mismatched value
                    // back unchanged.
                    accepted.put(uuid, new TosRecord(uuid, username, timestamp, checksum));
                } catch (IllegalArgumentException ignored) {}
            }
        }

        plugin.getLogger().info("[ToS] Loaded " + accepted.size() + " accepted ToS entries.");
    }

    private void saveAccepted() {
        // Save entries
        data.set("entries", null);
        for (TosRecord r : accepted.values()) {
            String path = "entries." + r.uuid;
            data.set(path + ".username", r.username);
            data.set(path + ".timestamp", r.timestamp);
            data.set(path + ".checksum", r.checksum);
        }
        try {
            // The sidecar hash is taken from the bytes just saved, so the next load matches unless
            // the file is edited in between.
            data.save(dataFile);
            // Save file checksum
            saveFileChecksum(checksumFile(dataFile));
        } catch (IOException e) {
            plugin.getLogger().warning("[ToS] Failed to save tos_accepted.yml: " + e.getMessage());
        }
    }

    private String loadFileChecksum() {
        // A missing or empty sidecar gives an empty configuration, and getString then returns
        // null.
        YamlConfiguration cfg = YamlConfiguration.loadConfiguration(checksumFile);
        return cfg.getString("checksum");
    }

    private void saveFileChecksum(String checksum) {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.set("checksum", checksum);
        try {
            cfg.save(checksumFile);
        } catch (IOException ignored) {}
    }

    /**
     * SHA-256 hex of the entire file contents.
     */
    private String checksumFile(File file) {
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return sha256hex(bytes);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * SHA-256 hex of "uuid|username|timestamp"
     */
    private String entryChecksum(UUID uuid, String username, String timestamp) {
        // Fields are joined with "|", for example a UUID, the name Steve and a timestamp become
        // "<uuid>|Steve|<timestamp>".
        String input = uuid.toString() + "|" + username + "|" + timestamp;
        return sha256hex(input.getBytes(StandardCharsets.UTF_8));
    }

    private String sha256hex(byte[] input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(input);
            StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character
            // string.
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "error";
        }
    }

    // =================================
    // Query
    // =================================

    public boolean hasAccepted(Player player) {
        // Reads only the in-memory map, which handleQuit may have emptied for this player under
        // require-every-join.
        return accepted.containsKey(player.getUniqueId());
    }

    /**
     * A read-only live view: later acceptances and removals show through it.
     */
    public Map<UUID, TosRecord> getAllRecords() {
        return Collections.unmodifiableMap(accepted);
    }

    // =================================
    // Command handler
    // =================================

    /**
     * Withdraws consent and re-opens the ToS dialog.
     * Returns true if handled.
     */
    public boolean handleCommand(Player player) {
        // Both branches return true, so the caller always treats the command as handled.
        if (!isEnabled()) {
            player.sendMessage(c("&cThe Terms of Service system is not enabled."));
            return true;
        }

        // Always withdraws consent and shows the dialog
        withdrawConsent(player);
        return true;
    }

    // =================================
    // Join / Dialog
    // =================================

    /**
     * Called when a player joins. Presents the ToS dialog if needed.
     */
    public void handleJoin(Player player) {
        // Admins with voidcraft.admin skip the dialog, and are never marked pending, even when
        // require-every-join is on.
        if (!isEnabled()) return;

        // Bypass for admins with voidcraft.admin
        if (player.hasPermission("voidcraft.admin")) return;

        // With require-every-join on, the dialog is shown even to players who have already
        // accepted.
        boolean needsToS = requireOnEveryJoin() || !hasAccepted(player);
        if (!needsToS) return;

        // Present the dialog after a short delay
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> showTosDialog(player), 10L);
    }

    // =================================
    // Movement/command blockers
    // =================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Because only block coordinates are compared, movement inside the same block passes
        // through as well as head rotation.
        if (!isEnabled()) return;
        if (!pending.contains(event.getPlayer().getUniqueId())) return;
        // Block actual movement (allow head rotation)
        if (event.getFrom().getBlockX() != event.getTo().getBlockX()
                || event.getFrom().getBlockY() != event.getTo().getBlockY()
                || event.getFrom().getBlockZ() != event.getTo().getBlockZ()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Every command is cancelled while the player is pending, including the ToS command
        // itself.
        if (!isEnabled()) return;
        if (!pending.contains(event.getPlayer().getUniqueId())) return;
        // Block all commands while the ToS dialog is pending
        event.setCancelled(true);
        event.getPlayer().sendMessage(c("&cPlease respond to the Terms of Service first."));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Cancels all clicks and uses for pending players, in the air or on blocks.
        if (!isEnabled()) return;
        if (!pending.contains(event.getPlayer().getUniqueId())) return;
        event.setCancelled(true);
    }

    // =================================
    // Custom dialog response
    // =================================

    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        // Clicks from other namespaces belong to other dialogs and are ignored. Only a game-phase
        // connection carries a Player, so other connection types are dropped.
        if (!isEnabled()) return;
        if (!event.getIdentifier().namespace().equals(NS)) return;
        if (!(event.getCommonConnection() instanceof PlayerGameConnection conn)) return;

        Player player = conn.getPlayer();
        String key = event.getIdentifier().value();

        // A new timestamp and hash replace any earlier record for this player, and the whole file
        // is saved at once.
        if (key.equals(KEY_ACCEPT)) {
            pending.remove(player.getUniqueId());
            String timestamp = TIMESTAMP_FMT.format(Instant.now());
            String checksum = entryChecksum(player.getUniqueId(), player.getName(), timestamp);
            TosRecord record = new TosRecord(player.getUniqueId(), player.getName(), timestamp, checksum);
            accepted.put(player.getUniqueId(), record);
            saveAccepted();
            plugin.getLogger().info("[ToS] " + player.getName() + " (" + player.getUniqueId() + ") accepted the ToS at " + timestamp);
            player.sendMessage(c("&aYou have accepted the Terms of Service. Welcome!"));

        } else if (key.equals(KEY_DENY)) {
            pending.remove(player.getUniqueId());
            // A denial is not recorded, so the dialog appears again on the next join.
            player.kick(Component.text("You did not agree to the Terms of Service of this server."));

        } else if (key.equals(KEY_READ)) {
            // Show the dialog again (no acceptance yet); the player stays pending meanwhile
            String url = getUrl();
            // With a blank URL no link is sent, but the dialog is still shown again after 60
            // ticks.
            if (!url.isBlank()) {
                player.sendMessage(Component.text("\uD83D\uDCD6 Click here to read the Terms of Service: ")
                        .append(Component.text(url).color(NamedTextColor.AQUA)
                                .clickEvent(ClickEvent.openUrl(url))
                                .hoverEvent(HoverEvent.showText(Component.text("Click to open")))));
                player.sendMessage(c("&7The Terms of Service dialog will re-appear in 3 seconds..."));
            }
            // Re-show dialog after read
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline()) showTosDialog(player);
            }, 60L); // 3 seconds
        }
    }

    // =================================
    // Dialog builder
    // =================================

    private void showTosDialog(Player player) {
        // Returns before touching pending if the player has gone offline, for example during the
        // join delay.
        if (!player.isOnline()) return;
        pending.remove(player.getUniqueId());
        pending.add(player.getUniqueId());

        String url = getUrl();
        // The URL is also written into the body text. The body goes through c(), so &-colour codes
        // from the config take effect.
        String body = getBody() + (url.isBlank() ? "" : "\n\nRead the full terms here:\n" + url);

        List<ActionButton> buttons = new ArrayList<>();
        // Each button is 150 wide and has no tooltip; its action sends the namespaced key back to
        // onCustomClick.
        buttons.add(ActionButton.create(Component.text("\u2714 Accept"), null, 150,
                DialogAction.customClick(Key.key(NS, KEY_ACCEPT), null)));
        buttons.add(ActionButton.create(Component.text("\u2718 Deny"), null, 150,
                DialogAction.customClick(Key.key(NS, KEY_DENY), null)));
        if (!url.isBlank()) {
            buttons.add(ActionButton.create(Component.text("\uD83D\uDCD6 Read Terms"), null, 150,
                    DialogAction.customClick(Key.key(NS, KEY_READ), null)));
        }

        // Because Escape cannot close the dialog, only a button click dismisses it.
        DialogBase base = DialogBase.builder(Component.text(getTitle()))
                .body(List.of(DialogBody.plainMessage(c(body))))
                .canCloseWithEscape(false)
                .build();

        // Buttons laid out in up to three columns
        player.showDialog(Dialog.create(factory -> {
            DialogRegistryEntry.Builder e = factory.empty();
            e.base(base);
            // Up to three columns, so the two or three buttons fit on a single row.
            e.type(DialogType.multiAction(buttons, null, 3));
        }));
    }

    // =================================
    // Quit
    // =================================

    public void handleQuit(Player player) {
        // The in-memory removal is not saved here; the record leaves the file only at the next
        // saveAccepted.
        pending.remove(player.getUniqueId());
        // If require-every-join, remove them from accepted list so they re-accept next join
        if (requireOnEveryJoin()) {
            accepted.remove(player.getUniqueId());
        }
    }

    // =================================
    // Consent withdrawal
    // =================================

    public void withdrawConsent(Player player) {
        // Unlike handleCommand, this does not check isEnabled, and it saves and reopens the dialog
        // right away.
        accepted.remove(player.getUniqueId());
        saveAccepted();
        plugin.getLogger().info("[ToS] " + player.getName() + " (" + player.getUniqueId() + ") withdrew ToS consent.");
        showTosDialog(player);
    }

    // =================================
    // Legacy color
    // =================================

    private Component c(String s) {
        // Turns &-prefixed legacy colour codes into a Component.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(s);
    }
}
