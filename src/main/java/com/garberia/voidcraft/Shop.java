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
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.DoubleChestInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

// ============================================================
// SHOP SYSTEM
//
//
// Commands:
//   /shop admin remove <x> <y> <z> [world]  — admin delete by coords, no inventory access
//
// Chest interaction:
//   Right-click chest/barrel  — open main shop GUI (anyone)
//   Left-click chest/barrel   — silently ignored
//
// Main shop GUI — dual size based on chest type:
//   Single chest: 27 slots, listings in slots 0–24, settings at slot 26
//   Double chest: 54 slots, listings in slots 0–51, settings at slot 53 (bottom-right)
//   Listing slots show the item with price + stock in the lore.
//   If stock=0, shows "Out of Stock" and clicking only shows a message.
//   Settings button only usable by the shop owner.
//
// Settings GUI: add listing, deposit, earnings, notifications, listings, delete
//
// Add Listing GUI (27 slots CHEST type):
//   Sell-item slot, payment-item slot, Continue, Cancel
//   Cancel returns items and goes back to settings.
//   After Continue: sell amount + payment amount dialog.
//   Confirm adds listing with 0 stock, right back to settings.
//
// Deposit GUI (54 slots):
//   Deposit any item type. Matching listing slots add stock.
//   Non-matching are returned on confirm or cancel.
//
// Earnings GUI (54 slots):
//   One slot per ItemStack in earnings list. Withdraw all button.
//   Max = MAX_EARNINGS_STACKS stacks = 50. When all stacks are
//   used, shop refuses new sales (the payment that fills them is
//   kept whole, even past the limit).
//
// Deletion without owner rights: /shop admin remove or the admin
//   clear button. The admin never gets access to the item storage —
//   items are simply destroyed (discarded), not given to anyone.
//
// Purchase notifications sent to owner when enabled.
//
// File: shops.yml in the plugin data folder
// ============================================================
public class Shop implements Listener {

    private final VoidCraft plugin;
    private final File shopsFile;
    private YamlConfiguration shopsConfig;

    private final Map<String, ShopData> shops = new LinkedHashMap<>();
    private final Map<String, String> locationIndex = new HashMap<>(); // locKey -> shopID
    // Shops whose world was not loaded when they were read; save keeps them in the file as they were
    private final Set<String> unloadedShopIds = new HashSet<>();

    // ── State maps ────────────────────────────────────────────
    private enum GuiType { MAIN, SETTINGS, ADD_LISTING, DEPOSIT, EARNINGS, LISTINGS_VIEW, BROWSE }

    // Set while a shop GUI opens, so that closing the one it replaces keeps the state; removed once
    // it is open, since no close fires when nothing was open.
    private final Set<UUID> transitioning = new HashSet<>();
    private final Map<UUID, GuiType> openGui = new HashMap<>();
    private final Map<UUID, List<ShopData>> browseShopList = new HashMap<>();

    // Which shopId the player currently has open (for GUI transitions)
    private final Map<UUID, String> openShop = new HashMap<>();

    // Buy confirmation state
    private final Map<UUID, Integer> pendingBuyIndex = new HashMap<>();
    private final Map<UUID, String> pendingListingShopId = new HashMap<>();
    private final Map<UUID, String> pendingBuyShopId = new HashMap<>();
    private final Map<UUID, ItemStack> addSellItem = new HashMap<>();
    private final Map<UUID, ItemStack> addPriceItem = new HashMap<>();

    // ── Dialog namespace ──────────────────────────────────────
    private static final String NS = "voidcraft:shop/";
    private static final String PATH = "shop/";

    private Key k(String p) {
        return Key.key(NS + p);
    }

    // ── GUI layout ────────────────────────────────────────────
    // Single chest (27 slots)
    private static final int[] LISTING_SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    private static final int SLOT_SETTINGS = 26;

    // Double chest (54 slots)
    private static final int[] LISTING_SLOTS_DOUBLE = buildRange(0, 51); // slots 0–51
    private static final int SLOT_SETTINGS_DOUBLE = 53;

    private static int[] buildRange(int from, int to) {
        int[] a = new int[to - from + 1];
        for (int i = 0; i < a.length; i++) a[i] = from + i;
        return a;
    }

    // Settings GUI (always 27 slots)
    private static final int SETTINGS_ADD = 1, SETTINGS_DEPOSIT = 3, SETTINGS_EARNINGS = 5;
    private static final int SETTINGS_NOTIF = 7, SETTINGS_DELETE = 22, SETTINGS_LISTINGS = 24,
            SETTINGS_BACK = 26;
    // Admin-only clear button placed in empty slot 20 (only visible to admins)
    private static final int SETTINGS_ADMIN_CLEAR = 20;

    // Add Listing GUI (27 slots, CHEST type)
    private static final int ADD_SELL_SLOT = 11, ADD_PRICE_SLOT = 15, ADD_CONTINUE = 22,
            ADD_CANCEL = 26;

    // Deposit GUI (54 slots)
    private static final int DEPOSIT_CONFIRM = 53, DEPOSIT_CANCEL = 52;

    // Earnings GUI (54 slots)
    private static final int EARNINGS_WITHDRAW = 53, EARNINGS_BACK = 52;
    private static final int MAX_EARNINGS_STACKS = 50;
    // Only this many shops are shown in the browse GUI (45 slots out of 54)
    private static final int BROWSE_MAX_SHOWN = 45;

    // ── Data classes ──────────────────────────────────────────
    public static class ShopListing {
        public ItemStack sellItem;
        public int sellAmount;
        public ItemStack priceItem;
        public int priceAmount;
        public int stock;   // units of sellItem (sellAmount each)

        public ShopListing(ItemStack sell, int sellAmt, ItemStack price, int priceAmt) {
            this.sellItem = sell;
            this.sellAmount = sellAmt;
            this.priceItem = price;
            this.priceAmount = priceAmt;
            this.stock = 0;
        }
    }

    public static class ShopData {
        public String id;          // unique ID, used as the YAML key
        public UUID owner;
        public String name;
        public Location chestLocation;  // canonical: left side of double chest
        public boolean notifications = true;
        public boolean earningsFull = false;
        public final List<ShopListing> listings = new ArrayList<>();
        public final List<ItemStack> earnings = new ArrayList<>();

        public ShopData(String id, UUID owner, String name, Location loc) {
            this.id = id;
            this.owner = owner;
            this.name = name;
            this.chestLocation = loc;
        }

        public boolean isOwner(Player p) {
            return p.getUniqueId().equals(owner);
        }
    }

    // ── Constructor ───────────────────────────────────────────
    public Shop(VoidCraft plugin) {
        this.plugin = plugin;
        this.shopsFile = new File(plugin.getDataFolder(), "shops.yml");
        this.shopsConfig = YamlConfiguration.loadConfiguration(shopsFile);
        load();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ── Persistence ───────────────────────────────────────────
    private void load() {
        shops.clear();
        locationIndex.clear();
        if (!shopsConfig.isConfigurationSection("shops")) return;
        for (String id : shopsConfig.getConfigurationSection("shops").getKeys(false)) {
            String p = "shops." + id;
            String ownerStr = shopsConfig.getString(p + ".owner");
            String name = shopsConfig.getString(p + ".name", "Shop");
            if (ownerStr == null) continue;
            UUID owner;
            try {
                owner = UUID.fromString(ownerStr);
            } catch (Exception e) {
                continue;
            }

            String worldName = shopsConfig.getString(p + ".location.world");
            if (worldName == null) continue;
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                unloadedShopIds.add(id);
                continue;
            }
            Location loc = new Location(world,
                    shopsConfig.getInt(p + ".location.x"),
                    shopsConfig.getInt(p + ".location.y"),
                    shopsConfig.getInt(p + ".location.z"));

            ShopData shop = new ShopData(id, owner, name, loc);
            shop.notifications = shopsConfig.getBoolean(p + ".notifications", true);
            shop.earningsFull = shopsConfig.getBoolean(p + ".earnings-full", false);
            if (shopsConfig.isConfigurationSection(p + ".listings")) {
                for (String li : shopsConfig.getConfigurationSection(p + ".listings").getKeys(false)) {
                    String lp = p + ".listings." + li;
                    ItemStack sell = shopsConfig.getItemStack(lp + ".sell-item");
                    int sAmt = shopsConfig.getInt(lp + ".sell-amount", 1);
                    ItemStack price = shopsConfig.getItemStack(lp + ".price-item");
                    int pAmt = shopsConfig.getInt(lp + ".price-amount", 1);
                    int stock = shopsConfig.getInt(lp + ".stock", 0);
                    if (sell == null || price == null) continue;
                    ShopListing l = new ShopListing(sell, sAmt, price, pAmt);
                    l.stock = stock;
                    shop.listings.add(l);
                }
            }
            if (shopsConfig.isList(p + ".earnings")) {
                for (Object o : shopsConfig.getList(p + ".earnings", new ArrayList<>())) {
                    if (o instanceof ItemStack is) shop.earnings.add(is);
                }
            }
            shops.put(id, shop);
            locationIndex.put(locKey(loc), id);
        }
    }

    public void save() {
        YamlConfiguration old = shopsConfig;
        shopsConfig = new YamlConfiguration();
        for (String id : unloadedShopIds) shopsConfig.set("shops." + id, old.get("shops." + id));
        for (ShopData shop : shops.values()) {
            String p = "shops." + shop.id;
            shopsConfig.set(p + ".owner", shop.owner.toString());
            shopsConfig.set(p + ".name", shop.name);
            shopsConfig.set(p + ".notifications", shop.notifications);
            shopsConfig.set(p + ".earnings-full", shop.earningsFull);
            shopsConfig.set(p + ".location.world", shop.chestLocation.getWorld().getName());
            shopsConfig.set(p + ".location.x", shop.chestLocation.getBlockX());
            shopsConfig.set(p + ".location.y", shop.chestLocation.getBlockY());
            shopsConfig.set(p + ".location.z", shop.chestLocation.getBlockZ());
            for (int i = 0; i < shop.listings.size(); i++) {
                ShopListing l = shop.listings.get(i);
                String lp = p + ".listings." + i;
                shopsConfig.set(lp + ".sell-item", l.sellItem);
                shopsConfig.set(lp + ".sell-amount", l.sellAmount);
                shopsConfig.set(lp + ".price-item", l.priceItem);
                shopsConfig.set(lp + ".price-amount", l.priceAmount);
                shopsConfig.set(lp + ".stock", l.stock);
            }
            shopsConfig.set(p + ".earnings", shop.earnings);
        }
        try {
            shopsConfig.save(shopsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save shops.yml");
        }
    }

    // ── Command: /shop ────────────────────────────────────────
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        String sub = args.length == 0 ? "create" : args[0].toLowerCase();
        switch (sub) {
            case "create" -> handleCreate(player);
            case "remove" -> handleRemove(player);
            case "info" -> handleInfo(player);
            case "notifications" -> handleToggleAllNotifications(player);
            case "browse" -> handleBrowse(player);
            case "admin" -> {
                if (!player.hasPermission("voidcraft.admin")) {
                    player.sendMessage(c("&cNo permission."));
                    return true;
                }
                if (args.length >= 5 && args[1].equalsIgnoreCase("remove")) {
                    handleAdminRemove(player, args);
                } else {
                    player.sendMessage(c("&cUsage: /shop admin remove <x> <y> <z> [world]"));
                }
            }
            default ->
                player.sendMessage(c("&cUsage: /shop [create|remove|info|notifications|browse]"));
        }
        return true;
    }

    // ── /shop create ──────────────────────────────────────────
    private void handleCreate(Player player) {
        int max = plugin.getConfig().getInt("shops.max-per-player", 3);
        long owned = shops.values().stream().filter(s -> s.owner.equals(player.getUniqueId())).count();
        if (owned >= max) {
            player.sendMessage(c("&cYou can only own " + max + " shops."));
            return;
        }

        Block target = player.getTargetBlockExact(5);
        if (target == null || !isShopContainer(target)) {
            player.sendMessage(c("&cLook at a chest or barrel to create a shop."));
            return;
        }
        if (plugin.getConfig().getBoolean("shops.require-safezone", false)) {
            Spawn s = plugin.getSpawn();
            if (s == null || !s.isInsideSpawn(target.getLocation())) {
                player.sendMessage(c("&cShops can only be placed inside the safezone."));
                return;
            }
        }
        Location canonicalLoc = canonicalChestLoc(target);
        if (locationIndex.containsKey(locKey(canonicalLoc))) {
            player.sendMessage(c("&cThere is already a shop at that chest."));
            return;
        }

        pendingCreateLoc.put(player.getUniqueId(), canonicalLoc);
        showInputDialog(player, "Create Shop", "Enter a name for your shop.",
                "shop_name", "Shop Name", "create_confirm", "Create", "create_cancel", "Cancel");
    }

    private final Map<UUID, Location> pendingCreateLoc = new HashMap<>();

    private void finishCreate(Player player, String name) {
        Location loc = pendingCreateLoc.remove(player.getUniqueId());
        if (loc == null) return;
        if (name == null || name.isBlank()) {
            player.sendMessage(c("&cName cannot be empty."));
            return;
        }
        name = name.trim();
        if (name.length() > 32) {
            player.sendMessage(c("&cName too long (max 32)."));
            return;
        }

        if (locationIndex.containsKey(locKey(loc))) {
            player.sendMessage(c("&cThere is already a shop at that chest."));
            return;
        }

        String id = UUID.randomUUID().toString().replace("-", "");
        ShopData shop = new ShopData(id, player.getUniqueId(), name, loc);
        shops.put(id, shop);
        locationIndex.put(locKey(loc), id);
        save();
        placeSign(shop);
        player.sendMessage(c("&aShop &f\"" + name + "\" &acreated! Right-click it to open it."));
    }

    // ── /shop remove ──────────────────────────────────────────
    private void handleRemove(Player player) {
        Block t = player.getTargetBlockExact(5);
        if (t == null) {
            player.sendMessage(c("&cLook at a chest or barrel."));
            return;
        }
        String id = locationIndex.get(locKey(t.getState() instanceof Chest ? canonicalChestLoc(t) : t.getLocation()));
        if (id == null) {
            player.sendMessage(c("&cNo shop there."));
            return;
        }
        ShopData shop = shops.get(id);
        if (!shop.isOwner(player)) {
            player.sendMessage(c("&cThat is not your shop."));
            return;
        }
        returnStockTo(player, shop);
        for (ItemStack is : shop.earnings) giveOrDrop(player, is);
        deleteShop(shop);
        player.sendMessage(c("&aShop removed. Stock and earnings returned."));
    }

    // ── /shop admin remove <x> <y> <z> [world] ────────────────
    // Destroys the shop entirely. All items are discarded — nothing is returned.
    private void handleAdminRemove(Player player, String[] args) {
        try {
            int x = Integer.parseInt(args[2]);
            int y = Integer.parseInt(args[3]);
            int z = Integer.parseInt(args[4]);
            String wName = args.length >= 6 ? args[5] : player.getWorld().getName();
            World w = Bukkit.getWorld(wName);
            if (w == null) {
                player.sendMessage(c("&cWorld not found."));
                return;
            }

            String id = locationIndex.get(locKey(new Location(w, x, y, z)));
            if (id == null) {
                player.sendMessage(c("&cNo shop at those coordinates."));
                return;
            }

            ShopData shop = shops.get(id);
            deleteShop(shop);
            player.sendMessage(c("&aShop &f\"" + shop.name + "\" &adeleted. All items discarded."));
        } catch (NumberFormatException e) {
            player.sendMessage(c("&cUsage: /shop admin remove <x> <y> <z> [world]"));
        }
    }

    private void handleInfo(Player player) {
        Block t = player.getTargetBlockExact(5);
        if (t == null) {
            player.sendMessage(c("&cLook at a chest or barrel."));
            return;
        }
        String id = locationIndex.get(locKey(t.getState() instanceof Chest ? canonicalChestLoc(t) : t.getLocation()));
        if (id == null) {
            player.sendMessage(c("&cNo shop there."));
            return;
        }
        ShopData shop = shops.get(id);
        player.sendMessage(c("&b&l" + shop.name + " &7— &fOwner: " + getPlayerName(shop.owner)
                + " &7— Listings: &f" + shop.listings.size()));
    }

    private void handleToggleAllNotifications(Player player) {
        boolean anyOn = shops.values().stream()
                .filter(s -> s.owner.equals(player.getUniqueId()))
                .anyMatch(s -> s.notifications);
        boolean newState = !anyOn;
        shops.values().stream()
                .filter(s -> s.owner.equals(player.getUniqueId()))
                .forEach(s -> s.notifications = newState);
        save();
        player.sendMessage(c("&aNotifications " + (newState ? "enabled" : "disabled") + " for all your shops."));
    }

    // ── /shop browse ──────────────────────────────────────────
    private void handleBrowse(Player player) {
        boolean restrict = plugin.getConfig().getBoolean("shops.restrict-remote-buy-outside-safezone", true);
        if (restrict) {
            Spawn spawnSys = plugin.getSpawn();
            boolean inSafezone = spawnSys != null && spawnSys.isInsideSpawn(player.getLocation());
            if (!inSafezone) {
                player.sendMessage(c("&cYou must be inside the safezone to browse shops remotely."));
                return;
            }
        }
        openBrowseShopsGui(player);
    }

    private void openBrowseShopsGui(Player player) {
        List<ShopData> all = new ArrayList<>(shops.values());
        Inventory inv = Bukkit.createInventory(null, 54,
                Component.text("Browse Shops (" + all.size() + ")", NamedTextColor.GOLD));
        ItemStack pane = pane(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < 54; i++) inv.setItem(i, pane.clone());

        for (int i = 0; i < all.size() && i < BROWSE_MAX_SHOWN; i++) {
            ShopData s = all.get(i);
            ItemStack icon = makeItem(Material.CHEST,
                    "&b⚔ " + s.name,
                    "&7Owner: &f" + getPlayerName(s.owner),
                    "&7Listings: &f" + s.listings.size(),
                    isBarrel(s) ? "&7Type: &fBarrel" : (isDoubleChest(s) ? "&7Type: &fDouble Chest" : "&7Type: &fSingle Chest"),
                    "",
                    "&eClick to open this shop");
            inv.setItem(i, icon);
        }
        if (all.size() > BROWSE_MAX_SHOWN)
            player.sendMessage(c("&eOnly the first " + BROWSE_MAX_SHOWN + " shops are shown ("
                    + all.size() + " total exist)."));

        browseShopList.put(player.getUniqueId(), all);
        showGui(player, inv, GuiType.BROWSE);
    }

    // Opens a shop GUI and records its type, with transitioning set for the open
    private void showGui(Player player, Inventory inv, GuiType type) {
        transitioning.add(player.getUniqueId());
        openGui.put(player.getUniqueId(), type);
        player.openInventory(inv);
        transitioning.remove(player.getUniqueId());
    }

    // ── Chest interaction ─────────────────────────────────────
    // Right-click opens the main GUI; admins who don't own the shop get the settings GUI.
    // Left-click does nothing (no block breaking intercepted here —
    // that is handled by onChestBreak below).
    @EventHandler(priority = EventPriority.HIGH)
    public void onChestInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return; // ignore left-click / break
        Block block = event.getClickedBlock();
        if (block == null || !isShopContainer(block)) return;
        String id = locationIndex.get(locKey(block.getState() instanceof Chest ? canonicalChestLoc(block) : block.getLocation()));
        if (id == null) return;

        event.setCancelled(true);
        Player player = event.getPlayer();
        ShopData shop = shops.get(id);

        if (player.hasPermission("voidcraft.admin") && !shop.isOwner(player)) {
            openSettingsGui(player, shop);
        } else {
            openMainGui(player, shop);
        }
    }

    // Block the shop container from being broken — owner must /shop remove.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChestBreak(BlockBreakEvent event) {
        Block b = event.getBlock();
        if (!isShopContainer(b)) return;
        String id = locationIndex.get(locKey(b.getState() instanceof Chest ? canonicalChestLoc(b) : b.getLocation()));
        if (id == null) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(c("&cUse /shop remove to remove your shop first."));
    }

    // ── Double chest detection on placement ──────────────────
    // When a single chest is placed adjacent to an existing shop chest, recompute
    // the shop's canonical location to the left side of the new double chest.
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChestPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        if (!(placed.getState() instanceof Chest)) return;

        // Check all four horizontal neighbors for an existing shop chest
        for (BlockFace bf : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            Block neighbor = placed.getRelative(bf);
            if (!(neighbor.getState() instanceof Chest)) continue;
            String neighborShopId = locationIndex.get(locKey(canonicalChestLoc(neighbor)));
            if (neighborShopId == null) continue;

            ShopData shop = shops.get(neighborShopId);
            Player player = event.getPlayer();
            if (!shop.isOwner(player) && !player.hasPermission("voidcraft.admin")) {
                // Adjacent chest belongs to someone else's shop — block the placement
                event.setCancelled(true);
                player.sendMessage(c("&cYou cannot attach a chest to someone else's shop."));
                return;
            }

            // Recompute the canonical left-side location after the block is actually placed
            Bukkit.getScheduler().runTask(plugin, () -> recomputeShopLocation(shop));
            player.sendMessage(c("&aYour shop is now a double chest! More listing slots are available."));
            break;
        }
    }

    // Recompute a shop's canonical location after its chest becomes/unbecomes a double chest.
    // No-op if the canonical location hasn't changed.
    private void recomputeShopLocation(ShopData shop) {
        Block b = shop.chestLocation.getBlock();
        if (!(b.getState() instanceof Chest)) return;
        Location newCanonical = canonicalChestLoc(b);
        if (locKey(newCanonical).equals(locKey(shop.chestLocation))) return;

        // Remove the sign at the old above-location before moving
        removeSign(shop);
        locationIndex.remove(locKey(shop.chestLocation));

        shop.chestLocation = newCanonical;
        locationIndex.put(locKey(newCanonical), shop.id);
        placeSign(shop); // re-place at new above-location
        save();
    }

    // ── GUI openers ───────────────────────────────────────────
    private void openMainGui(Player player, ShopData shop) {
        boolean isDouble = isDoubleChest(shop);
        int size = isDouble ? 54 : 27;
        int[] slots = isDouble ? LISTING_SLOTS_DOUBLE : LISTING_SLOTS;
        int settingsSlot = isDouble ? SLOT_SETTINGS_DOUBLE : SLOT_SETTINGS;

        Inventory inv = Bukkit.createInventory(null, size,
                Component.text(shop.name, NamedTextColor.DARK_AQUA));

        ItemStack pane = pane(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < size; i++) inv.setItem(i, pane.clone());

        for (int i = 0; i < shop.listings.size() && i < slots.length; i++) {
            ShopListing l = shop.listings.get(i);
            ItemStack display = l.sellItem.clone();
            display.setAmount(l.sellAmount);
            ItemMeta meta = display.getItemMeta();
            List<Component> lore = new ArrayList<>();
            lore.add(c("&7Price: &f" + l.priceAmount + "x " + matName(l.priceItem)));
            if (l.stock <= 0) {
                // Out of stock: no "buy" hint
                lore.add(c("&cOut of Stock"));
            } else {
                lore.add(c("&7Stock: &f" + l.stock));
                lore.add(Component.empty());
                lore.add(c("&eClick to buy"));
            }
            meta.lore(lore);
            display.setItemMeta(meta);
            inv.setItem(slots[i], display);
        }

        // Settings button is shown to everyone; only the owner can use it
        ItemStack settingsItem = makeItem(Material.EMERALD,
                "&a⚙ Shop Settings",
                "&7Only the shop owner can use this.");
        inv.setItem(settingsSlot, settingsItem);
        openShop.put(player.getUniqueId(), shop.id);
        showGui(player, inv, GuiType.MAIN);
    }

    private void openSettingsGui(Player player, ShopData shop) {
        boolean isOwner = shop.isOwner(player);
        boolean isAdmin = player.hasPermission("voidcraft.admin");
        Inventory inv = Bukkit.createInventory(null, 27,
                Component.text("⚙ " + shop.name, NamedTextColor.GREEN)
                        .append(isOwner ? Component.empty() : Component.text(" (Admin View)", NamedTextColor.GRAY)));

        ItemStack pane = pane(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < 27; i++) inv.setItem(i, pane.clone());

        inv.setItem(SETTINGS_ADD, makeItem(Material.WRITABLE_BOOK,
                "&bAdd Listing", "&7Create a new item listing for your shop."));
        inv.setItem(SETTINGS_DEPOSIT, makeItem(Material.CHEST,
                "&6Deposit Stock", "&7Add stock to your listings."));
        inv.setItem(SETTINGS_EARNINGS, makeItem(Material.GOLD_INGOT,
                "&eWithdraw Earnings (" + shop.earnings.size() + " stacks)",
                shop.earningsFull ? "&cEarnings chest FULL!" : "&7Withdraw items buyers paid you."));
        inv.setItem(SETTINGS_NOTIF, makeItem(
                shop.notifications ? Material.BELL : Material.MUSIC_DISC_STAL,
                shop.notifications ? "&aNotifications: ON" : "&cNotifications: OFF",
                "&7Toggle sale and stock notifications."));

        // Only the shop owner can delete their own shop
        if (isOwner) {
            inv.setItem(SETTINGS_DELETE, makeItem(Material.BARRIER,
                    "&cDelete Shop", "&7Returns all stock and earnings to you."));
        }

        // Admins get a destructive "clear" action that discards all items
        if (isAdmin) {
            inv.setItem(SETTINGS_ADMIN_CLEAR, makeItem(Material.TNT,
                    "&4⚠ Admin: Clear Shop",
                    "&7Deletes this shop and discards",
                    "&7ALL stock and earnings permanently.",
                    "&7Nothing is returned to anyone."));
        }

        inv.setItem(SETTINGS_LISTINGS, makeItem(Material.PAPER,
                "&7Manage Listings (" + shop.listings.size() + ")", "&7View and remove existing listings."));
        inv.setItem(SETTINGS_BACK, makeItem(Material.ARROW, "&7Back to Shop", ""));
        openShop.put(player.getUniqueId(), shop.id);
        showGui(player, inv, GuiType.SETTINGS);
    }

    private void openListingsView(Player player, ShopData shop) {
        boolean isDouble = isDoubleChest(shop);
        int size = isDouble ? 54 : 27;
        int backSlot = size - 1;
        int maxShown = size - 2; // leave last slot for Back
        Inventory inv = Bukkit.createInventory(null, size,
                Component.text("Listings — " + shop.name, NamedTextColor.YELLOW));

        ItemStack pane = pane(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < size; i++) inv.setItem(i, pane.clone());

        for (int i = 0; i < shop.listings.size() && i < maxShown; i++) {
            ShopListing l = shop.listings.get(i);
            ItemStack display = l.sellItem.clone();
            display.setAmount(l.sellAmount);
            ItemMeta meta = display.getItemMeta();
            meta.lore(List.of(
                    c("&7Price: &f" + l.priceAmount + "x " + matName(l.priceItem)),
                    c("&7Stock: &f" + l.stock),
                    Component.empty(),
                    c("&cClick to remove this listing")
            ));
            display.setItemMeta(meta);
            inv.setItem(i, display);
        }

        inv.setItem(backSlot, makeItem(Material.ARROW, "&7Back", ""));
        openShop.put(player.getUniqueId(), shop.id);
        showGui(player, inv, GuiType.LISTINGS_VIEW);
    }

    // ── Add Listing GUI (CHEST type, players can put items in) ──
    // Layout (27 slots, CHEST):
    //  Row 0 (slots 0-8):  placeholder top border
    //  ADD_SELL_SLOT=11:   where player puts item to sell
    //  ADD_PRICE_SLOT=15:  where player puts payment item
    //  Middle row: borders
    //  ADD_CONTINUE=22:    Continue button
    //  Bottom row:         borders
    //  ADD_CANCEL=26:      Cancel button — returns items, back to settings
    //
    // Cancel handling: onInventoryClose returns the two items if GUI was open.
    // onInventoryClick handles ADD_CANCEL, ADD_CONTINUE, placeholder clicks.
    // onInventoryDrag cancels drags into placeholder slots.

    private void openAddListingGui(Player player, ShopData shop) {
        Inventory inv = Bukkit.createInventory(null, 27,
                Component.text("New Listing — " + shop.name, NamedTextColor.AQUA));

        // Border panes (non-interactable — we cancel clicks to them in the click handler)
        ItemStack borderPane = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 27; i++) inv.setItem(i, borderPane.clone());

        // Interactive slots show placeholder while empty
        inv.setItem(ADD_SELL_SLOT, makeItem(Material.LIME_STAINED_GLASS_PANE,
                "&aItem to Sell", "&7Place the item you want to sell here."));
        inv.setItem(ADD_PRICE_SLOT, makeItem(Material.YELLOW_STAINED_GLASS_PANE,
                "&ePayment Item", "&7Place the item buyers pay with here."));
        inv.setItem(ADD_CONTINUE, makeItem(Material.GREEN_STAINED_GLASS_PANE,
                "&a▶ Continue", "&7Place items in the slots above, then click here."));
        inv.setItem(ADD_CANCEL, makeItem(Material.RED_STAINED_GLASS_PANE,
                "&c✗ Cancel", "&7Return to settings."));

        openShop.put(player.getUniqueId(), shop.id);
        showGui(player, inv, GuiType.ADD_LISTING);
    }

    // ── Deposit GUI (54 slots) ────────────────────────────────
    private void openDepositGui(Player player, ShopData shop) {
        Inventory inv = Bukkit.createInventory(null, 54,
                Component.text("Deposit Stock — " + shop.name, NamedTextColor.GOLD));

        ItemStack pane = pane(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 27; i < 54; i++) inv.setItem(i, pane.clone());

        inv.setItem(DEPOSIT_CONFIRM, makeItem(Material.LIME_STAINED_GLASS_PANE,
                "&a✔ Confirm Deposit",
                "&7Items matching your listings add stock.",
                "&7Non-matching items are returned to you."));
        inv.setItem(DEPOSIT_CANCEL, makeItem(Material.RED_STAINED_GLASS_PANE,
                "&c✗ Cancel", "&7Returns all items to your inventory."));
        openShop.put(player.getUniqueId(), shop.id);
        showGui(player, inv, GuiType.DEPOSIT);
    }

    // ── Earnings GUI (54 slots) ───────────────────────────────
    // Shows one slot per ItemStack in shop.earnings (slots 0–50).
    // "Withdraw All" button at slot 53, Back at slot 52.
    // When earnings chest (max 50 stacks) is full, shop.earningsFull = true and
    // new sales are blocked until owner withdraws.
    private void openEarningsGui(Player player, ShopData shop) {
        Inventory inv = Bukkit.createInventory(null, 54,
                Component.text("Earnings — " + shop.name, NamedTextColor.GOLD));

        ItemStack pane = pane(Material.GRAY_STAINED_GLASS_PANE);
        for (int i = 0; i < 54; i++) inv.setItem(i, pane.clone());

        for (int i = 0; i < shop.earnings.size() && i < 51; i++) {
            inv.setItem(i, shop.earnings.get(i).clone());
        }

        // Slot 53: Withdraw All button; slot 52: Back
        inv.setItem(EARNINGS_WITHDRAW, makeItem(Material.LIME_STAINED_GLASS_PANE,
                "&a✔ Withdraw All", "&7Move all earnings to your inventory."));
        inv.setItem(EARNINGS_BACK, makeItem(Material.ARROW, "&7Back", ""));
        openShop.put(player.getUniqueId(), shop.id);
        showGui(player, inv, GuiType.EARNINGS);
    }

    // ── Click handler ─────────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        if (!openGui.containsKey(uuid)) return;

        GuiType gui = openGui.get(uuid);
        String shopId = openShop.get(uuid);
        ShopData shop = shopId != null ? shops.get(shopId) : null;
        int slot = event.getRawSlot();

        // Block all shift-click into or out of any shop GUI
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY
                || event.getClick() == ClickType.SHIFT_LEFT
                || event.getClick() == ClickType.SHIFT_RIGHT
                || event.getClick() == ClickType.DOUBLE_CLICK
                || event.getClick() == ClickType.NUMBER_KEY
                || event.getClick() == ClickType.DROP
                || event.getClick() == ClickType.CONTROL_DROP) {
            event.setCancelled(true);
            return;
        }

        // ── Across all GUIs: block any cursor-based click into the top inventory
        // (item placement via click) except in the dedicated interactive slots.
        // This prevents players from sneaking items into random GUI slots via clicking.
        int topSize = event.getView().getTopInventory().getSize();
        boolean clickingTop = slot < topSize;
        if (clickingTop && event.getCursor() != null &&
                event.getCursor().getType() != Material.AIR) {
            // Player is holding something and clicking a slot in the top inventory
            boolean slotAllowed = false;
            if (gui == GuiType.DEPOSIT && slot < 27) {
                slotAllowed = true;
            }
            if (gui == GuiType.ADD_LISTING && (slot == ADD_SELL_SLOT || slot == ADD_PRICE_SLOT)) {
                slotAllowed = true;
            }
            if (!slotAllowed) {
                event.setCancelled(true);
                return;
            }
        }

        // Every GUI but Browse belongs to one shop; once that shop is gone, its view takes no clicks
        if (shop == null && gui != GuiType.BROWSE) {
            event.setCancelled(true);
            return;
        }

        switch (gui) {

            // ── Main shop GUI ─────────────────────────────────
            case MAIN -> {
                boolean mainIsDouble = isDoubleChest(shop);
                int mainSize = mainIsDouble ? 54 : 27;
                int mainSettingsSlot = mainIsDouble ? SLOT_SETTINGS_DOUBLE : SLOT_SETTINGS;
                int[] mainListingSlots = mainIsDouble ? LISTING_SLOTS_DOUBLE : LISTING_SLOTS;

                if (slot < 0 || slot >= mainSize) return;
                event.setCancelled(true);

                if (slot == mainSettingsSlot) {
                    // Only owner can open settings; but for display purposes non-owners see the button
                    if (!shop.isOwner(player)) {
                        player.sendMessage(c("&cOnly the shop owner can access settings."));
                        return;
                    }
                    openSettingsGui(player, shop);
                    return;
                }
                for (int i = 0; i < mainListingSlots.length && i < shop.listings.size(); i++) {
                    if (slot != mainListingSlots[i]) continue;
                    ShopListing l = shop.listings.get(i);
                    if (l.stock <= 0) {
                        player.sendMessage(c("&cThis item is out of stock."));
                        return;
                    }
                    if (shop.earningsFull) {
                        player.sendMessage(c("&cThis shop can't accept payment right now."));
                        return;
                    }
                    // Track which shop this buy is for (for cross-shop browse buys)
                    pendingBuyShopId.put(uuid, shop.id);
                    pendingBuyIndex.put(uuid, i);
                    player.closeInventory();
                    openBuyDialog(player, shop, i);
                    return;
                }
            }

            // ── Settings GUI ──────────────────────────────────
            case SETTINGS -> {
                if (slot < 0 || slot >= 27) return; // never allow clicking into player inventory
                event.setCancelled(true);
                switch (slot) {
                    case SETTINGS_ADD -> {
                        if (!shop.isOwner(player)) return; // block if not owner
                        openAddListingGui(player, shop);
                    }
                    case SETTINGS_DEPOSIT -> {
                        if (!shop.isOwner(player)) return; // block if not owner
                        openDepositGui(player, shop);
                    }
                    case SETTINGS_EARNINGS -> {
                        if (!shop.isOwner(player)) return; // block if not owner
                        openEarningsGui(player, shop);
                    }
                    case SETTINGS_NOTIF -> {
                        shop.notifications = !shop.notifications;
                        save();
                        openSettingsGui(player, shop);
                    }
                    case SETTINGS_DELETE -> {
                        if (!shop.isOwner(player)) return; // block if not owner
                        player.closeInventory();
                        returnStockTo(player, shop);
                        for (ItemStack is : shop.earnings) giveOrDrop(player, is);
                        deleteShop(shop);
                        player.sendMessage(c("&aShop deleted. Stock and earnings returned."));
                    }
                    case SETTINGS_ADMIN_CLEAR -> {
                        // Destructive admin action — discards all items, no returns
                        if (!player.hasPermission("voidcraft.admin")) return;
                        player.closeInventory();
                        String deletedName = shop.name;
                        deleteShop(shop);
                        player.sendMessage(c("&aShop \"" + deletedName + "\" cleared. All items discarded."));
                    }
                    case SETTINGS_LISTINGS -> openListingsView(player, shop);
                    case SETTINGS_BACK -> openMainGui(player, shop);
                }
            }

            // ── Add Listing GUI ───────────────────────────────
            // This GUI is CHEST type so players can freely place items into
            // SELL_SLOT and PRICE_SLOT. We block all other slots.
            // Cancel returns items and goes back to settings.
            // Continue sets up the amounts dialog then returns to settings.
            case ADD_LISTING -> {
                if (slot >= 27) return; // let the click through for player inv management

                if (slot == ADD_SELL_SLOT || slot == ADD_PRICE_SLOT) {
                    // Allow placing/removing items; but check if it's still a placeholder.
                    // Placeholders look like stained glass panes — if that's what's in the
                    // slot when the player clicks, treat it as empty and allow placement.
                    ItemStack current = event.getInventory().getItem(slot);
                    if (current != null && isPlaceholder(current)) {
                        // Don't cancel — let the player place their item over the placeholder
                        // But we'll reject the placeholder on Continue
                        event.getInventory().setItem(slot, null); // clear the placeholder
                        return;
                    }
                    // Allow normal item pickup/placement
                    return;
                }

                if (slot == ADD_CONTINUE) {
                    event.setCancelled(true);
                    ItemStack sellItem = event.getInventory().getItem(ADD_SELL_SLOT);
                    ItemStack priceItem = event.getInventory().getItem(ADD_PRICE_SLOT);
                    if (sellItem == null || sellItem.getType() == Material.AIR || isPlaceholder(sellItem)) {
                        player.sendMessage(c("&cPlace the item you want to sell in the &agreen slot&c."));
                        return;
                    }
                    if (priceItem == null || priceItem.getType() == Material.AIR || isPlaceholder(priceItem)) {
                        player.sendMessage(c("&cPlace the payment item in the &eyellow slot&c."));
                        return;
                    }
                    // Store items in state, return them to player, then open dialog.
                    // We return them so they can move things around freely; dialog only holds amounts.
                    addSellItem.put(uuid, sellItem.clone());
                    addPriceItem.put(uuid, priceItem.clone());
                    pendingListingShopId.put(uuid, shopId);

                    // Return items to player inventory so they can still access them
                    event.getInventory().setItem(ADD_SELL_SLOT, makeItem(Material.LIME_STAINED_GLASS_PANE,
                            "&aItem to Sell", "&7Place the item you want to sell here."));
                    event.getInventory().setItem(ADD_PRICE_SLOT, makeItem(Material.YELLOW_STAINED_GLASS_PANE,
                            "&ePayment Item", "&7Place the item buyers pay with here."));
                    giveOrDrop(player, sellItem.clone());
                    giveOrDrop(player, priceItem.clone());

                    transitioning.add(uuid);
                    player.closeInventory();
                    // The dialog keeps the shop and items but no GUI is open, so an escaped dialog
                    // leaves no plain chest acting as this one.
                    openGui.remove(uuid);
                    openAmountsDialog(player, shop, sellItem, priceItem);
                    return;
                }

                if (slot == ADD_CANCEL) {
                    event.setCancelled(true);
                    // Return any items currently in the slots
                    ItemStack s = event.getInventory().getItem(ADD_SELL_SLOT);
                    ItemStack p = event.getInventory().getItem(ADD_PRICE_SLOT);
                    if (s != null && !isPlaceholder(s)) giveOrDrop(player, s);
                    if (p != null && !isPlaceholder(p)) giveOrDrop(player, p);
                    event.getInventory().setItem(ADD_SELL_SLOT, null);
                    event.getInventory().setItem(ADD_PRICE_SLOT, null);
                    player.closeInventory();
                    openSettingsGui(player, shop);
                    return;
                }

                // All other slots: block
                event.setCancelled(true);
            }

            // ── Deposit GUI ───────────────────────────────────
            // Top slots 0–26 allow item placement. Slots 27–53 blocked.
            // Drags into other top slots blocked in onInventoryDrag. Shift-clicks
            // from player inv into deposit slots blocked above.
            case DEPOSIT -> {
                if (slot >= 54) return; // player inv — allow
                if (slot < 27) return; // deposit zone — allow (pickup and place)

                // Slot 27+ in the GUI
                if (slot < 52) {
                    event.setCancelled(true);
                    return;
                } // filler
                event.setCancelled(true);
                if (slot == DEPOSIT_CONFIRM) {
                    confirmDeposit(player, shop, event.getInventory());
                } else if (slot == DEPOSIT_CANCEL) {
                    // Return all items from deposit slots to player
                    for (int i = 0; i < 27; i++) {
                        ItemStack item = event.getInventory().getItem(i);
                        if (item != null && item.getType() != Material.AIR) {
                            giveOrDrop(player, item.clone());
                            event.getInventory().setItem(i, null);
                        }
                    }
                    player.closeInventory();
                    openSettingsGui(player, shop);
                }
            }

            // ── Listings view ─────────────────────────────────
            case LISTINGS_VIEW -> {
                int viewSize = isDoubleChest(shop) ? 54 : 27;
                if (slot < 0 || slot >= viewSize) return; // block player inv clicks
                event.setCancelled(true);
                if (slot == viewSize - 1) {
                    openSettingsGui(player, shop);
                } else if (slot < shop.listings.size() && shop.isOwner(player)) {
                    ShopListing removed = shop.listings.remove(slot);
                    if (removed.stock > 0) {
                        returnAllStock(player, removed.sellItem, removed.sellAmount * removed.stock);
                        player.sendMessage(c("&aListing removed. Stock returned."));
                    } else {
                        player.sendMessage(c("&aListing removed."));
                    }
                    save();
                    openListingsView(player, shop);
                }
            }

            // ── Earnings GUI ──────────────────────────────────
            case EARNINGS -> {
                if (slot < 0 || slot >= 54) return;
                event.setCancelled(true);
                if (slot == EARNINGS_WITHDRAW && shop.isOwner(player)) {
                    for (ItemStack is : shop.earnings) giveOrDrop(player, is);
                    shop.earnings.clear();
                    shop.earningsFull = false;
                    save();
                    player.sendMessage(c("&aAll earnings withdrawn!"));
                    player.closeInventory();
                    openSettingsGui(player, shop);
                } else if (slot == EARNINGS_BACK) {
                    player.closeInventory();
                    openSettingsGui(player, shop);
                }
            }

            // ── Browse shops GUI ──────────────────────────────
            case BROWSE -> {
                if (slot < 0 || slot >= 54) return;
                event.setCancelled(true);
                List<ShopData> list = browseShopList.get(uuid);
                if (list == null || slot >= list.size() || slot >= BROWSE_MAX_SHOWN) return;
                ShopData selected = list.get(slot);
                // Guard against browsing a shop that was deleted mid-session
                if (!shops.containsKey(selected.id)) {
                    player.sendMessage(c("&cThat shop no longer exists."));
                    openBrowseShopsGui(player);
                    return;
                }
                browseShopList.remove(uuid);
                openMainGui(player, selected);
            }
        }
    }

    // ── Drag handler ──────────────────────────────────────────
    // Block drags into the top inventory except on the slots where placement is intentional.
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        if (!openGui.containsKey(uuid)) return;
        GuiType gui = openGui.get(uuid);
        int topSize = event.getView().getTopInventory().getSize();

        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot >= topSize) continue; // player inventory slots — allowed
            // Check whether this slot is one where placement is intentional
            boolean allowed = false;
            if (gui == GuiType.DEPOSIT && rawSlot < 27) allowed = true;
            if (gui == GuiType.ADD_LISTING && (rawSlot == ADD_SELL_SLOT || rawSlot == ADD_PRICE_SLOT))
                allowed = true;
            if (!allowed) {
                event.setCancelled(true);
                return;
            }
        }
    }

    // ── Cleanup ───────────────────────────────────────────────
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();

        if (transitioning.remove(uuid)) return;

        GuiType gui = openGui.remove(uuid);
        openShop.remove(uuid);
        browseShopList.remove(uuid);

        if (gui == GuiType.DEPOSIT) {
            // Return any unplaced deposit items player forgot to confirm
            for (int i = 0; i < 27; i++) {
                ItemStack item = event.getInventory().getItem(i);
                if (item != null && item.getType() != Material.AIR) giveOrDrop(player, item.clone());
            }
        }
        if (gui == GuiType.ADD_LISTING) {
            // Return items still sitting in the slots
            ItemStack s = event.getInventory().getItem(ADD_SELL_SLOT);
            ItemStack p = event.getInventory().getItem(ADD_PRICE_SLOT);
            if (s != null && !isPlaceholder(s)) giveOrDrop(player, s.clone());
            if (p != null && !isPlaceholder(p)) giveOrDrop(player, p.clone());
            addSellItem.remove(uuid);
            addPriceItem.remove(uuid);
        }
        // NOTE: We intentionally do NOT clean up pendingBuyShopId/pendingBuyIndex here.
        // Those are set before buy dialogs open and must survive the close event.
        // executeBuy and buy_cancel clear them.
    }

    // ── Dialogs ───────────────────────────────────────────────
    private void openAmountsDialog(Player player, ShopData shop, ItemStack sellItem, ItemStack priceItem) {
        String body = "Selling: &f" + matName(sellItem)
                + "\nPayment: &f" + matName(priceItem)
                + "\n\nHow many of each per transaction?";
        DialogBase base = DialogBase.builder(Component.text("Set Amounts"))
                .body(List.of(DialogBody.plainMessage(c(body))))
                .inputs(List.of(
                        DialogInput.text("sell_amount", Component.text("Amount to Sell"))
                                .labelVisible(true).initial("1").maxLength(3).build(),
                        DialogInput.text("price_amount", Component.text("Payment Amount"))
                                .labelVisible(true).initial("1").maxLength(3).build()))
                .build();
        // pendingListingShopId is already set, so the listing_confirm handler can find the shop
        player.showDialog(Dialog.create(factory -> {
            DialogRegistryEntry.Builder e = factory.empty();
            e.base(base);
            e.type(DialogType.multiAction(List.of(
                    ActionButton.create(Component.text("Add Listing"), null, 150,
                            DialogAction.customClick(k("add_listing_confirm"), null)),
                    ActionButton.create(Component.text("Cancel"), null, 150,
                            DialogAction.customClick(k("add_listing_cancel"), null))),
                    null, 2));
        }));
    }

    private void openBuyDialog(Player player, ShopData shop, int index) {
        ShopListing l = shop.listings.get(index);
        boolean canAfford = hasItems(player, l.priceItem, l.priceAmount);
        String body = "Buying: &f" + l.sellAmount + "x " + matName(l.sellItem)
                + "\nPrice:  &f" + l.priceAmount + "x " + matName(l.priceItem)
                + "\n\n" + (canAfford ? "&aYou can afford this!" : "&cYou cannot afford this.");

        List<ActionButton> buttons = new ArrayList<>();
        // Only show "Buy" if the player can actually afford it
        if (canAfford) {
            buttons.add(ActionButton.create(Component.text("Buy"), null, 150,
                    DialogAction.customClick(k("buy_confirm"), null)));
        }
        buttons.add(ActionButton.create(Component.text("Back"), null, 150,
                DialogAction.customClick(k("buy_cancel"), null)));

        DialogBase base = DialogBase.builder(Component.text("Buy Item"))
                .body(List.of(DialogBody.plainMessage(c(body))))
                .build();
        player.showDialog(Dialog.create(factory -> {
            DialogRegistryEntry.Builder e = factory.empty();
            e.base(base);
            e.type(DialogType.multiAction(buttons, null, 2));
        }));
    }

    // ── Custom click handler ──────────────────────────────────
    @EventHandler
    public void onCustomClick(PlayerCustomClickEvent event) {
        Player player = getPlayer(event);
        if (player == null) return;
        Key id = event.getIdentifier();
        String val = id.value();
        if (!val.startsWith(PATH)) return;
        UUID uuid = player.getUniqueId();

        if (id.equals(k("create_confirm"))) {
            finishCreate(player, getInput(event, "shop_name"));
            return;
        }
        if (id.equals(k("create_cancel"))) {
            pendingCreateLoc.remove(uuid);
            return;
        }

        if (id.equals(k("buy_confirm"))) {
            executeBuy(player);
            return;
        }

        if (id.equals(k("buy_cancel"))) {
            // Back returns to the shop the buy was for; the close before the dialog cleared openShop
            pendingBuyIndex.remove(uuid);

            String shopId = pendingBuyShopId.remove(uuid);
            if (shopId != null) {
                ShopData shop = shops.get(shopId);
                if (shop != null) {
                    openMainGui(player, shop);
                }
            }
            return;
        }

        if (id.equals(k("add_listing_confirm"))) {
            ItemStack sell = addSellItem.remove(uuid);
            ItemStack price = addPriceItem.remove(uuid);
            if (sell == null || price == null) return;
            int sellAmt = parseAmount(getInput(event, "sell_amount"), 1);
            int priceAmt = parseAmount(getInput(event, "price_amount"), 1);
            // Prefer pendingListingShopId set on Continue; fall back to openShop.
            String shopId = pendingListingShopId.remove(uuid);
            if (shopId == null) shopId = openShop.get(uuid);
            if (shopId == null) return;
            ShopData shop = shops.get(shopId);
            if (shop == null) return;

            if (shop.listings.size() >= maxListings(shop)) {
                player.sendMessage(c("&cMax listings reached."));
                return;
            }
            shop.listings.add(new ShopListing(sell, sellAmt, price, priceAmt));
            save();
            player.sendMessage(c("&aListing added! Deposit stock to make it available."));
            openSettingsGui(player, shop);
            return;
        }

        if (id.equals(k("add_listing_cancel"))) {
            addSellItem.remove(uuid);
            addPriceItem.remove(uuid);
            String shopId = openShop.get(uuid);
            if (shopId != null) {
                ShopData shop = shops.get(shopId);
                if (shop != null) openSettingsGui(player, shop);
            }
        }
    }

    private void executeBuy(Player player) {
        UUID uuid = player.getUniqueId();
        String shopId = pendingBuyShopId.remove(uuid);
        if (shopId == null) shopId = openShop.get(uuid);
        Integer index = pendingBuyIndex.remove(uuid);
        if (shopId == null || index == null) return;
        ShopData shop = shops.get(shopId);
        if (shop == null || index >= shop.listings.size()) return;

        ShopListing l = shop.listings.get(index);
        if (l.stock <= 0) {
            player.sendMessage(c("&cOut of stock."));
            return;
        }
        if (!hasItems(player, l.priceItem, l.priceAmount)) {
            player.sendMessage(c("&cCan't afford this."));
            return;
        }
        if (shop.earningsFull) {
            player.sendMessage(c("&cShop full, try later."));
            return;
        }

        removeItems(player, l.priceItem, l.priceAmount);
        ItemStack give = l.sellItem.clone();
        give.setAmount(l.sellAmount);
        giveOrDrop(player, give);
        l.stock--;

        // Store the payment item as a merged stack
        ItemStack earned = l.priceItem.clone();
        earned.setAmount(l.priceAmount);
        addEarning(shop, earned);

        save();
        player.sendMessage(c("&aBought &f" + l.sellAmount + "x " + matName(l.sellItem)
                + " &afor &f" + l.priceAmount + "x " + matName(l.priceItem) + "&a!"));
        notifyOwner(shop, player, l, l.stock <= 0);
        // Refresh main GUI so prices/stock/out-of-stock show immediately
        openMainGui(player, shop);
    }

    private void confirmDeposit(Player player, ShopData shop, Inventory inv) {
        int added = 0;
        List<ItemStack> unmatched = new ArrayList<>();

        // Slots 0–26 are the deposit zone
        for (int i = 0; i < 27; i++) {
            ItemStack item = inv.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;

            // Try to match to a listing
            boolean matched = false;
            for (ShopListing l : shop.listings) {
                if (!item.isSimilar(l.sellItem)) continue;
                // Count how many complete sellAmount units fit in this stack
                int units = item.getAmount() / l.sellAmount;
                int rem = item.getAmount() % l.sellAmount;
                if (units > 0) {
                    l.stock += units;
                    added += units;
                }
                // The remainder below is returned separately, so the stack counts as handled
                matched = true;
                if (rem > 0) {
                    ItemStack r = item.clone();
                    r.setAmount(rem);
                    unmatched.add(r);
                }
                break; // only match to the first matching listing
            }
            if (!matched) unmatched.add(item.clone());
            inv.setItem(i, null);
        }

        for (ItemStack u : unmatched) giveOrDrop(player, u);
        save();
        openGui.remove(player.getUniqueId());
        player.closeInventory();
        if (added > 0)
            player.sendMessage(c("&aDeposited! Added &f" + added + " &aunit(s) of stock."));
        else
            player.sendMessage(c("&eNo items matched your listings. All returned."));
        openSettingsGui(player, shop);
    }

    // ── Earnings management ───────────────────────────────────
    // shop.earnings contains one ItemStack per "earning stack".
    // We merge similar payment items up to getMaxStackSize() units.
    // When all MAX_EARNINGS_STACKS slots are occupied, the shop marks
    // earningsFull and refuses new sales.

    private void addEarning(ShopData shop, ItemStack item) {
        if (item == null || item.getAmount() <= 0) return;
        int remaining = item.getAmount();
        int maxStack = item.getMaxStackSize();

        // First try to merge into an existing similar stack
        for (ItemStack existing : shop.earnings) {
            if (remaining <= 0) break;
            if (!existing.isSimilar(item)) continue;
            int space = maxStack - existing.getAmount();
            if (space <= 0) continue;
            int add = Math.min(space, remaining);
            existing.setAmount(existing.getAmount() + add);
            remaining -= add;
        }

        // Add new stacks for the rest: the buyer has paid it all, so a payment that crosses the
        // limit is kept whole, and the check below then marks the shop full
        while (remaining > 0) {
            int amt = Math.min(maxStack, remaining);
            ItemStack newStack = item.clone();
            newStack.setAmount(amt);
            shop.earnings.add(newStack);
            remaining -= amt;
        }
        // After adding, if we've hit the max slots, mark full
        if (shop.earnings.size() >= MAX_EARNINGS_STACKS) {
            shop.earningsFull = true;
            notifyEarningsFull(shop);
        }
    }

    private void notifyOwner(ShopData shop, Player buyer, ShopListing l, boolean outOfStock) {
        if (!shop.notifications) return;
        Player owner = Bukkit.getPlayer(shop.owner);
        if (owner == null) return;
        owner.sendMessage(c("&b[Shop] &f" + buyer.getName() + " &7bought &f"
                + l.sellAmount + "x " + matName(l.sellItem) + " &7from &b" + shop.name));
        if (outOfStock)
            owner.sendMessage(c("&e[Shop] &f" + matName(l.sellItem) + " &eis now out of stock in &b" + shop.name));
    }

    private void notifyEarningsFull(ShopData shop) {
        if (!shop.notifications) return;
        Player owner = Bukkit.getPlayer(shop.owner);
        if (owner != null)
            owner.sendMessage(c("&c[Shop] &b" + shop.name + " &cearnings chest is full! Withdraw to resume sales."));
    }

    // ── Sign ──────────────────────────────────────────────────
    private void placeSign(ShopData shop) {
        if (!plugin.getConfig().getBoolean("shops.sign-above-chest", true)) return;
        Block above = shop.chestLocation.clone().add(0, 1, 0).getBlock();
        if (above.getType() != Material.AIR) return;
        above.setType(Material.OAK_WALL_SIGN);
        if (above.getState() instanceof Sign sign) {
            sign.getSide(Side.FRONT).line(0, c("&b&l" + shop.name));
            sign.getSide(Side.FRONT).line(1, c("&7" + getPlayerName(shop.owner)));
            sign.getSide(Side.FRONT).line(2, c("&7Right-click to browse"));
            sign.update();
        }
    }

    private void removeSign(ShopData shop) {
        Block above = shop.chestLocation.clone().add(0, 1, 0).getBlock();
        if (above.getState() instanceof Sign) above.setType(Material.AIR);
    }

    // ── Helpers ───────────────────────────────────────────────
    private void deleteShop(ShopData shop) {
        removeSign(shop);
        shops.remove(shop.id);
        locationIndex.remove(locKey(shop.chestLocation));
        save();
    }

    private void returnStockTo(Player player, ShopData shop) {
        for (ShopListing l : shop.listings) {
            if (l.stock <= 0) continue;
            returnAllStock(player, l.sellItem, l.sellAmount * l.stock);
        }
    }

    private void returnAllStock(Player player, ItemStack template, int totalAmount) {
        int maxStack = template.getMaxStackSize();
        int remaining = totalAmount;
        while (remaining > 0) {
            ItemStack stack = template.clone();
            stack.setAmount(Math.min(remaining, maxStack));
            // Count before handing over: adding to the inventory may change the stack's amount
            remaining -= stack.getAmount();
            giveOrDrop(player, stack);
        }
    }

    /**
     * Returns the canonical storage location for a chest block.
     * For single chests: the block itself.
     * For double chests: the left side block (leftChest location), which is
     * consistent regardless of which side was right-clicked or broken.
     */
    private Location canonicalChestLoc(Block block) {
        if (!(block.getState() instanceof Chest chestState)) return block.getLocation();
        Inventory inv = chestState.getInventory();
        if (inv instanceof DoubleChestInventory doubleInv) {
            InventoryHolder leftHolder = doubleInv.getLeftSide().getHolder();
            if (leftHolder instanceof Chest leftChest) {
                return leftChest.getLocation();
            }
        }
        return block.getLocation();
    }

    /**
     * Returns true if the block is a chest (single or double) or barrel.
     */
    private boolean isShopContainer(Block block) {
        return block.getState() instanceof Chest || block.getState() instanceof Barrel;
    }

    /**
     * Returns true if the shop's chestLocation is a barrel.
     */
    private boolean isBarrel(ShopData shop) {
        return shop.chestLocation.getBlock().getState() instanceof Barrel;
    }

    /**
     * Returns true if this shop is backed by a double chest.
     * We check whether the block at chestLocation is part of a double chest.
     */
    private boolean isDoubleChest(ShopData shop) {
        Block b = shop.chestLocation.getBlock();
        if (!(b.getBlockData() instanceof org.bukkit.block.data.type.Chest cd)) return false;
        // org.bukkit.block.data.type.Chest.getType() is LEFT/RIGHT/SINGLE — not a boolean.
        // A SINGLE chest has no partner; LEFT or RIGHT means it's part of a double chest.
        return cd.getType() != org.bukkit.block.data.type.Chest.Type.SINGLE;
    }

    /**
     * Max listings for a shop: 25 for single chest, 52 for double chest.
     */
    private int maxListings(ShopData shop) {
        return isDoubleChest(shop) ? 52 : 25;
    }

    private String locKey(Location l) {
        return l.getWorld().getName() + "," + l.getBlockX() + "," + l.getBlockY() + "," + l.getBlockZ();
    }

    private ItemStack makeItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(c(name));
        List<Component> loreList = new ArrayList<>();
        for (String l : lore) if (l != null && !l.isEmpty()) loreList.add(c(l));
        meta.lore(loreList);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack pane(Material mat) {
        return makeItem(mat, " ");
    }

    /**
     * Returns true if the given item is one of the colored placeholder panes
     * used in the Add Listing GUI. Used to distinguish a player's actual item from
     * the static placeholder in the slot; placeholders carry a name, so a plain pane is the
     * player's own.
     */
    private boolean isPlaceholder(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return switch (item.getType()) {
            case GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, YELLOW_STAINED_GLASS_PANE,
                 GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE -> true;
            default -> false;
        };
    }

    private Component c(String legacy) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(legacy);
    }

    private String matName(ItemStack item) {
        if (item == null) return "Unknown";
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName())
            return PlainTextComponentSerializer.plainText().serialize(item.getItemMeta().displayName());
        return item.getType().name().replace("_", " ").toLowerCase();
    }

    private boolean hasItems(Player player, ItemStack item, int amount) {
        int count = 0;
        for (ItemStack s : player.getInventory().getContents()) {
            if (s != null && s.isSimilar(item)) count += s.getAmount();
        }
        return count >= amount;
    }

    private void removeItems(Player player, ItemStack item, int amount) {
        int rem = amount;
        for (ItemStack s : player.getInventory().getContents()) {
            if (s == null || !s.isSimilar(item)) continue;
            if (s.getAmount() > rem) {
                s.setAmount(s.getAmount() - rem);
                return;
            }
            rem -= s.getAmount();
            s.setAmount(0);
        }
    }

    private void giveOrDrop(Player player, ItemStack item) {
        player.getInventory().addItem(item).values()
                .forEach(d -> player.getWorld().dropItemNaturally(player.getLocation(), d));
    }

    private int parseAmount(String s, int fallback) {
        try {
            return Math.max(1, Integer.parseInt(s == null ? "" : s.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String getPlayerName(UUID uuid) {
        Player p = Bukkit.getPlayer(uuid);
        if (p != null) return p.getName();
        OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
        return op.getName() != null ? op.getName() : uuid.toString().substring(0, 8);
    }

    private Player getPlayer(PlayerCustomClickEvent event) {
        if (event.getCommonConnection() instanceof PlayerGameConnection c) return c.getPlayer();
        return null;
    }

    private String getInput(PlayerCustomClickEvent event, String key) {
        DialogResponseView r = event.getDialogResponseView();
        return r == null ? null : r.getText(key);
    }

    private void showInputDialog(Player player, String title, String body,
                                  String inputKey, String inputLabel,
                                  String confirmAction, String confirmLabel,
                                  String cancelAction, String cancelLabel) {
        DialogBase base = DialogBase.builder(Component.text(title))
                .body(List.of(DialogBody.plainMessage(c(body))))
                .inputs(List.of(
                        DialogInput.text(inputKey, Component.text(inputLabel))
                                .labelVisible(true).maxLength(32).build()))
                .build();
        player.showDialog(Dialog.create(factory -> {
            DialogRegistryEntry.Builder e = factory.empty();
            e.base(base);
            e.type(DialogType.multiAction(List.of(
                    ActionButton.create(Component.text(confirmLabel), null, 150,
                            DialogAction.customClick(k(confirmAction), null)),
                    ActionButton.create(Component.text(cancelLabel), null, 150,
                            DialogAction.customClick(k(cancelAction), null))),
                    null, 2));
        }));
    }

}
