/*
 * Builds an in-game admin panel out of Paper dialogs and carries out the actions chosen in it,
 * from player moderation and config toggles to a timed server shutdown. Every menu button sends a
 * custom-click key under "voidcraft:admin/", and onCustomClick strips that prefix and dispatches
 * the rest either to another menu opener or to an action. After an action, the handler usually
 * reopens the menu it came from. The menus read their live values from the plugin config and from
 * the plugin's other components, such as spawn, combat, teleport, HUD, player data, dimension lock
 * and terms-of-service records. A scheduled shutdown keeps its state in four fields: the repeating
 * task, the end time, the reason and a boss bar. scheduleShutdown, its timer, cancelShutdown,
 * shutdown and handleJoin all read and reset those fields.
 */
package com.garberia.voidcraft;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;

/**
 * Only one shutdown can be pending at a time, because a non-null shutdownTask blocks any new
 * schedule until it finishes or is cancelled.
 */
public class Admin implements Listener {

    /**
     * Owning plugin, used for config access, the scheduler, the data folder and the other
     * components the menus read.
     */
    private final VoidCraft plugin;

    /**
     * Non-null exactly while a countdown is running; isShutdownScheduled and the menus test this
     * field rather than the end time.
     */
    private BukkitTask shutdownTask;
    /**
     * Wall-clock deadline in epoch milliseconds, set when scheduling and reset to 0 by
     * cancelShutdown; the timer derives remaining seconds from it on every run.
     */
    private long shutdownEndMillis;
    /**
     * Reason text appended to every countdown broadcast and to the bar title; it is replaced by a
     * default when blank.
     */
    private String shutdownReason = "";
    /**
     * Countdown bar shown to every online player while a shutdown is pending; set back to null
     * when the countdown ends or is cancelled.
     */
    private BossBar shutdownBar = null;

    /**
     * The constructor registers the instance as an event listener. A second instance would also
     * receive every click, so exactly one should be created per plugin.
     */
    public Admin(VoidCraft plugin) {
        this.plugin = plugin;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }



    /**
     * Public entry point of the panel. It offers thirteen buttons in two columns, so the last of
     * seven rows holds one button. Each button's action string, such as "server" or "tos", must
     * match a case in onCustomClick, or the click falls into the default branch and does nothing.
     */
    public void openAdminMenu(Player player) {

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button("🖥 Server", "Server controls", "server"));
        buttons.add(button("👥 Players", "Manage players", "players"));
        buttons.add(button("🏠 Homes", "Manage player homes", "homes"));
        buttons.add(button("📍 Spawn", "Manage spawn", "spawn"));
        buttons.add(button("⚔ Combat", "Manage combat", "combat"));
        buttons.add(button("🌀 Teleport", "Manage teleport settings", "teleport"));
        buttons.add(button("📊 HUD", "Manage HUD", "hud"));
        buttons.add(button("🌎 Dimensions", "Manage dimensions", "dimensions"));
        buttons.add(button("⚙ Configuration", "Manage configuration", "config"));
        buttons.add(button("🔧 System", "System information", "system"));
        buttons.add(button("📢 Broadcast", "Broadcast messages", "broadcast"));
        buttons.add(button("📜 ToS Records", "View Terms of Service acceptance records", "tos"));
        buttons.add(button("🚨 Shutdown", "Shutdown controls", "shutdown"));

        // Escape and the Close exit button both just dismiss the dialog; no key is sent, so no
        // state changes.
        player.showDialog(
                Dialog.create(builder -> builder.empty()
                        .base(DialogBase.builder(Component.text("VoidCraft Admin Panel"))
                                .canCloseWithEscape(true)
                                .body(List.of(
                                        DialogBody.plainMessage(
                                                Component.text("Administrative control panel")
                                        )
                                ))
                                .build())
                        .type(DialogType.multiAction(
                                buttons,
                                closeButton(),
                                2
                        ))
                )
        );
    }



    /**
     * The Server submenu. The Cancel button is added only while a task exists, so the menu adapts
     * to the current shutdown state each time it is opened.
     */
    private void openServerMenu(Player player) {

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button("📊 Server Status", "View server information", "server/status"));
        buttons.add(button("🔄 Reload Config", "Reload config.yml", "server/reload"));
        buttons.add(button("⏱ Schedule Shutdown", "Schedule a shutdown", "server/schedule"));

        // Checked at build time only. If the countdown ends while the menu is open, a later Cancel
        // click is caught by the guard in onCustomClick.
        if (isShutdownScheduled())
            buttons.add(button("❌ Cancel Shutdown", "Cancel the scheduled shutdown", "server/cancel-shutdown"));

        buttons.add(button("🛑 Stop Server", "Stop the server immediately", "server/stop"));
        buttons.add(button("⬅ Back", "Return to admin panel", "back"));

        showMenu(player, "Server Administration",
                "Server controls",
                buttons,
                2
        );
    }

    /**
     * Shows a snapshot taken when the dialog opens; the numbers do not refresh while it stays
     * open.
     */
    private void openServerStatus(Player player) {

        Runtime runtime = Runtime.getRuntime();

        // Memory is converted from bytes to MiB by two divisions by 1024. Used is total minus free
        // heap, so a 2048 MiB heap with 512 MiB free shows "1536 MB / max MB".
        long max = runtime.maxMemory() / 1024 / 1024;
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;

        // While a countdown runs, formatShutdownTime gives the remaining time plus the reason;
        // otherwise a fixed text is shown.
        String shutdownStatus = isShutdownScheduled() ? formatShutdownTime() : "No shutdown scheduled";

        List<DialogBody> body = List.of(
                DialogBody.plainMessage(Component.text("Online players: " + Bukkit.getOnlinePlayers().size())),
                DialogBody.plainMessage(Component.text("Max players: " + Bukkit.getMaxPlayers())),
                DialogBody.plainMessage(Component.text("Worlds: " + Bukkit.getWorlds().size())),
                DialogBody.plainMessage(Component.text("Memory: " + used + " MB / " + max + " MB")),
                DialogBody.plainMessage(Component.text("Shutdown: " + shutdownStatus))
        );

        player.showDialog(
                Dialog.create(builder -> builder.empty()
                        .base(DialogBase.builder(Component.text("Server Status"))
                                .canCloseWithEscape(true)
                                .body(body)
                                .build())
                        .type(DialogType.multiAction(
                                List.of(
                                        button("⬅ Back", "Return", "server")
                                ),
                                closeButton(),
                                1
                        ))
                )
        );
    }



    /**
     * The form that feeds the "schedule-shutdown" case of onCustomClick. The input ids "time" and
     * "reason" are the names that handler reads back from the response view, so renaming either
     * here breaks scheduling. The time field is capped at 10 characters, enough for "2h15m30s".
     */
    private void openScheduleShutdown(Player player) {

        player.showDialog(
                Dialog.create(builder -> builder.empty()
                        .base(DialogBase.builder(Component.text("Schedule Shutdown"))
                                .canCloseWithEscape(true)
                                .body(List.of(
                                        DialogBody.plainMessage(Component.text(
                                                "Enter the shutdown time.\n" +
                                                        "Examples: 30s  •  10m  •  1h  •  1h30m  •  2h15m30s"
                                        ))
                                ))
                                .inputs(List.of(
                                        DialogInput.text("time", Component.text("Time"))
                                                .width(300)
                                                .initial("10m")
                                                .maxLength(10)
                                                .build(),

                                        DialogInput.text("reason", Component.text("Reason"))
                                                .width(300)
                                                .initial("Server maintenance")
                                                .maxLength(200)
                                                .build()
                                ))
                                .build())
                        .type(DialogType.multiAction(
                                List.of(
                                        ActionButton.create(
                                                Component.text("Schedule"),
                                                Component.text("Schedule shutdown"),
                                                150,
                                                DialogAction.customClick(Key.key("voidcraft:admin/schedule-shutdown"), null)
                                        ),
                                        button("⬅ Back", "Return", "server")
                                ),
                                closeButton(),
                                2
                        ))
                )
        );
    }

    /**
     * Starts the countdown. A positive seconds value is required, and it is refused if a task
     * already exists. On success it sends the webhook notice, broadcasts once, creates the bar,
     * starts a once-per-second timer and reopens the Server menu for the admin.
     */
    private void scheduleShutdown(Player admin, long seconds, String reason) {

        // parseDuration already returns -1 for bad input and the caller rejects values of 0 or
        // below, but this method checks again on its own.
        if (seconds <= 0) {
            admin.sendMessage(Component.text("§cShutdown time must be greater than 0 seconds."));
            return;
        }

        // Prevents two timers racing on the same shared fields. The existing countdown keeps its
        // deadline and reason.
        if (shutdownTask != null) {
            admin.sendMessage(Component.text("§cA shutdown is already scheduled."));
            return;
        }

        // A blank or missing reason falls back to a default, so broadcasts never end in an empty
        // dash.
        if (reason == null || reason.isBlank())
            reason = "Server maintenance";

        shutdownReason = reason;
        // Example: with 600 seconds, the deadline is the current time plus 600000 ms. The
        // multiplication uses a long literal so large inputs are not computed in int.
        shutdownEndMillis = System.currentTimeMillis() + (seconds * 1000L);

        // The webhook is told before players are, using the cleaned-up reason.
        plugin.getDiscordWebhook().sendShutdownScheduled(seconds, shutdownReason);

        Bukkit.broadcast(Component.text(
                "§c§lSERVER SHUTDOWN §7in §e" + formatDuration(seconds) +
                        " §7— §f" + shutdownReason
        ));

        // The title is built from the full duration here, and the timer rewrites it every second
        // from then on.
        shutdownBar = Bukkit.createBossBar(
                "§c§lServer restarting in " +
                        formatDuration(seconds) + " — " +
                        shutdownReason,
                BarColor.RED,
                BarStyle.SOLID
        );

        // The bar starts full and drains towards 0 as remaining time over total time falls.
        shutdownBar.setProgress(1.0);

        // Players present now are added here; players who join later are added by handleJoin and
        // by the timer's own loop.
        for (Player online : Bukkit.getOnlinePlayers()) {
            shutdownBar.addPlayer(online);
        }

        // Copied into a final local so the timer lambda can use the original length as the
        // denominator for bar progress.
        final long totalSeconds = seconds;

        // Runs on the main thread, first after 20 ticks and then every 20 ticks, roughly once per
        // second at normal tick rate.
        shutdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {

            // Remaining time comes from the wall clock rather than from counting runs, so slow
            // ticks do not stretch the countdown. Division by 1000 floors, so 1999 ms left reads
            // as 1 second, and the value is clamped at 0.
            long remaining = Math.max(
                    0L,
                    (shutdownEndMillis - System.currentTimeMillis()) / 1000L
            );

            if (shutdownBar != null) {

                // Example: 600 seconds scheduled and 450 left gives 0.75. The ratio is clamped to
                // 0..1 because boss bar progress outside that range is rejected.
                double progress = totalSeconds > 0
                        ? Math.max(0.0, Math.min(1.0, (double) remaining / totalSeconds))
                        : 0.0;

                shutdownBar.setProgress(progress);

                shutdownBar.setTitle(
                        "§c§lServer restarting in " +
                                formatDuration(remaining) + " — " +
                                shutdownReason
                );

                // make sure newly joined players get the bar
                for (Player online : Bukkit.getOnlinePlayers()) {
                    shutdownBar.addPlayer(online);
                }
            }

            // Finishing order: announce, remove and clear the bar, stop this timer, then stop the
            // server after 20 more ticks so the announcement can reach clients.
            if (remaining <= 0) {

                Bukkit.broadcast(Component.text("§c§lSERVER IS SHUTTING DOWN!"));

                if (shutdownBar != null) {
                    shutdownBar.removeAll();
                    shutdownBar = null;
                }

                // The task cancels itself from inside its own run. Clearing the field makes
                // isShutdownScheduled false and allows a new schedule.
                shutdownTask.cancel();
                shutdownTask = null;

                // The return skips the warning check below, so no "in 0 seconds" warning follows
                // the final message.
                Bukkit.getScheduler().runTaskLater(plugin, Bukkit::shutdown, 20L);
                return;
            }

            // Warnings fire only at the marks listed in shouldWarn. The countdown is also visible
            // the whole time through the bar.
            if (shouldWarn(remaining)) {
                Bukkit.broadcast(Component.text(
                        "§c§lSERVER SHUTDOWN §7in §e" +
                                formatDuration(remaining) +
                                " §7— §f" + shutdownReason
                ));
            }

        }, 20L, 20L);

        admin.sendMessage(Component.text("§aShutdown scheduled successfully."));

        openServerMenu(admin);
    }

    /**
     * Warning marks are 5, 4, 3, 2 and 1 minutes, then 30, 20 and 10 seconds, then every second
     * from 5 down. Zero is covered by the final branch of the timer before this method is reached.
     */
    private boolean shouldWarn(long seconds) {
        return seconds == 300 ||
                seconds == 240 ||
                seconds == 180 ||
                seconds == 120 ||
                seconds == 60 ||
                seconds == 30 ||
                seconds == 20 ||
                seconds == 10 ||
                seconds <= 5;
    }

    /**
     * Public, so other code can stop a countdown. It clears the task, the bar, the deadline and
     * the reason. The webhook notice and the broadcast are sent whether or not anything was
     * scheduled, which is why the click handler checks isShutdownScheduled first.
     */
    public void cancelShutdown() {

        if (shutdownTask != null) {
            shutdownTask.cancel();
            shutdownTask = null;
        }

        if (shutdownBar != null) {
            shutdownBar.removeAll();
            shutdownBar = null;
        }

        shutdownEndMillis = 0;
        shutdownReason = "";

        plugin.getDiscordWebhook().sendShutdownCancelled();

        Bukkit.broadcast(Component.text("§a§lSERVER SHUTDOWN CANCELLED"));
    }

    /**
     * Turns the admin's time text into seconds and returns -1 for null, blank or unrecognised
     * text. The caller treats anything of 0 or below as invalid.
     */
    private long parseDuration(String input) {

        if (input == null || input.isBlank())
            return -1;

        // A plain number is taken as seconds, so "90" gives 90. A signed value such as "-5" also
        // parses here and is then rejected by the caller.
        try {
            return Long.parseLong(input);
        } catch (NumberFormatException ignored) {}

        long total = 0;
        boolean matched = false;

        // Input is lower-cased so "1H30M" works. Each number-unit pair is added up and any other
        // characters are skipped: "1h30m" gives 3600 + 1800 = 5400, "2h15m30s" gives 8130, and "1h
        // 30m" gives 5400 as well.
        Matcher m =
                Pattern.compile("(\\d+)([smhd])")
                        .matcher(input.toLowerCase());

        while (m.find()) {

            long val = Long.parseLong(m.group(1));

            // The regex allows only s, m, h or d as the unit, so the default branch cannot be
            // reached by a match.
            total += switch (m.group(2)) {
                case "s" -> val;
                case "m" -> val * 60;
                case "h" -> val * 3600;
                case "d" -> val * 86400;
                default -> 0;
            };

            matched = true;
        }

        // If no pair was found, as with "abc", the result is -1 rather than 0, and both are
        // rejected upstream.
        return matched ? total : -1;
    }

    /**
     * The task reference, not the deadline, is the single source of truth for whether a countdown
     * is running.
     */
    private boolean isShutdownScheduled() {
        return shutdownTask != null;
    }

    /**
     * Remaining time is recomputed from the deadline on each call, floored to whole seconds and
     * clamped at 0, followed by the reason.
     */
    private String formatShutdownTime() {

        long seconds = Math.max(
                0L,
                (shutdownEndMillis - System.currentTimeMillis()) / 1000L
        );

        return formatDuration(seconds) + " — " + shutdownReason;
    }

    /**
     * Under a minute it prints seconds, as in 45 → "45 seconds". Whole minutes print as minutes,
     * as in 120 → "2 minutes". Anything else prints as minutes and seconds, as in 90 → "1m 30s".
     * Hours are not split out, so 3600 prints as "60 minutes".
     */
    private String formatDuration(long seconds) {

        if (seconds < 60) {
            return seconds + " seconds";
        }

        long minutes = seconds / 60;
        long remaining = seconds % 60;

        if (remaining == 0)
            return minutes + " minutes";

        return minutes + "m " + remaining + "s";
    }



    /**
     * One button per online player, the admin included. The key carries the player's UUID, whose
     * lowercase hex digits and hyphens are valid characters in an Adventure key value.
     */
    private void openPlayersMenu(Player player) {

        List<ActionButton> buttons = new ArrayList<>();

        for (Player target : Bukkit.getOnlinePlayers()) {

            buttons.add(
                    ActionButton.create(
                            Component.text("👤 " + target.getName()),
                            Component.text("Manage " + target.getName()),
                            200,
                            DialogAction.customClick(
                                    Key.key("voidcraft:admin/player/" + target.getUniqueId()),
                                    null
                            )
                    )
            );
        }

        // "back" leads to the top-level panel, not to a submenu.
        buttons.add(button("⬅ Back", "Return", "back"));

        showMenu(player, "Players", "Online players", buttons, 2);
    }



    /**
     * Every action key has the form "player-action/<uuid>/<verb>". onCustomClick splits it back
     * into the UUID and the verb and passes both to handlePlayerAction. The target is looked up
     * again at click time, so a player who left in between is reported as offline.
     */
    private void openPlayerMenu(Player admin, Player target) {

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button("❤️ Heal", "Heal player", "player-action/" + target.getUniqueId() + "/heal"));
        buttons.add(button("🍗 Feed", "Feed player", "player-action/" + target.getUniqueId() + "/feed"));
        buttons.add(button("🎮 Survival", "Set survival mode", "player-action/" + target.getUniqueId() + "/survival"));
        buttons.add(button("🎨 Creative", "Set creative mode", "player-action/" + target.getUniqueId() + "/creative"));
        buttons.add(button("🛡 Spectator", "Set spectator mode", "player-action/" + target.getUniqueId() + "/spectator"));

        buttons.add(button("📍 Teleport", "Teleport to player", "player-action/" + target.getUniqueId() + "/tp"));
        buttons.add(button("🦶 Bring", "Bring player to you", "player-action/" + target.getUniqueId() + "/bring"));

        buttons.add(button("👢 Kick", "Kick player", "player-action/" + target.getUniqueId() + "/kick"));

        buttons.add(button("⬅ Back", "Return", "players"));

        showMenu(admin,
                "Player: " + target.getName(),
                "Player administration",
                buttons,
                2
        );
    }



    /**
     * The description shows the homes config values and the online count. Each player button sends
     * "homes/player/<uuid>", handled in the default branch of onCustomClick.
     */
    private void openHomesMenu(Player player) {

        int maxHomes = plugin.getConfig().getInt("homes.max-homes", 5);
        boolean homesEnabled = plugin.getConfig().getBoolean("homes.enabled", true);

        List<ActionButton> buttons = new ArrayList<>();

        // Per-player home management buttons
        for (Player online : Bukkit.getOnlinePlayers()) {
            buttons.add(ActionButton.create(
                    Component.text("🏠 " + online.getName()),
                    Component.text("View homes for " + online.getName()),
                    200,
                    DialogAction.customClick(
                            Key.key("voidcraft:admin/homes/player/" + online.getUniqueId()),
                            null
                    )
            ));
        }

        buttons.add(button("⬅ Back", "Return", "back"));

        // The defaults (enabled, 5) are used when the config keys are missing, so the panel shows
        // them even for an empty config.
        String description = "Homes: " + (homesEnabled ? "Enabled" : "Disabled")
                + "  |  Max per player: " + maxHomes
                + "  |  Online players: " + Bukkit.getOnlinePlayers().size();

        showMenu(player, "Homes Administration", description, buttons, 2);
    }



    /**
     * Unfiltered view: an empty filter lists every player file.
     */
    private void openTosMenu(Player admin) {
        openTosMenu(admin, "");
    }

    /**
     * Lists every player data file whose name is a UUID and marks each as accepted or not from the
     * terms-of-service records. An optional username filter narrows the list. Each row opens the
     * detail dialog through "tos/player/<uuid>".
     */
    private void openTosMenu(Player admin, String filter) {
        TermsOfService tos = plugin.getTermsOfService();
        Map<UUID, TermsOfService.TosRecord> records = tos.getAllRecords();

        File playersDir = new File(plugin.getDataFolder(), "players");
        // listFiles returns null when the players folder is missing or unreadable, and then only
        // the Search and Back buttons appear.
        File[] playerFiles = playersDir.listFiles((d, name) -> name.endsWith(".yml"));

        List<ActionButton> buttons = new ArrayList<>();

        // Search button
        buttons.add(button("🔍 Search", "Search by username", "tos/search"));

        if (playerFiles != null) {
            String lowerFilter = filter.toLowerCase();
            for (File f : playerFiles) {
                String fileName = f.getName().replace(".yml", "");
                UUID uuid;
                try {
                    // Files whose base name is not a UUID are skipped, so stray .yml files in the
                    // folder do not produce rows.
                    uuid = UUID.fromString(fileName);
                } catch (IllegalArgumentException ignored) {
                    continue;
                }

                TermsOfService.TosRecord record = records.get(uuid);
                // Name resolution order: the username stored in the record, then the server's
                // offline-player name, then the first 8 characters of the file name.
                String username = record != null
                        ? record.username
                        : plugin.getServer().getOfflinePlayer(uuid).getName();
                if (username == null) username = fileName.substring(0, 8) + "...";

                // Apply search filter
                if (!filter.isBlank() && !username.toLowerCase().contains(lowerFilter)) continue;

                boolean hasAccepted = record != null;
                String status = hasAccepted ? "§a✔ Accepted" : "§c✘ Not Accepted";
                String timestamp = hasAccepted ? record.timestamp : "—";

                buttons.add(ActionButton.create(
                        Component.text((hasAccepted ? "✔ " : "✘ ") + username),
                        Component.text(status + "\n" + timestamp),
                        200,
                        DialogAction.customClick(
                                Key.key("voidcraft:admin/tos/player/" + uuid),
                                null
                        )
                ));
            }
        }

        buttons.add(button("⬅ Back", "Return to admin panel", "back"));

        String title = filter.isBlank() ? "ToS Records" : "ToS Records — \"" + filter + "\"";
        // The count comes from the records map, not from the rows shown, so it stays the same
        // under a search filter.
        String description = "Accepted: " + records.size() + " players";
        showMenu(admin, title, description, buttons, 2);
    }

    /**
     * Show a small info dialog for a specific player's ToS status.
     */
    private void openTosPlayerDetail(Player admin, UUID targetUuid) {
        // Reads the whole records map and picks one entry; a missing entry means the player has
        // not accepted.
        TermsOfService tos = plugin.getTermsOfService();
        Map<UUID, TermsOfService.TosRecord> records = tos.getAllRecords();
        TermsOfService.TosRecord record = records.get(targetUuid);

        String offlineName = plugin.getServer().getOfflinePlayer(targetUuid).getName();
        // The title uses the record's username, then the offline-player name, then the first 8
        // characters of the UUID.
        String displayName = record != null
                ? record.username
                : (offlineName != null ? offlineName : targetUuid.toString().substring(0, 8));

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(button("⬅ Back", "Return to ToS Records", "tos"));

        String body;
        // Accepted records show the stored fields, with the checksum cut to its first 16
        // characters.
        if (record != null) {
            body = "§aStatus: Accepted"
                    + "\n§7Username: §f" + record.username
                    + "\n§7UUID: §f" + record.uuid
                    + "\n§7Accepted at: §f" + record.timestamp
                    + "\n§7Checksum: §f" + record.checksum.substring(0, 16) + "...";
        } else {
            body = "§cStatus: Not Accepted"
                    + "\n§7Username: §f" + displayName
                    + "\n§7UUID: §f" + targetUuid
                    + "\n§7This player has not accepted the ToS.";
        }

        admin.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("ToS — " + displayName))
                        .canCloseWithEscape(true)
                        .body(List.of(DialogBody.plainMessage(Component.text(body))))
                        .build())
                .type(DialogType.multiAction(buttons, closeButton(), 1))));
    }



    /**
     * Shows where spawn is and the protection summary. Set and Teleport act on the admin's own
     * position, while Protection Info opens a read-only view.
     */
    private void openSpawnMenu(Player player) {

        Spawn spawn = plugin.getSpawn();
        boolean spawnEnabled = plugin.getConfig().getBoolean("spawn.enabled", true);
        boolean protEnabled = plugin.getConfig().getBoolean("spawn.protection.enabled", true);
        int protSize = plugin.getConfig().getInt("spawn.protection.size", 32);

        Location spawnLoc = spawn.getSpawn();
        String locationText;
        // A null location or a location without a world both count as not set, so the format call
        // below never reads from a missing world.
        if (spawnLoc == null || spawnLoc.getWorld() == null) {
            locationText = "Spawn not set";
        } else {
            // Coordinates are printed with one decimal place, for example "X: 100.5".
            locationText = String.format("World: %s  X: %.1f  Y: %.1f  Z: %.1f",
                    spawnLoc.getWorld().getName(), spawnLoc.getX(), spawnLoc.getY(), spawnLoc.getZ());
        }

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button("📍 Set Spawn", "Set spawn at your current location", "spawn/set"));
        buttons.add(button("🚀 Teleport to Spawn", "Teleport to spawn", "spawn/tp"));
        buttons.add(button("🛡 Protection Info", "View protection settings", "spawn/protection"));
        buttons.add(button("⬅ Back", "Return", "back"));

        // Only the radius is shown when protection is on; "r=" carries the spawn.protection.size
        // value, 32 by default.
        String description = locationText
                + "  |  Protection: " + (protEnabled ? "ON (r=" + protSize + ")" : "OFF");

        showMenu(player, "Spawn", description, buttons, 2);
    }

    /**
     * Read-only view of the spawn.protection config keys. For the flags, true is shown as
     * "blocked" and false as "allowed", while the explosions-enabled flag is printed as a raw true
     * or false.
     */
    private void openSpawnProtectionInfo(Player player) {

        boolean protEnabled = plugin.getConfig().getBoolean("spawn.protection.enabled", true);
        int protSize = plugin.getConfig().getInt("spawn.protection.size", 32);
        boolean blockBreak = plugin.getConfig().getBoolean("spawn.protection.block-break", true);
        boolean blockPlace = plugin.getConfig().getBoolean("spawn.protection.block-place", true);
        boolean fireSpread = plugin.getConfig().getBoolean("spawn.protection.fire.block-spread", false);
        boolean fireDamage = plugin.getConfig().getBoolean("spawn.protection.fire.player-damage", false);
        boolean explEnabled = plugin.getConfig().getBoolean("spawn.protection.explosions.enabled", true);
        boolean explBlockDmg = plugin.getConfig().getBoolean("spawn.protection.explosions.block-damage", false);
        boolean explPlayerDmg = plugin.getConfig().getBoolean("spawn.protection.explosions.player-damage", false);

        List<DialogBody> body = List.of(
                DialogBody.plainMessage(Component.text("Protection: " + (protEnabled ? "Enabled" : "Disabled"))),
                DialogBody.plainMessage(Component.text("Radius: " + protSize + " blocks")),
                DialogBody.plainMessage(Component.text("Block break: " + (blockBreak ? "blocked" : "allowed"))),
                DialogBody.plainMessage(Component.text("Block place: " + (blockPlace ? "blocked" : "allowed"))),
                DialogBody.plainMessage(Component.text("Fire spread: " + (fireSpread ? "blocked" : "allowed"))),
                DialogBody.plainMessage(Component.text("Fire player damage: " + (fireDamage ? "blocked" : "allowed"))),
                DialogBody.plainMessage(Component.text("Explosions enabled: " + explEnabled)),
                DialogBody.plainMessage(Component.text("Explosion block damage: " + (explBlockDmg ? "blocked" : "allowed"))),
                DialogBody.plainMessage(Component.text("Explosion player damage: " + (explPlayerDmg ? "blocked" : "allowed")))
        );

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("Spawn Protection"))
                        .canCloseWithEscape(true)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(
                        List.of(button("⬅ Back", "Return to spawn", "spawn")),
                        closeButton(),
                        1
                ))));
    }



    /**
     * Summary of the combat settings plus a live count of players in combat. Every button here
     * opens a read-only info dialog; nothing in this menu changes settings.
     */
    private void openCombatMenu(Player player) {

        Combat combat = plugin.getCombat();
        boolean enabled = plugin.getConfig().getBoolean("combat.enabled", true);
        int duration = plugin.getConfig().getInt("combat.duration-seconds", 20);
        int pen1 = plugin.getConfig().getInt("combat.log-penalties.first-minutes", 15);
        int pen2 = plugin.getConfig().getInt("combat.log-penalties.second-minutes", 30);
        int penLater = plugin.getConfig().getInt("combat.log-penalties.later-minutes", 45);

        // Count players currently in combat
        int inCombatCount = 0;
        StringBuilder combatList = new StringBuilder();
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (combat.isInCombat(online)) {
                inCombatCount++;
                if (combatList.length() > 0) combatList.append(", ");
                combatList.append(online.getName()).append(" (").append(combat.getRemainingCombatSeconds(online)).append("s)");
            }
        }

        List<ActionButton> buttons = new ArrayList<>();

        // The button labels carry the current values, so reopening the menu is how the count gets
        // refreshed.
        buttons.add(button("⚔ Active Combat (" + inCombatCount + ")", "Players currently in combat", "combat/active"));
        buttons.add(button("⏱ Duration: " + duration + "s", "Current combat duration setting", "combat/duration"));
        buttons.add(button("🚪 Log Penalties", "1st: " + pen1 + "m | 2nd: " + pen2 + "m | Later: " + penLater + "m", "combat/penalties"));
        buttons.add(button("⬅ Back", "Return", "back"));

        String description = "Combat: " + (enabled ? "Enabled" : "Disabled")
                + "  |  Duration: " + duration + "s"
                + "  |  In combat: " + inCombatCount;

        showMenu(player, "Combat", description, buttons, 2);
    }

    /**
     * Lists each online player in combat with the remaining seconds and the log-offence count as
     * read from the combat component at open time.
     */
    private void openActiveCombatInfo(Player player) {

        Combat combat = plugin.getCombat();
        List<DialogBody> body = new ArrayList<>();
        boolean anyInCombat = false;

        for (Player online : Bukkit.getOnlinePlayers()) {
            if (combat.isInCombat(online)) {
                anyInCombat = true;
                long secs = combat.getRemainingCombatSeconds(online);
                int offences = combat.getCombatLogOffences(online);
                body.add(DialogBody.plainMessage(Component.text(
                        online.getName() + " — " + secs + "s remaining" +
                        "  (log offences: " + offences + ")"
                )));
            }
        }

        // Keeps the body from being empty when nobody is in combat.
        if (!anyInCombat) {
            body.add(DialogBody.plainMessage(Component.text("No players are currently in combat.")));
        }

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("Active Combat"))
                        .canCloseWithEscape(true)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(
                        List.of(button("⬅ Back", "Return", "combat")),
                        closeButton(), 1
                ))));
    }

    /**
     * Informational only. The value changes only by editing config.yml and reloading, as the body
     * text tells the admin.
     */
    private void openCombatDurationInfo(Player player) {

        int duration = plugin.getConfig().getInt("combat.duration-seconds", 20);

        List<DialogBody> body = List.of(
                DialogBody.plainMessage(Component.text("Current combat duration: " + duration + " seconds")),
                DialogBody.plainMessage(Component.text("Change this in config.yml under combat.duration-seconds,")),
                DialogBody.plainMessage(Component.text("then use Configuration > Reload to apply."))
        );

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("Combat Duration"))
                        .canCloseWithEscape(true)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(
                        List.of(button("⬅ Back", "Return", "combat")),
                        closeButton(), 1
                ))));
    }

    /**
     * Lists the three penalty tiers from config, then the online players the combat component
     * reports as teleport-locked.
     */
    private void openCombatPenaltiesInfo(Player player) {

        int pen1 = plugin.getConfig().getInt("combat.log-penalties.first-minutes", 15);
        int pen2 = plugin.getConfig().getInt("combat.log-penalties.second-minutes", 30);
        int penLater = plugin.getConfig().getInt("combat.log-penalties.later-minutes", 45);

        Combat combat = plugin.getCombat();

        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(Component.text("1st offence: " + pen1 + " minutes")));
        body.add(DialogBody.plainMessage(Component.text("2nd offence: " + pen2 + " minutes")));
        body.add(DialogBody.plainMessage(Component.text("3rd+ offence: " + penLater + " minutes")));
        body.add(DialogBody.plainMessage(Component.text("Change via config.yml under combat.log-penalties.")));

        // Also show TP-locked players if any
        boolean anyLocked = false;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (combat.isTeleportLocked(online)) {
                anyLocked = true;
                int offences = combat.getCombatLogOffences(online);
                body.add(DialogBody.plainMessage(Component.text(
                        online.getName() + " — TP locked  (offences: " + offences + ")"
                )));
            }
        }

        // Placeholder line so the section is never empty.
        if (!anyLocked) {
            body.add(DialogBody.plainMessage(Component.text("No players are currently TP locked.")));
        }

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("Log Penalties"))
                        .canCloseWithEscape(true)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(
                        List.of(button("⬅ Back", "Return", "combat")),
                        closeButton(), 1
                ))));
    }



    private void openTeleportMenu(Player player) {

        int delay = plugin.getConfig().getInt("teleport.delay-seconds", 3);
        int cooldown = plugin.getConfig().getInt("teleport.cooldown-seconds", 20);
        boolean cancelOnMove = plugin.getConfig().getBoolean("teleport.cancel-on-move", true);
        boolean soundEnabled = plugin.getConfig().getBoolean("teleport.sound.enabled", false);
        String soundType = plugin.getConfig().getString("teleport.sound.type", "entity.enderman.teleport");

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button("⏱ Delay: " + delay + "s", "Teleport delay setting", "teleport/delay"));
        buttons.add(button("⌛ Cooldown: " + cooldown + "s", "Teleport cooldown setting", "teleport/cooldown"));
        buttons.add(button("🚶 Cancel on Move: " + (cancelOnMove ? "ON" : "OFF"), "Cancel teleport when moving", "teleport/move"));
        // The tooltip shows the sound type only while the sound is enabled.
        buttons.add(button("🔊 Sound: " + (soundEnabled ? "ON" : "OFF"), soundEnabled ? "Type: " + soundType : "Teleport sound disabled", "teleport/sound"));
        buttons.add(button("⬅ Back", "Return", "back"));

        String description = "Delay: " + delay + "s  |  Cooldown: " + cooldown + "s  |  Cancel on move: " + (cancelOnMove ? "ON" : "OFF");

        showMenu(player, "Teleport", description, buttons, 2);
    }

    /**
     * Shows details about a specific teleport setting, followed by the players
     * currently on teleport cooldown.
     */
    private void openTeleportSettingInfo(Player player, String setting) {

        List<DialogBody> body = new ArrayList<>();
        String title;
        String backKey = "teleport";

        switch (setting) {
            case "delay" -> {
                title = "Teleport Delay";
                int val = plugin.getConfig().getInt("teleport.delay-seconds", 3);
                body.add(DialogBody.plainMessage(Component.text("Current delay: " + val + " seconds")));
                body.add(DialogBody.plainMessage(Component.text("Config key: teleport.delay-seconds")));
                body.add(DialogBody.plainMessage(Component.text("Reload config after editing to apply.")));
            }
            case "cooldown" -> {
                title = "Teleport Cooldown";
                int val = plugin.getConfig().getInt("teleport.cooldown-seconds", 20);
                body.add(DialogBody.plainMessage(Component.text("Current cooldown: " + val + " seconds")));
                body.add(DialogBody.plainMessage(Component.text("Config key: teleport.cooldown-seconds")));
                body.add(DialogBody.plainMessage(Component.text("Reload config after editing to apply.")));
            }
            case "move" -> {
                title = "Cancel on Move";
                boolean val = plugin.getConfig().getBoolean("teleport.cancel-on-move", true);
                body.add(DialogBody.plainMessage(Component.text("Cancel on move: " + (val ? "ON" : "OFF"))));
                body.add(DialogBody.plainMessage(Component.text("Config key: teleport.cancel-on-move")));
                body.add(DialogBody.plainMessage(Component.text("Reload config after editing to apply.")));
            }
            case "sound" -> {
                title = "Teleport Sound";
                boolean enabled = plugin.getConfig().getBoolean("teleport.sound.enabled", false);
                String type = plugin.getConfig().getString("teleport.sound.type", "entity.enderman.teleport");
                double volume = plugin.getConfig().getDouble("teleport.sound.volume", 1.0);
                double pitch = plugin.getConfig().getDouble("teleport.sound.pitch", 1.0);
                body.add(DialogBody.plainMessage(Component.text("Enabled: " + enabled)));
                body.add(DialogBody.plainMessage(Component.text("Type: " + type)));
                body.add(DialogBody.plainMessage(Component.text("Volume: " + volume + "  |  Pitch: " + pitch)));
                body.add(DialogBody.plainMessage(Component.text("Config key: teleport.sound.*")));
                body.add(DialogBody.plainMessage(Component.text("Reload config after editing to apply.")));
            }
            default -> {
                title = "Teleport Setting";
                body.add(DialogBody.plainMessage(Component.text("Unknown setting: " + setting)));
            }
        }

        // Live cooldown data for online players
        Teleport tp = plugin.getTeleport();

        boolean anyOnCooldown = false;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (tp.isOnCooldown(online)) {
                // The header is added once, before the first player on cooldown, so it is left out
                // when nobody is on cooldown.
                if (!anyOnCooldown) {
                    body.add(DialogBody.plainMessage(Component.text("--- Players on cooldown ---")));
                    anyOnCooldown = true;
                }
                long remaining = tp.getRemainingCooldownSeconds(online);
                body.add(DialogBody.plainMessage(Component.text(online.getName() + ": " + remaining + "s remaining")));
            }
        }

        // Copied into a final local so the dialog lambda can capture it after the switch has
        // assigned it.
        final String finalTitle = title;

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text(finalTitle))
                        .canCloseWithEscape(true)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(
                        List.of(button("⬅ Back", "Return", backKey)),
                        closeButton(), 1
                ))));
    }



    /**
     * The toggle button's label and colour show the current global state, read from config each
     * time the menu opens.
     */
    private void openHudMenu(Player player) {

        boolean enabled = plugin.getConfig().getBoolean("hud.enabled", true);

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button(
                enabled ? "🟢 HUD Enabled" : "🔴 HUD Disabled",
                "Toggle global HUD on/off",
                "hud/toggle"
        ));

        buttons.add(button("👥 Player HUD Status", "View per-player HUD state", "hud/player"));
        buttons.add(button("⬅ Back", "Return", "back"));

        showMenu(player,
                "HUD",
                "Global HUD: " + (enabled ? "Enabled" : "Disabled"),
                buttons,
                2
        );
    }

    /**
     * Flips hud.enabled in memory and saves it to disk at once. A missing key counts as true, so
     * the first toggle turns the HUD off. All online HUDs are then redrawn so the change shows
     * without waiting for their own refresh.
     */
    private void toggleGlobalHud(Player player) {
        boolean current = plugin.getConfig().getBoolean("hud.enabled", true);
        boolean newValue = !current;
        plugin.getConfig().set("hud.enabled", newValue);
        plugin.saveConfig();
        player.sendMessage(Component.text("§aGlobal HUD " + (newValue ? "enabled" : "disabled") + "."));
        // Refresh the HUD immediately for all online players
        HudGui hud = plugin.getHudGui();
        // The HUD component may be absent, in which case only the config changes.
        if (hud != null) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                hud.update(online);
            }
        }
        // Reopening rebuilds the button with the new state.
        openHudMenu(player);
    }

    /**
     * Shows the per-player HUD settings of all online players.
     */
    private void openPlayerHudStatus(Player player) {
        PlayerData pd = plugin.getPlayerData();

        List<DialogBody> body = new ArrayList<>();

        // Shows a single line when the server is empty, so the dialog body is never empty.
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            body.add(DialogBody.plainMessage(Component.text("No players online.")));
        } else {
            for (Player online : Bukkit.getOnlinePlayers()) {
                boolean hudOn = pd.isHudEnabled(online);
                boolean combatOn = pd.isHudCombatTimer(online);
                boolean safezoneOn = pd.isHudSafezone(online);
                boolean tpCoolOn = pd.isHudTpCooldown(online);
                boolean tpLockOn = pd.isHudTpLock(online);

                body.add(DialogBody.plainMessage(Component.text(
                        online.getName() + ": HUD=" + on(hudOn)
                        + " Combat=" + on(combatOn)
                        + " Safezone=" + on(safezoneOn)
                        + " TpCooldown=" + on(tpCoolOn)
                        + " TpLock=" + on(tpLockOn)
                )));
            }
        }

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("Player HUD Status"))
                        .canCloseWithEscape(true)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(
                        List.of(button("⬅ Back", "Return", "hud")),
                        closeButton(), 1
                ))));
    }



    /**
     * One toggle button per dimension constant, in a single column.
     */
    private void openDimensionsMenu(Player player) {

        DimensionLock dl = plugin.getDimensionLock();

        List<ActionButton> buttons = new ArrayList<>();

        for (DimensionLock.Dimension dim : DimensionLock.Dimension.values()) {
            boolean locked = dl.isLocked(dim);
            String label = dim.displayName + " — " + (locked ? "§cLOCKED" : "§aOPEN");
            // The constant name is lower-cased because key values do not allow upper-case letters.
            // toggleDimension upper-cases it again to find the constant.
            buttons.add(button(label, locked ? "Click to unlock" : "Click to lock", "dimensions/toggle/" + dim.name().toLowerCase()));
        }

        buttons.add(button("⬅ Back", "Return to admin", "back"));

        showMenu(player,
                "Dimension Lock",
                "Toggle dimension access. Locked dimensions eject players to spawn.",
                buttons,
                1
        );
    }

    /**
     * Maps the key segment back to a dimension, flips its lock, reports the change through the
     * webhook with the admin's name, and reopens the menu.
     */
    private void toggleDimension(Player player, String dimName) {
        DimensionLock.Dimension dim;
        try {
            // An unknown name makes valueOf throw, and the method then returns without a message
            // or a reopened menu.
            dim = DimensionLock.Dimension.valueOf(dimName.toUpperCase());
        } catch (IllegalArgumentException e) {
                return;
        }

        DimensionLock dl = plugin.getDimensionLock();
        // The new state is the opposite of the current one, read just before writing.
        boolean nowLocked = !dl.isLocked(dim);
        dl.setLocked(dim, nowLocked);

        plugin.getDiscordWebhook().sendDimensionToggle(player.getName(), dim.displayName, nowLocked);

        player.sendMessage(Component.text(dim.displayName + (nowLocked ? " locked." : " unlocked.")));
        openDimensionsMenu(player);
    }



    /**
     * Reload reads config.yml from disk and discards unsaved in-memory changes; Save writes the
     * in-memory config to disk. The handlers live in the default branch of onCustomClick.
     */
    private void openConfigMenu(Player player) {

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button("🔄 Reload", "Reload configuration from disk", "config/reload"));
        buttons.add(button("💾 Save", "Save current configuration to disk", "config/save"));
        buttons.add(button("⬅ Back", "Return", "back"));

        showMenu(player, "Configuration", "VoidCraft configuration", buttons, 2);
    }



    /**
     * Version and memory snapshot taken when the dialog opens; memory is computed the same way as
     * in the server status view.
     */
    private void openSystemMenu(Player player) {

        Runtime runtime = Runtime.getRuntime();

        long max = runtime.maxMemory() / 1024 / 1024;
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;

        List<DialogBody> body = List.of(
                DialogBody.plainMessage(Component.text("VoidCraft v" + plugin.getPluginMeta().getVersion())),
                DialogBody.plainMessage(Component.text("Minecraft: " + Bukkit.getMinecraftVersion())),
                DialogBody.plainMessage(Component.text("Bukkit: " + Bukkit.getBukkitVersion())),
                DialogBody.plainMessage(Component.text("Java: " + System.getProperty("java.version"))),
                DialogBody.plainMessage(Component.text("Memory: " + used + " MB / " + max + " MB"))
        );

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("System Information"))
                        .canCloseWithEscape(true)
                        .body(body)
                        .build())
                .type(DialogType.multiAction(
                        List.of(button("⬅ Back", "Return", "back")),
                        closeButton(),
                        1
                ))));
    }



    /**
     * The input id "message" is what the "broadcast-send" case reads back. The 300-character cap
     * is enforced by the dialog input.
     */
    private void openBroadcastMenu(Player player) {

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text("Broadcast"))
                        .canCloseWithEscape(true)
                        .body(List.of(
                                DialogBody.plainMessage(Component.text("Send a message to all players."))
                        ))
                        .inputs(List.of(
                                DialogInput.text("message", Component.text("Message"))
                                        .width(350)
                                        .maxLength(300)
                                        .build()
                        ))
                        .build())
                .type(DialogType.multiAction(
                        List.of(
                                ActionButton.create(
                                        Component.text("📢 Broadcast"),
                                        Component.text("Send message"),
                                        150,
                                        DialogAction.customClick(Key.key("voidcraft:admin/broadcast-send"), null)
                                ),
                                button("⬅ Back", "Return", "back")
                        ),
                        closeButton(),
                        2
                ))
        ));
    }



    /**
     * Same shutdown controls as the Server menu plus an immediate stop. Cancel and Status appear
     * only while a countdown is running.
     */
    private void openShutdownMenu(Player player) {

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(button("⏱ Schedule Shutdown", "Schedule a shutdown", "server/schedule"));

        if (isShutdownScheduled()) {
            buttons.add(button("❌ Cancel Shutdown", "Cancel shutdown", "server/cancel-shutdown"));
            buttons.add(button("📊 Shutdown Status", "View shutdown status", "server/status"));
        }

        buttons.add(button("🛑 Shutdown Now", "Immediately shut down", "shutdown/now"));
        buttons.add(button("⬅ Back", "Return", "back"));

        // The description shows remaining time and reason while scheduled.
        showMenu(player,
                "Server Shutdown",
                isShutdownScheduled() ? formatShutdownTime() : "No shutdown scheduled",
                buttons,
                2
        );
    }



    /**
     * Central dispatcher for every panel button. It ignores keys outside the "voidcraft:admin/"
     * namespace, connections that are not in-game players and players without the admin
     * permission. Exact action names go through the switch cases; parameterised ones such as
     * "player/<uuid>" are matched by prefix in the default branch.
     */
    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {

        String key = event.getIdentifier().asString();

        // Other plugins' custom clicks reach this handler too and are left alone.
        if (!key.startsWith("voidcraft:admin/"))
            return;

        // Custom clicks can also come from connections that are not in the game phase; only
        // in-game connections give a Player to act on.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection))
            return;

        Player player = connection.getPlayer();
        // A panel left open after losing voidcraft.admin does nothing
        if (!player.hasPermission("voidcraft.admin")) return;

        // Example: "voidcraft:admin/server/status" becomes "server/status".
        String action = key.substring("voidcraft:admin/".length());

        switch (action) {

            case "server" -> openServerMenu(player);
            case "tos" -> openTosMenu(player);
            case "players" -> openPlayersMenu(player);
            case "homes" -> openHomesMenu(player);
            case "spawn" -> openSpawnMenu(player);
            case "combat" -> openCombatMenu(player);
            case "teleport" -> openTeleportMenu(player);
            case "hud" -> openHudMenu(player);
            case "dimensions" -> openDimensionsMenu(player);
            case "config" -> openConfigMenu(player);
            case "system" -> openSystemMenu(player);
            case "broadcast" -> openBroadcastMenu(player);
            case "shutdown" -> openShutdownMenu(player);
            case "back" -> openAdminMenu(player);

            case "server/status" -> openServerStatus(player);
            // Reloads from disk and then returns the admin to the Server menu.
            case "server/reload" -> {
                plugin.reloadConfig();
                player.sendMessage(Component.text("§aVoidCraft configuration reloaded."));
                openServerMenu(player);
            }

            case "server/schedule" -> openScheduleShutdown(player);

            case "server/cancel-shutdown" -> {

                // Needed because the Cancel button may be stale if the countdown ended while the
                // menu was open; without it cancelShutdown would still broadcast "cancelled".
                if (!isShutdownScheduled()) {
                    player.sendMessage(Component.text("§cNo shutdown is scheduled."));
                    return;
                }

                cancelShutdown();
                openServerMenu(player);
            }

            // Announces, then stops the server 20 ticks later so the message is delivered.
            case "server/stop" -> {
                Bukkit.broadcast(Component.text("§c§lSERVER IS SHUTTING DOWN NOW!"));
                Bukkit.getScheduler().runTaskLater(plugin, Bukkit::shutdown, 20L);
            }

            // Reads the two inputs from openScheduleShutdown. A click without a response view does
            // nothing.
            case "schedule-shutdown" -> {

                DialogResponseView response = event.getDialogResponseView();
                if (response == null) return;

                String timeText = response.getText("time");
                String reason = response.getText("reason");

                if (timeText == null) {
                    player.sendMessage(Component.text("§cInvalid shutdown time."));
                    return;
                }

                // The text is trimmed before parsing; parse failures come back as -1 and are
                // caught by the check below.
                long seconds = parseDuration(timeText.trim());

                // Rejects -1 from unparseable text as well as 0 and negative plain numbers.
                if (seconds <= 0) {
                    player.sendMessage(Component.text("§cInvalid time format. Use: 30s, 10m, 1h, 1h30m etc."));
                    return;
                }

                scheduleShutdown(player, seconds, reason);
            }

            // Blank or missing text gets an error message instead of an empty broadcast.
            case "broadcast-send" -> {

                DialogResponseView response = event.getDialogResponseView();
                if (response == null) return;

                String message = response.getText("message");

                if (message != null && !message.isBlank()) {
                    Bukkit.broadcast(Component.text("§8[§bVoidCraft§8] §f" + message));
                } else {
                    player.sendMessage(Component.text("§cMessage cannot be empty."));
                }
            }

            // The spawn is stored from the admin's current position, and the spawn menu is
            // reopened on the next tick rather than in this handler.
            case "spawn/set" -> {

                plugin.getSpawn().setSpawn(player);

                Bukkit.getScheduler().runTask(plugin, () -> openSpawnMenu(player));
            }

            case "spawn/tp" -> plugin.getSpawn().teleportToSpawn(player);

            case "spawn/protection" -> openSpawnProtectionInfo(player);

            // Built on the fly with no exit button, so the only ways out are Search, Cancel (which
            // returns to the unfiltered list) or Escape. The input id must match what
            // "tos/search-result" reads.
            case "tos/search" -> {

                DialogBase base = DialogBase.builder(Component.text("Search ToS Records"))
                        .body(List.of(DialogBody.plainMessage(Component.text("Enter a username to search for."))))
                        .inputs(List.of(
                                DialogInput.text("tos_search_query", Component.text("Username")).labelVisible(true).maxLength(32).build()
                        ))
                        .build();

                player.showDialog(Dialog.create(factory -> {
                    DialogRegistryEntry.Builder e = factory.empty();
                    e.base(base);
                    e.type(DialogType.multiAction(List.of(
                            ActionButton.create(Component.text("Search"), null, 150,
                                    DialogAction.customClick(Key.key("voidcraft:admin/tos/search-result"), null)),
                            ActionButton.create(Component.text("Cancel"), null, 150,
                                    DialogAction.customClick(Key.key("voidcraft:admin/tos"), null))
                    ), null, 2));
                }));
            }

            // With no response or no value, the query stays empty and the full list is shown.
            case "tos/search-result" -> {

                String query = "";
                DialogResponseView response = event.getDialogResponseView();
                if (response != null) {
                    String val = response.getText("tos_search_query");
                    if (val != null) query = val;
                }

                openTosMenu(player, query);
            }

            default -> {

                // Malformed UUIDs are ignored silently and the click has no visible effect.
                if (action.startsWith("tos/player/")) {
                    String uuidStr = action.substring("tos/player/".length());
                    try {
                        UUID targetUuid = UUID.fromString(uuidStr);
                        openTosPlayerDetail(player, targetUuid);
                    } catch (IllegalArgumentException ignored) {}
                }

                else if (action.startsWith("player/")) {

                    String uuidText = action.substring("player/".length());

                    try {
                        UUID uuid = UUID.fromString(uuidText);
                        Player target = Bukkit.getPlayer(uuid);

                        if (target == null) {
                            player.sendMessage(Component.text("§cThat player is no longer online."));
                            return;
                        }

                        openPlayerMenu(player, target);

                    } catch (IllegalArgumentException ignored) {}
                }

                else if (action.startsWith("homes/player/")) {
                    String uuidText = action.substring("homes/player/".length());
                    try {
                        UUID uuid = UUID.fromString(uuidText);
                        Player target = Bukkit.getPlayer(uuid);
                        if (target == null) {
                            player.sendMessage(Component.text("§cThat player is no longer online."));
                            openHomesMenu(player);
                            return;
                        }
                        // The home menu is opened for the target player, not the admin; the admin
                        // only receives a confirmation.
                        plugin.getHomes().openHomeMenu(target);
                        player.sendMessage(Component.text("§aOpened home menu for " + target.getName() + "."));
                    } catch (IllegalArgumentException ignored) {
                        openHomesMenu(player);
                    }
                }

                else if (action.equals("combat/active")) {
                    openActiveCombatInfo(player);
                }
                else if (action.equals("combat/duration")) {
                    openCombatDurationInfo(player);
                }
                else if (action.equals("combat/penalties")) {
                    openCombatPenaltiesInfo(player);
                }

                else if (action.equals("teleport/delay")) {
                    openTeleportSettingInfo(player, "delay");
                }
                else if (action.equals("teleport/cooldown")) {
                    openTeleportSettingInfo(player, "cooldown");
                }
                else if (action.equals("teleport/move")) {
                    openTeleportSettingInfo(player, "move");
                }
                else if (action.equals("teleport/sound")) {
                    openTeleportSettingInfo(player, "sound");
                }

                else if (action.equals("hud/toggle")) {
                    toggleGlobalHud(player);
                }
                else if (action.equals("hud/player")) {
                    openPlayerHudStatus(player);
                }

                else if (action.startsWith("dimensions/toggle/")) {
                    String dimName = action.substring("dimensions/toggle/".length());
                    toggleDimension(player, dimName);
                }

                else if (action.equals("config/reload")) {
                    // Same reload as "server/reload", but it returns to the Configuration menu
                    // instead.
                    plugin.reloadConfig();
                    player.sendMessage(Component.text("§aConfiguration reloaded from disk."));
                    openConfigMenu(player);
                }
                else if (action.equals("config/save")) {
                    plugin.saveConfig();
                    player.sendMessage(Component.text("§aConfiguration saved to disk."));
                    openConfigMenu(player);
                }

                else if (action.startsWith("player-action/")) {

                    String data = action.substring("player-action/".length());
                    String[] parts = data.split("/", 2);

                    // A key without a verb part is dropped.
                    if (parts.length != 2) return;

                    try {
                        UUID uuid = UUID.fromString(parts[0]);
                        Player target = Bukkit.getPlayer(uuid);

                        if (target == null) {
                            player.sendMessage(Component.text("§cThat player is offline."));
                            return;
                        }

                        handlePlayerAction(player, target, parts[1]);

                    } catch (IllegalArgumentException ignored) {}
                }

                else if (action.equals("shutdown/now")) {
                    Bukkit.broadcast(Component.text("§c§lSERVER IS SHUTTING DOWN NOW!"));
                    Bukkit.getScheduler().runTaskLater(plugin, Bukkit::shutdown, 20L);
                }
            }
        }
    }

    /**
     * Applies one verb to the target. The game-mode, teleport and kick verbs send no confirmation
     * to the admin; an unknown verb produces a notice.
     */
    private void handlePlayerAction(Player admin, Player target, String action) {
        switch (action) {
            case "heal" -> {
                target.setHealth(target.getMaxHealth());
                admin.sendMessage(Component.text("§aHealed " + target.getName()));
            }
            case "feed" -> {
                // 20 is the full hunger bar; saturation is set to 20 as well.
                target.setFoodLevel(20);
                target.setSaturation(20f);
                admin.sendMessage(Component.text("§aFed " + target.getName()));
            }
            case "survival" -> target.setGameMode(GameMode.SURVIVAL);
            case "creative" -> target.setGameMode(GameMode.CREATIVE);
            case "spectator" -> target.setGameMode(GameMode.SPECTATOR);
            // "tp" moves the admin to the target, while "bring" moves the target to the admin.
            case "tp" -> admin.teleport(target);
            case "bring" -> target.teleport(admin);
            case "kick" -> target.kick(Component.text("Kicked by an administrator."));
            default -> admin.sendMessage(Component.text("§eUnknown player action."));
        }
    }

    /**
     * Prefixes every action with "voidcraft:admin/" so onCustomClick can recognise and strip it;
     * the action text must contain only characters valid in a key value. Width is 200.
     */
    private ActionButton button(String text, String tooltip, String action) {
        return ActionButton.create(
                Component.text(text),
                Component.text(tooltip),
                200,
                DialogAction.customClick(
                        Key.key("voidcraft:admin/" + action),
                        null
                )
        );
    }

    /**
     * A button with no action, used as the dialog's exit button; clicking it only dismisses the
     * dialog.
     */
    private ActionButton closeButton() {
        return ActionButton.create(
                Component.text("Close"),
                Component.text("Close menu"),
                150,
                null
        );
    }

    /**
     * Shared layout for simple menus: a title, one line of description, the buttons in the given
     * number of columns, and Close as the exit button.
     */
    private void showMenu(Player player,
                          String title,
                          String description,
                          List<ActionButton> buttons,
                          int columns) {

        player.showDialog(Dialog.create(builder -> builder.empty()
                .base(DialogBase.builder(Component.text(title))
                        .canCloseWithEscape(true)
                        .body(List.of(DialogBody.plainMessage(Component.text(description))))
                        .build())
                .type(DialogType.multiAction(buttons, closeButton(), columns))));
    }

    /**
     * Formats a boolean flag as "ON" or "OFF" for the per-player HUD status lines.
     */
    private String on(boolean value) {
        return value ? "ON" : "OFF";
    }

    /**
     * Quiet teardown of the countdown: it stops the timer and hides the bar with no broadcast and
     * no webhook notice, unlike cancelShutdown. The deadline and reason fields are left as they
     * are.
     */
    public void shutdown() {

        if (shutdownTask != null) {
            shutdownTask.cancel();
            shutdownTask = null;
        }

        if (shutdownBar != null) {
            shutdownBar.removeAll();
            shutdownBar = null;
        }
    }

    /**
     * Adds a joining player to an active countdown bar right away instead of waiting up to a
     * second for the timer's own loop.
     */
    public void handleJoin(Player player) {
        if (shutdownBar != null) {
            shutdownBar.addPlayer(player);
        }
    }
}
