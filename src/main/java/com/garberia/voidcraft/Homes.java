/*
 * Keeps each player's saved home locations in memory, keyed by UUID and then by lowercased name,
 * and rewrites homes.yml from that memory after every change. The public methods let a player set,
 * list, teleport to, rename and delete homes. A five-slot hopper menu lists the homes, and
 * clicking one opens a Paper dialog whose buttons come back as custom-click events identified by
 * fixed keys. pendingDialogHome links a player to the home their open dialog refers to, so it is
 * set before any dialog is shown and cleared on teleport, back, confirmed delete, a stale home or
 * quit. After an auto-named "HomeN" home is deleted, the remaining ones are renumbered so their
 * numbers stay contiguous.
 */
package com.garberia.voidcraft;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Acts as both the event listener, registered in the constructor, and the tab completer for home
 * names.
 */
public class Homes implements Listener, TabCompleter {

    private final JavaPlugin plugin;
    private final Messages messages;
    private final File homesFile;
    /**
     * Replaced as a whole by loadHomes and by every saveHomes call rather than edited entry by
     * entry, so it only ever mirrors the last load or save.
     */
    private YamlConfiguration homesConfig;

    /**
     * The inner key is always normalize(name) while Home.name keeps the display casing, so every
     * lookup must go through normalize. LinkedHashMap keeps insertion order, which getHomeNames
     * returns as is.
     */
    private final Map<UUID, Map<String, Home>> homes = new HashMap<>();
    /**
     * Holds the display name rather than the Home object; onCustomClick resolves it again through
     * getHome on each click, so a home renamed or deleted elsewhere is noticed.
     */
    private final Map<UUID, String> pendingDialogHome = new HashMap<>();
    /**
     * File paths of the homes whose world was not loaded when they were read.
     */
    private final List<String> unloadedWorldHomes = new ArrayList<>();

    /**
     * Default title for the menu; onInventoryClick recognises the menu only by comparing the open
     * view's title with the configured title.
     */
    private static final String GUI_TITLE = "Your Homes";
    /**
     * Used both as the id of the rename text input and as the key passed to getText when the save
     * button comes back.
     */
    private static final String RENAME_INPUT = "home_name";

    /**
     * Button keys all sit in the voidcraft namespace with values outside "settings/", so
     * isSettingsKey never filters them out of onCustomClick.
     */
    private static final Key TELEPORT_KEY = Key.key("voidcraft:home/teleport");
    private static final Key RENAME_KEY = Key.key("voidcraft:home/rename");
    private static final Key DELETE_KEY = Key.key("voidcraft:home/delete");
    private static final Key BACK_KEY = Key.key("voidcraft:home/back");

    private static final Key DELETE_CONFIRM_KEY = Key.key("voidcraft:home/delete_confirm");
    private static final Key DELETE_CANCEL_KEY = Key.key("voidcraft:home/delete_cancel");

    private static final Key RENAME_SAVE_KEY = Key.key("voidcraft:home/rename_save");
    private static final Key RENAME_CANCEL_KEY = Key.key("voidcraft:home/rename_cancel");

    /**
     * homesFile must be assigned before loadHomes runs, because loadHomes reads from it; the
     * listener is registered only after the data is loaded.
     */
    public Homes(JavaPlugin plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;

        if (!plugin.getDataFolder().exists()) {
            plugin.getDataFolder().mkdirs();
        }

        this.homesFile = new File(plugin.getDataFolder(), "homes.yml");
        loadHomes();

        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Rebuilds the in-memory map from the file. Entries with a bad UUID, no section, no name or
     * world, or a world that Bukkit.getWorld cannot find are skipped. Because saveHomes writes
     * only what is in memory, skipped entries are left out of the file the next time anything is
     * saved, except those of a world that is not loaded, which saveHomes keeps as they were.
     */
    private void loadHomes() {
        this.homesConfig = YamlConfiguration.loadConfiguration(homesFile);
        // Clearing first makes a reload replace the map instead of merging into it.
        homes.clear();

        ConfigurationSection players = homesConfig.getConfigurationSection("players");

        if (players == null) {
            return;
        }

        for (String uuidStr : players.getKeys(false)) {
            UUID uuid;

            try {
                uuid = UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                continue;
            }

            ConfigurationSection playerSection = players.getConfigurationSection(uuidStr);

            if (playerSection == null) {
                continue;
            }

            Map<String, Home> playerHomes = new LinkedHashMap<>();

            // These keys are the safeKey form written by saveHomes; the real name is read from the
            // "name" field inside each entry.
            for (String key : playerSection.getKeys(false)) {
                ConfigurationSection section = playerSection.getConfigurationSection(key);

                if (section == null) {
                    continue;
                }

                String name = section.getString("name");
                String worldName = section.getString("world");

                if (name == null || worldName == null) {
                    continue;
                }

                World world = Bukkit.getWorld(worldName);

                if (world == null) {
                    unloadedWorldHomes.add("players." + uuidStr + "." + key);
                    continue;
                }

                // Missing coordinates or angles come back as 0 from getDouble rather than causing
                // the entry to be skipped.
                Location location = new Location(
                        world,
                        section.getDouble("x"),
                        section.getDouble("y"),
                        section.getDouble("z"),
                        (float) section.getDouble("yaw"),
                        (float) section.getDouble("pitch")
                );

                // Older entries lack the flag; treat names like "Home3" as auto-named
                boolean autoNamed = section.contains("auto-named")
                        ? section.getBoolean("auto-named")
                        : Pattern.matches("(?i)home\\d+", name);

                // Names that differ only in case share one key, so if two such entries exist, the
                // one read last wins.
                playerHomes.put(normalize(name), new Home(name, location, autoNamed));
            }

            // A player whose entries were all skipped still gets an empty map here.
            homes.put(uuid, playerHomes);
        }
    }

    /**
     * Builds a fresh configuration from memory so removed homes drop out, then writes the whole
     * file, with the entries of worlds that were not loaded kept as they were. Paths take the form
     * players.<uuid>.<safeKey(name)>; for example, "my.base" is stored under a key ending in
     * "my_base" with the real name kept in the name field.
     */
    private void saveHomes() {
        YamlConfiguration old = homesConfig;
        homesConfig = new YamlConfiguration();
        for (String path : unloadedWorldHomes) homesConfig.set(path, old.get(path));

        for (Map.Entry<UUID, Map<String, Home>> playerEntry : homes.entrySet()) {
            String base = "players." + playerEntry.getKey();

            for (Home home : playerEntry.getValue().values()) {
                String path = base + "." + safeKey(home.name);

                homesConfig.set(path + ".name", home.name);

                // If the world is null, no world field is written, and loadHomes will then skip
                // that entry on the next load.
                if (home.location.getWorld() != null) {
                    homesConfig.set(path + ".world", home.location.getWorld().getName());
                }

                homesConfig.set(path + ".x", home.location.getX());
                homesConfig.set(path + ".y", home.location.getY());
                homesConfig.set(path + ".z", home.location.getZ());
                homesConfig.set(path + ".yaw", home.location.getYaw());
                homesConfig.set(path + ".pitch", home.location.getPitch());
                homesConfig.set(path + ".auto-named", home.autoNamed);
            }
        }

        try {
            homesConfig.save(homesFile);
        } catch (IOException e) {
            // On failure only a log line is written; the in-memory change stays in place, so the
            // player keeps the home until a restart.
            plugin.getLogger().severe("Could not save homes.yml!");
            e.printStackTrace();
        }
    }

    /**
     * A null or blank name picks the lowest free "HomeN"; any other name is trimmed, validated,
     * and either moves an existing home with the same name (ignoring case) or adds a new one while
     * the count is below the maximum.
     */
    public void setHome(Player player, String requestedName) {
        if (!plugin.getConfig().getBoolean("homes.enabled", true)) {
            player.sendMessage("§cThe homes system is disabled.");
            return;
        }

        UUID uuid = player.getUniqueId();

        Map<String, Home> playerHomes = homes.computeIfAbsent(
                uuid,
                k -> new LinkedHashMap<>()
        );

        boolean autoNamed = requestedName == null || requestedName.isBlank();
        String name;

        if (autoNamed) {
            String freeName = findFirstFreeAutoName(playerHomes);

            // Both checks are needed. freeName is null only when Home1 through HomeMax are all
            // taken, while the size check catches slots filled by custom names. For example, with
            // a maximum of 3 and homes "base", "farm" and "mine", freeName is "Home1" but a size
            // of 3 rejects it.
            if (freeName == null || playerHomes.size() >= getMaxHomes()) {
                player.sendMessage(messages.format(
                        "messages.home.max-reached",
                        "&cYou can only have {max} homes!",
                        "{max}",
                        String.valueOf(getMaxHomes())
                ));
                return;
            }

            name = freeName;
        } else {
            // Trimming happens before validation, so " base " is checked and stored as "base".
            name = requestedName.trim();

            if (!isValidName(player, name)) {
                return;
            }

            String normalized = normalize(name);
            Home existing = playerHomes.get(normalized);

            // Moving an existing home does not count against the maximum and keeps its stored
            // display casing. Clearing autoNamed means that typing "home2" explicitly turns Home2
            // into a custom home, which compactAutoHomes then leaves alone.
            if (existing != null) {
                // clone gives the home its own Location object, separate from anything the player
                // object holds.
                existing.location = player.getLocation().clone();
                existing.autoNamed = false;

                saveHomes();

                player.sendMessage(messages.format(
                        "messages.home.moved",
                        "&aHome '{name}' has been moved!",
                        "{name}",
                        existing.name
                ));
                return;
            }

            if (playerHomes.size() >= getMaxHomes()) {
                player.sendMessage(messages.format(
                        "messages.home.max-reached",
                        "&cYou can only have {max} homes!",
                        "{max}",
                        String.valueOf(getMaxHomes())
                ));
                return;
            }
        }

        // Reached for both auto names and new custom names; the key is normalized like every other
        // lookup.
        playerHomes.put(normalize(name), new Home(name, player.getLocation().clone(), autoNamed));
        saveHomes();

        player.sendMessage(messages.format(
                "messages.home.set",
                "&aHome '{name}' has been set!",
                "{name}",
                name
        ));
    }
    
    /**
     * Returns display names in map insertion order as a new list, or an empty list when the player
     * has none.
     */
    public List<String> getHomeNames(UUID uuid) {
    	Map<String, Home> playerHomes = homes.get(uuid);
    	if (playerHomes == null || playerHomes.isEmpty()) {
    		return new ArrayList<>();
    	}
    	
    	return playerHomes.values().stream()
    			.map(home -> home.name)
    			.collect(Collectors.toList());
    }
    
    /**
     * Skips the enabled check, name validation and the home limit, overwrites any home with the
     * same name ignoring case, and always marks the result as custom.
     */
    public void setHomeDirectly(UUID uuid, String name, Location location) {
    	if (uuid == null || name == null || name.isBlank() || location == null) {
    		return;
    	}
    	
    	Map<String, Home> playerHomes = homes.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
    	
    	playerHomes.put(normalize(name), new Home(name, location.clone(), false));
    	saveHomes();
    }
    
    /**
     * Unlike deleteHome, this neither renumbers auto-named homes nor messages anyone. Removing a
     * name that does not exist still rewrites the file.
     */
    public void deleteHomeByName(UUID uuid, String name) {
    	if (uuid == null || name == null || name.isBlank()) {
    		return;
    	}
    	
    	Map<String, Home> playerHomes = homes.get(uuid);
    	
    	if (playerHomes == null) {
    		return;
    	}
    	
    	playerHomes.remove(normalize(name));
    	
    	// Dropping the empty map keeps players with no homes out of the file entirely.
    	if (playerHomes.isEmpty()) {
    		homes.remove(uuid);
    	}
    	
    	saveHomes();
    }

    /**
     * The lookup ignores case, and the success message uses the stored display name rather than
     * the typed one.
     */
    public void teleportHome(Player player, String name) {
        Map<String, Home> playerHomes = homes.get(player.getUniqueId());
        Home home = playerHomes == null ? null : playerHomes.get(normalize(name));

        if (home == null) {
            player.sendMessage(messages.format(
                    "messages.home.not-found",
                    "&cYou don't have a home named '{name}'.",
                    "{name}",
                    name
            ));
            return;
        }

        ((VoidCraft) plugin).getTeleport().teleport(
                player,
                home.location,
                messages.format(
                        "messages.home.teleported",
                        "&aTeleported to '{name}'.",
                        "{name}",
                        home.name
                )
        );
    }

    /**
     * The hopper has exactly five slots, so only the first five homes in getSortedHomes order get
     * an item; any further homes allowed by a higher max-homes have no slot.
     */
    public void openHomeMenu(Player player) {
        String title = plugin.getConfig().getString("homes.gui.title", GUI_TITLE);

        Inventory inv = Bukkit.createInventory(
                null,
                InventoryType.HOPPER,
                Component.text(title)
        );

        // The default map is not stored, so opening the menu never creates an entry for a player.
        Map<String, Home> playerHomes = homes.getOrDefault(
                player.getUniqueId(),
                new LinkedHashMap<>()
        );

        List<Home> sorted = getSortedHomes(playerHomes);

        // Unknown or missing material names in the config fall back to the beds shown here.
        Material homeMat = getMaterial("homes.gui.home-item", Material.RED_BED);
        Material emptyMat = getMaterial("homes.gui.empty-item", Material.GRAY_BED);

        // Slot n shows sorted element n, and onInventoryClick depends on that same index mapping.
        for (int slot = 0; slot < 5; slot++) {
            if (slot < sorted.size()) {
                Home home = sorted.get(slot);

                ItemStack item = new ItemStack(homeMat);
                ItemMeta meta = item.getItemMeta();

                meta.displayName(Component.text(home.name));
                meta.lore(List.of(Component.text("Click to manage")));

                item.setItemMeta(meta);
                inv.setItem(slot, item);
            } else {
                ItemStack item = new ItemStack(emptyMat);
                ItemMeta meta = item.getItemMeta();

                meta.displayName(Component.text("Empty Home"));

                item.setItemMeta(meta);
                inv.setItem(slot, item);
            }
        }

        player.openInventory(inv);
    }

    /**
     * Finds the menu by title, cancels every click in that view, and then acts only on the five
     * top slots. It sorts the homes again on each click, so a slot maps to whatever home is at
     * that index now.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        String configuredTitle = plugin.getConfig().getString("homes.gui.title", GUI_TITLE);

        if (!event.getView().title().equals(Component.text(configuredTitle))) {
            return;
        }

        // Cancelling before the slot checks also blocks clicks in the player's own inventory
        // section and on empty beds.
        event.setCancelled(true);

        // Raw slots 0 to 4 are the hopper itself; higher values belong to the player's inventory
        // in the same view.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= 5) {
            return;
        }

        Map<String, Home> playerHomes = homes.get(player.getUniqueId());

        if (playerHomes == null) {
            return;
        }

        List<Home> sorted = getSortedHomes(playerHomes);
        int slot = event.getRawSlot();

        // Clicking an "Empty Home" item does nothing.
        if (slot >= sorted.size()) {
            return;
        }

        openHomeDialog(player, sorted.get(slot));
    }

    /**
     * The pending name must be recorded before the dialog is shown, because the button clicks
     * carry only a key and no payload. The three actions are laid out in one column, with Back as
     * the exit button.
     */
    private void openHomeDialog(Player player, Home home) {
        pendingDialogHome.put(player.getUniqueId(), home.name);

        ActionButton teleport = ActionButton.create(
                Component.text("Teleport"),
                Component.text("Teleport to this home"),
                150,
                DialogAction.customClick(TELEPORT_KEY, null)
        );

        ActionButton rename = ActionButton.create(
                Component.text("Rename"),
                Component.text("Rename this home"),
                150,
                DialogAction.customClick(RENAME_KEY, null)
        );

        ActionButton delete = ActionButton.create(
                Component.text("Delete"),
                Component.text("Delete this home"),
                150,
                DialogAction.customClick(DELETE_KEY, null)
        );

        ActionButton back = ActionButton.create(
                Component.text("Back"),
                Component.text("Return to your homes"),
                150,
                DialogAction.customClick(BACK_KEY, null)
        );

        DialogBase base = DialogBase.builder(Component.text("Home: " + home.name))
                .body(List.of(
                        DialogBody.plainMessage(Component.text("What would you like to do?"))
                ))
                .build();

        Dialog dialog = Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(
                        List.of(teleport, rename, delete),
                        back,
                        1
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * Entry point for deleting by name outside the menu; it goes straight to the confirmation
     * dialog and sets the pending name that the confirm or cancel click needs, or, with the
     * player's Home Delete Confirm setting off, deletes the home at once.
     */
    public void requestDeleteHome(Player player, String name) {
        Home home = getHome(player, name);

        if (home == null) {
            player.sendMessage(messages.format(
                    "messages.home.not-found",
                    "&cYou don't have a home named '{name}'.",
                    "{name}",
                    name
            ));
            return;
        }

        // With the player's Home Delete Confirm setting off, the home is deleted at once.
        if (!((VoidCraft) plugin).getPlayerData().isHomeConfirmDelete(player)) {
            deleteHome(player, home);
            return;
        }

        pendingDialogHome.put(player.getUniqueId(), home.name);
        openDeleteConfirmation(player, home);
    }

    /**
     * Handles clicks only from game-phase connections and only while a pending home exists. It
     * resolves that home again by name, and if the home is gone the pending entry is cleared and
     * nothing else happens.
     */
    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        if (!(event.getCommonConnection() instanceof PlayerGameConnection connection)) {
            return;
        }

        Player player = connection.getPlayer();
        UUID uuid = player.getUniqueId();

        String storedName = pendingDialogHome.get(uuid);

        if (storedName == null) {
            return;
        }

        // Settings keys come from another dialog; returning here, before the home lookup, leaves
        // this player's pending entry untouched.
        if (isSettingsKey(event.getIdentifier())) {
            return;
        }

        Home home = getHome(player, storedName);

        if (home == null) {
            pendingDialogHome.remove(uuid);
            return;
        }

        Key key = event.getIdentifier();

        if (key.equals(TELEPORT_KEY)) {
            pendingDialogHome.remove(uuid);

            ((VoidCraft) plugin).getTeleport().teleport(
                    player,
                    home.location,
                    messages.format(
                            "messages.home.teleported",
                            "&aTeleported to '{name}'.",
                            "{name}",
                            home.name
                    )
            );
            return;
        }

        // Pending stays set so that the rename dialog's save and cancel clicks can still find the
        // home.
        if (key.equals(RENAME_KEY)) {
            openRenameDialog(player, home);
            return;
        }

        if (key.equals(DELETE_KEY) && ((VoidCraft) plugin).getPlayerData().isHomeConfirmDelete(player)) {
            openDeleteConfirmation(player, home);
            return;
        }

        if (key.equals(BACK_KEY)) {
            pendingDialogHome.remove(uuid);
            // Reopening the inventory is deferred to a task on the server scheduler instead of
            // running inside this event handler.
            Bukkit.getScheduler().runTask(plugin, () -> openHomeMenu(player));
            return;
        }

        // The home is deleted first and pending is cleared after, so the menu reopens without the
        // removed home. Delete comes here directly when the player's Home Delete Confirm is off.
        if (key.equals(DELETE_CONFIRM_KEY) || key.equals(DELETE_KEY)) {
            deleteHome(player, home);
            pendingDialogHome.remove(uuid);
            Bukkit.getScheduler().runTask(plugin, () -> openHomeMenu(player));
            return;
        }

        if (key.equals(DELETE_CANCEL_KEY)) {
            openHomeDialog(player, home);
            return;
        }

        if (key.equals(RENAME_SAVE_KEY)) {
            DialogResponseView response = event.getDialogResponseView();

            // With no response, the pending entry stays, so a later click from the same dialog
            // still works.
            if (response == null) {
                return;
            }

            String newName = response.getText(RENAME_INPUT);
            renameHome(player, home, newName);
            return;
        }

        if (key.equals(RENAME_CANCEL_KEY)) {
            openHomeDialog(player, home);
        }
    }

    /**
     * The input starts with the current name. Its client-side limit uses the same max-length
     * setting as isValidName, which still checks the submitted text.
     */
    private void openRenameDialog(Player player, Home home) {
        TextDialogInput input = DialogInput.text(RENAME_INPUT, Component.text("New home name"))
                .initial(home.name)
                .labelVisible(true)
                .maxLength(plugin.getConfig().getInt("homes.naming.max-length", 20))
                .width(300)
                .build();

        ActionButton save = ActionButton.create(
                Component.text("Save"),
                Component.text("Save the new name"),
                150,
                DialogAction.customClick(RENAME_SAVE_KEY, null)
        );

        ActionButton cancel = ActionButton.create(
                Component.text("Cancel"),
                Component.text("Cancel renaming"),
                150,
                DialogAction.customClick(RENAME_CANCEL_KEY, null)
        );

        DialogBase base = DialogBase.builder(Component.text("Rename Home"))
                .body(List.of(
                        DialogBody.plainMessage(Component.text("Enter a new name for " + home.name))
                ))
                .inputs(List.of(input))
                .build();

        Dialog dialog = Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(
                        List.of(save),
                        cancel,
                        1
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * Trims and validates the submitted text and rejects a name held by a different home. It then
     * re-keys the home, saves, points pending at the new name and reopens the home dialog.
     */
    private void renameHome(Player player, Home home, String newName) {
        if (newName == null) {
            player.sendMessage("§cPlease enter a name.");
            return;
        }

        newName = newName.trim();

        if (!isValidName(player, newName)) {
            return;
        }

        Map<String, Home> playerHomes = homes.get(player.getUniqueId());

        if (playerHomes == null) {
            return;
        }

        Home duplicate = playerHomes.get(normalize(newName));

        // The identity check allows a change of case only: renaming "base" to "Base" finds the
        // same Home and goes ahead.
        if (duplicate != null && duplicate != home) {
            player.sendMessage("§cYou already have a home named " + newName + ".");
            return;
        }

        // The old key must be removed while home.name still holds the old value, since the key is
        // derived from the name.
        playerHomes.remove(normalize(home.name));

        home.name = newName;
        // A renamed home always becomes custom; other auto-named homes keep their numbers until an
        // auto-named home is deleted.
        home.autoNamed = false;

        playerHomes.put(normalize(home.name), home);
        saveHomes();

        pendingDialogHome.put(player.getUniqueId(), home.name);

        player.sendMessage("§aHome renamed to " + newName + "!");
        openHomeDialog(player, home);
    }

    private void openDeleteConfirmation(Player player, Home home) {
        ActionButton confirm = ActionButton.create(
                Component.text("Delete"),
                Component.text("Permanently delete this home"),
                150,
                DialogAction.customClick(DELETE_CONFIRM_KEY, null)
        );

        ActionButton cancel = ActionButton.create(
                Component.text("Cancel"),
                Component.text("Keep this home"),
                150,
                DialogAction.customClick(DELETE_CANCEL_KEY, null)
        );

        DialogBase base = DialogBase.builder(Component.text("Delete Home"))
                .body(List.of(
                        DialogBody.plainMessage(Component.text("Are you sure you want to delete " + home.name + "?"))
                ))
                .build();

        Dialog dialog = Dialog.create(b -> b.empty()
                .base(base)
                .type(DialogType.multiAction(
                        List.of(confirm),
                        cancel,
                        1
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * Renumbering runs only when the deleted home was auto-named. The deleted Home is no longer in
     * the map, so it keeps its name for the message below.
     */
    private void deleteHome(Player player, Home home) {
        Map<String, Home> playerHomes = homes.get(player.getUniqueId());

        if (playerHomes == null) {
            return;
        }

        playerHomes.remove(normalize(home.name));

        if (home.autoNamed) {
            compactAutoHomes(playerHomes);
        }

        if (playerHomes.isEmpty()) {
            homes.remove(player.getUniqueId());
        }

        saveHomes();

        player.sendMessage(messages.format(
                "messages.home.deleted",
                "&aHome '{name}' has been deleted!",
                "{name}",
                home.name
        ));
    }

    /**
     * Completes only the first argument using a case-insensitive prefix match, and returns display
     * names in natural String order. Senders that are not players get nothing.
     */
    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args
    ) {
        if (!(sender instanceof Player player)) {
            return Collections.emptyList();
        }

        if (args.length != 1) {
            return Collections.emptyList();
        }

        Map<String, Home> playerHomes = homes.getOrDefault(
                player.getUniqueId(),
                Collections.emptyMap()
        );

        String partial = args[0].toLowerCase();

        return playerHomes.values()
                .stream()
                .map(h -> h.name)
                .filter(n -> n.toLowerCase().startsWith(partial))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * True only for keys in the voidcraft namespace whose value starts with "settings/".
     */
    private boolean isSettingsKey(Key key) {
        String ns = key.namespace();
        String val = key.value();
        return ns.equals("voidcraft") && val.startsWith("settings/");
    }

    // Renumbers the auto-named homes as Home1, Home2, ... in their current order
    private void compactAutoHomes(Map<String, Home> playerHomes) {
        // The homes are ordered by their old numbers, so Home1, Home3 and Home4 left after
        // deleting Home2 become Home1, Home2 and Home3. Names with no number sort last.
        List<Home> autoHomes = playerHomes.values()
                .stream()
                .filter(h -> h.autoNamed)
                .sorted(Comparator.comparingInt(h -> getAutoNumber(h.name)))
                .toList();

        // All old keys are removed before any new ones are added, so a newly assigned name cannot
        // be overwritten by an old entry that has not been renamed yet.
        for (Home home : autoHomes) {
            playerHomes.remove(normalize(home.name));
        }

        int n = 1;

        for (Home home : autoHomes) {
            // A custom home named "home2" also occupies Home2, so that number is skipped.
            while (playerHomes.containsKey(normalize("Home" + n))) n++;
            home.name = "Home" + n;
            home.autoNamed = true;

            playerHomes.put(normalize(home.name), home);
            n++;
        }
    }

    /**
     * Returns the lowest "HomeN" from 1 up to the limit whose lowercased key is free, or null when
     * all are taken. A custom home named "home2" also occupies Home2.
     */
    private String findFirstFreeAutoName(Map<String, Home> playerHomes) {
        int max = getMaxHomes();

        for (int i = 1; i <= max; i++) {
            String name = "Home" + i;

            if (!playerHomes.containsKey(normalize(name))) {
                return name;
            }
        }

        return null;
    }

    /**
     * Sends the first failing reason and returns false. For example, with spaces not allowed, "my
     * base" gets the spaces message and "base!" gets the invalid-characters message. The character
     * pattern also requires at least one character.
     */
    private boolean isValidName(Player player, String name) {
        int minLength = plugin.getConfig().getInt("homes.naming.min-length", 1);
        int maxLength = plugin.getConfig().getInt("homes.naming.max-length", 20);
        boolean spaces = plugin.getConfig().getBoolean("homes.naming.allow-spaces", false);

        if (name.length() < minLength) {
            player.sendMessage("§cHome name is too short.");
            return false;
        }

        if (name.length() > maxLength) {
            player.sendMessage("§cHome name is too long.");
            return false;
        }

        if (!spaces && name.contains(" ")) {
            player.sendMessage("§cSpaces are not allowed in home names.");
            return false;
        }

        if (!name.matches(spaces ? "[A-Za-z0-9 _-]+" : "[A-Za-z0-9_-]+")) {
            player.sendMessage("§cThat home name contains invalid characters.");
            return false;
        }

        return true;
    }

    private Home getHome(Player player, String name) {
        Map<String, Home> playerHomes = homes.get(player.getUniqueId());

        if (playerHomes == null) {
            return null;
        }

        return playerHomes.get(normalize(name));
    }

    // Auto-named homes first by number, then custom names alphabetically
    private List<Home> getSortedHomes(Map<String, Home> playerHomes) {
        // Custom homes get Integer.MAX_VALUE, which puts them after auto-named homes, and the
        // tie-break sorts them by name ignoring case. Numbers compare as integers, so Home2,
        // Home10, "attic", "Base" come out in that order.
        return playerHomes.values()
                .stream()
                .sorted(Comparator
                        .comparingInt((Home h) -> h.autoNamed ? getAutoNumber(h.name) : Integer.MAX_VALUE)
                        .thenComparing(h -> h.name.toLowerCase()))
                .toList();
    }

    /**
     * Never less than 1, even if max-homes is set to 0 or a negative number.
     */
    private int getMaxHomes() {
        return Math.max(1, plugin.getConfig().getInt("homes.max-homes", 5));
    }

    /**
     * Examples: "Home12" gives 12; "homestead" fails to parse "stead" and "Home" fails on an empty
     * string, and both give Integer.MAX_VALUE.
     */
    private int getAutoNumber(String name) {
        if (!name.toLowerCase().startsWith("home")) {
            return Integer.MAX_VALUE;
        }

        try {
            return Integer.parseInt(name.substring(4));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * This is the single key rule shared by loading, lookups, duplicate checks and the auto-name
     * scan.
     */
    private String normalize(String name) {
        return name.toLowerCase();
    }

    /**
     * Dots would split a YAML configuration path into nested sections, so dots become
     * underscores; spaces stay, so "my base" and "my_base" keep keys of their own. This affects
     * only the key, since the name is stored separately.
     */
    private String safeKey(String name) {
        return name.replace(".", "_");
    }

    /**
     * The configured value is uppercased first, so "red_bed" resolves to RED_BED.
     */
    private Material getMaterial(String path, Material fallback) {
        String value = plugin.getConfig().getString(path);

        if (value == null) {
            return fallback;
        }

        try {
            return Material.valueOf(value.toUpperCase());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Dropping the pending entry means a returning player's clicks are ignored until a new dialog
     * is opened.
     */
    public void handleQuit(Player player) {
        pendingDialogHome.remove(player.getUniqueId());
    }

    /**
     * A mutable holder that setHome, renameHome and compactAutoHomes change in place. Whenever
     * name changes, the home's key in the player's map must be updated with it.
     */
    private static class Home {
        private String name;
        private Location location;
        private boolean autoNamed;

        private Home(String name, Location location, boolean autoNamed) {
            this.name = name;
            this.location = location;
            this.autoNamed = autoNamed;
        }
    }
}
