// Stand-in for a Paper server (not Paper's code): loads one plugin from its plugin.yml, keeps worlds and players
// in memory, hands events to the plugin's handlers, runs its tasks on ticks and prints what players are shown.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server, PluginManager, BukkitScheduler {
    private static StandinServer current;

    private record Registration(Class<?> type, EventPriority priority, boolean ignoreCancelled, Listener listener, Method method) {}

    private static final class Task implements BukkitTask {
        final Runnable run;
        final boolean async;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable run, boolean async, long due, long period) {
            this.run = run;
            this.async = async;
            this.due = due;
            this.period = period;
        }

        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }
    }

    private final File root;
    private final Consumer<String> out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> known = new LinkedHashMap<>();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final Map<String, Command> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private long firstTickMillis;
    private JavaPlugin plugin;
    private long tick;
    private volatile boolean running = true;

    /** A server whose plugin data lives under root/plugins and whose output lines go to out. */
    public StandinServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        current = this;
        Bukkit.setServer(this);
        // The three worlds are fixed here, one per environment with the default names, whereas
        // Paper creates its worlds from the server's level settings and saved data.
        for (World.Environment env : World.Environment.values()) {
            String name = switch (env) { case NORMAL -> "world"; case NETHER -> "world_nether"; case THE_END -> "world_the_end"; };
            worlds.put(name, new World(name, env));
        }
    }

    public static StandinServer get() { return current; }

    // ── output ─────────────────────────────────────────────────

    public synchronized void print(String line) { out.accept(line); }

    /** Drops section-sign colour codes. */
    public static String strip(String text) { return text.replaceAll("§.?", ""); }

    public static String plain(Component component) {
        return component == null ? "" : strip(PlainTextComponentSerializer.plainText().serialize(component));
    }

    private void log(String message, Throwable t) {
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        print("[server SEVERE] " + message + "\n" + trace);
    }

    // ── plugin loading ─────────────────────────────────────────

    /** Reads plugin.yml through the loader, creates the main class, gives it its data folder and calls onEnable. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("no plugin.yml");
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        if (yml.get("commands") instanceof Map<?, ?> cmds) cmds.forEach((key, value) -> {
            Map<?, ?> m = value instanceof Map<?, ?> v ? v : Map.of();
            List<String> aliases = m.get("aliases") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.of();
            commands.put(String.valueOf(key).toLowerCase(), new Command(String.valueOf(key),
                    String.valueOf(m.get("usage") == null ? "/" + key : m.get("usage")), aliases));
        });
        if (yml.get("permissions") instanceof Map<?, ?> perms) perms.forEach((key, value) ->
                permissionDefaults.put(String.valueOf(key), value instanceof Map<?, ?> m ? String.valueOf(m.get("default")) : "op"));
        plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginMeta(name, String.valueOf(yml.get("version"))), new File(root, "plugins/" + name), logger(name), loader);
        print("[server] Starting plugin " + name + ", version " + yml.get("version"));
        plugin.onEnable();
        return plugin;
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String prefix = "[" + name + (r.getLevel() == Level.INFO ? "" : " " + r.getLevel()) + "] ";
                if (r.getThrown() == null) print(prefix + r.getMessage()); else log(prefix + r.getMessage(), r.getThrown());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    public boolean isRunning() { return running; }

    /** Disables the plugin, cancels its tasks and ends the server. */
    @Override
    public void shutdown() {
        if (!running) return;
        running = false;
        print("[server] Shutting down");
        try {
            if (plugin != null) plugin.onDisable();
        } catch (Throwable t) {
            log("Error disabling " + plugin.getName(), t);
        }
        handlers.clear();
        synchronized (tasks) {
            tasks.clear();
        }
        async.shutdown();
        try {
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    // ── permissions ────────────────────────────────────────────

    public boolean isOp(String name) { return ops.contains(name.toLowerCase()); }

    public void setOp(String name, boolean op) {
        if (op) ops.add(name.toLowerCase()); else ops.remove(name.toLowerCase());
    }

    /** Follows plugin.yml defaults (true, op, not op, false); an undeclared node is granted to ops only. */
    public boolean hasPermission(Player player, String node) {
        String def = permissionDefaults.getOrDefault(node, "op").toLowerCase();
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    // ── events ─────────────────────────────────────────────────

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned here, so a non-public @EventHandler method is never
        // registered; Bukkit also registers the non-public handler methods that the listener class
        // declares.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            handlers.add(new Registration(m.getParameterTypes()[0], h.priority(), h.ignoreCancelled(), listener, m));
        }
        List<Registration> sorted = new ArrayList<>(handlers);
        sorted.sort(Comparator.comparing(Registration::priority));
        handlers.clear();
        handlers.addAll(sorted);
    }

    /** Hands the event to every handler of its type or a supertype, LOWEST to MONITOR. */
    @Override
    public void callEvent(Event event) {
        for (Registration r : handlers) {
            if (!r.type().isInstance(event)) continue;
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                log(r.listener().getClass().getSimpleName() + " failed on " + event.getEventName(), e.getCause());
            } catch (IllegalAccessException e) {
                log("Could not call " + r.method(), e);
            }
        }
    }

    // ── scheduler ──────────────────────────────────────────────

    private BukkitTask schedule(Runnable run, long delay, long period, boolean isAsync) {
        synchronized (tasks) {
            Task t = new Task(run, isAsync, tick + Math.max(1, delay), period);
            tasks.add(t);
            return t;
        }
    }

    @Override public BukkitTask runTask(Plugin p, Runnable task) { return schedule(task, 1, 0, false); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable task, long delay) { return schedule(task, delay, 0, false); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable task, long delay, long period) { return schedule(task, delay, Math.max(1, period), false); }
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable task) { return schedule(task, 1, 0, true); }

    /** One server tick: runs the tasks that are due, async ones on another thread. */
    public void tick() {
        // Time advances only when tick() is called, by one tick per call; Paper's main loop ticks
        // on its own, about 20 times a second.
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            if (tick++ == 0) firstTickMillis = System.currentTimeMillis();
            for (Task t : tasks) if (!t.cancelled && t.due <= tick) due.add(t);
            tasks.removeIf(t -> t.cancelled || (t.period == 0 && t.due <= tick));
        }
        for (Task t : due) {
            if (t.cancelled || !running) continue;
            if (t.period > 0) t.due += t.period;
            if (t.async) async.execute(() -> runSafely(t.run)); else runSafely(t.run);
        }
    }

    private void runSafely(Runnable run) {
        try {
            run.run();
        } catch (Throwable t) {
            log("A task threw an exception", t);
        }
    }

    public long getCurrentTick() { return tick; }

    // ── Server ─────────────────────────────────────────────────

    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }
    @Override public Player getPlayer(UUID uuid) { return online.stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null); }
    @Override public Player getPlayerExact(String name) { return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    @Override public World getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    /**
     * These are fixed values here; a Paper server reports its configured player limit and the
     * version it is actually running.
     */
    @Override public int getMaxPlayers() { return 20; }
    @Override public String getMinecraftVersion() { return "1.21.8"; }
    @Override public String getBukkitVersion() { return "1.21.8-R0.1-SNAPSHOT (stand-in)"; }

    /** A known player by UUID, or one with no name when the UUID was never seen. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        Player p = known.get(uuid);
        if (p != null) return p;
        return new OfflinePlayer() {
            @Override public String getName() { return null; }
            @Override public UUID getUniqueId() { return uuid; }
            @Override public boolean isOnline() { return false; }
        };
    }

    /** Ticks per second since the first tick, at most 20. */
    @Override
    public double[] getTPS() {
        // All three entries are the same average, taken since the first tick; Paper reports
        // separate 1, 5 and 15 minute averages.
        double seconds = (System.currentTimeMillis() - firstTickMillis) / 1000.0;
        double tps = tick == 0 || seconds < 1 ? 20 : Math.min(20, (tick - 1) / seconds);
        return new double[]{tps, tps, tps};
    }

    @Override
    public int broadcast(Component message) {
        // Here the message is only printed as one server line and is sent to no player, though the
        // count of online players is still returned; Bukkit's broadcast sends the message to the
        // console and to each player holding the broadcast permission, and returns how many
        // received it.
        print("[server] " + plain(message));
        return online.size();
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, Component title) {
        // Only the type's default size is used here, so the result is a plain inventory; Bukkit
        // creates an inventory of the given type, such as a hopper or furnace.
        return new Inventory(owner, type.getDefaultSize(), title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Inventory(owner, size, title); }

    // ── players ────────────────────────────────────────────────

    /** A player joins: at world 0.5 64 0.5 the first time, where they left after that. */
    public Player join(String name) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Paper places a new player at the world's spawn point; here the first position is always
        // fixed.
        Player p = known.computeIfAbsent(uuid, u -> new Player(name, u, new Location(getWorld("world"), 0.5, 64, 0.5)));
        if (online.contains(p)) return p;
        online.add(p);
        print("[server] " + name + " is now online");
        callEvent(new PlayerJoinEvent(p));
        return p;
    }

    /** A player leaves: their inventory and dialog close, PlayerQuitEvent fires while they are still online. */
    public void quit(Player p) {
        if (!online.contains(p)) return;
        p.closeInventory();
        p.closeDialog();
        callEvent(new PlayerQuitEvent(p));
        online.remove(p);
        print("[server] " + p.getName() + " went offline");
    }

    public void kick(Player p, Component reason) {
        // No PlayerKickEvent fires here, so a plugin cannot cancel the kick or change its reason;
        // Paper fires that event before the player is disconnected.
        print("[" + p.getName() + " kicked] " + plain(reason));
        quit(p);
    }

    public Player getKnownPlayer(String name) {
        return known.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<BossBar> getBossBars() { return bossBars; }

    /** A PlayerMoveEvent; unless cancelled the player ends up at to. */
    public void move(Player p, Location to) {
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
        callEvent(e);
        if (e.isCancelled()) print(p.getName() + " could not move (cancelled)"); else p.teleport(to);
    }

    /** Fires the damage event; unless cancelled a player loses health (and dies at 0), a dropped item is destroyed. */
    public void damage(EntityDamageEvent event) {
        callEvent(event);
        Entity e = event.getEntity();
        String name = e instanceof Player p ? p.getName() : "item " + ((Item) e).getItemStack().getType();
        if (event.isCancelled()) {
            print(name + " takes no damage from " + event.getCause() + " (cancelled)");
        } else if (e instanceof Item item) {
            item.getWorld().getItems().remove(item);
            print(name + " was destroyed by " + event.getCause());
        } else if (e instanceof Player p) {
            p.setHealth(p.getHealth() - event.getDamage());
            print(name + " takes " + event.getDamage() + " damage from " + event.getCause() + " (health " + p.getHealth() + ")");
            Player killer = event instanceof EntityDamageByEntityEvent d && d.getDamager() instanceof Player k ? k : null;
            if (p.getHealth() <= 0) die(p, killer);
        }
    }

    /** The player dies (PlayerDeathEvent, with the killer set), then respawns at world 0.5 64 0.5 with full health. */
    public void die(Player p, Player killer) {
        // Paper leaves the player dead until they respawn and then fires PlayerRespawnEvent; here
        // no respawn event fires, no items are dropped, and health, food and position are reset at
        // once.
        p.setKiller(killer);
        callEvent(new PlayerDeathEvent(p));
        print("[server] " + p.getName() + (killer == null ? " died" : " died, killed by " + killer.getName()));
        p.setHealth(p.getMaxHealth());
        p.setFoodLevel(20);
        p.teleport(new Location(getWorld("world"), 0.5, 64, 0.5));
    }

    /** AsyncChatEvent; unless cancelled every online player gets the line from its renderer. */
    public void chat(Player p, String text) {
        // The event runs here on the caller's thread, whereas Paper fires AsyncChatEvent for
        // player chat off the main thread; the rendered line reaches the online players but is not
        // printed for the console.
        AsyncChatEvent e = new AsyncChatEvent(p, Component.text(text));
        callEvent(e);
        if (e.isCancelled()) return;
        for (Player viewer : online) viewer.sendMessage(e.renderer().render(p, Component.text(p.getName()), e.message(), viewer));
    }

    private Command findCommand(String label) {
        for (Command c : commands.values()) {
            if (c.getName().equalsIgnoreCase(label) || c.getAliases().stream().anyMatch(label::equalsIgnoreCase)) return c;
        }
        return null;
    }

    /** A typed "/name args": PlayerCommandPreprocessEvent, then the plugin's onCommand; false prints the usage. */
    public void command(Player p, String line) {
        PlayerCommandPreprocessEvent e = new PlayerCommandPreprocessEvent(p, line);
        callEvent(e);
        if (e.isCancelled()) return;
        String[] parts = e.getMessage().substring(1).split(" ");
        Command cmd = findCommand(parts[0]);
        if (cmd == null) {
            p.sendMessage("No such command: /" + parts[0]);
            return;
        }
        try {
            // Bukkit first checks the permission that plugin.yml declares for the command and then
            // calls the command's executor; here that permission is never read, and the main
            // class's onCommand always runs.
            if (!plugin.onCommand(p, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                for (String usage : cmd.getUsage().replace("<command>", parts[0]).split("\n")) p.sendMessage(usage);
            }
        } catch (Throwable t) {
            p.sendMessage("The command failed with an error; see the server log");
            log("Error running " + line, t);
        }
    }

    /** The plugin's completions for a partial "/name args" line; null from the plugin means online player names. */
    public List<String> tabComplete(Player p, String line) {
        String[] parts = line.substring(1).split(" ", -1);
        Command cmd = findCommand(parts[0]);
        if (cmd == null || parts.length < 2) return List.of();
        List<String> result = plugin.onTabComplete(p, cmd, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        if (result != null) return result;
        String last = parts[parts.length - 1].toLowerCase();
        return online.stream().map(Player::getName).filter(n -> n.toLowerCase().startsWith(last)).toList();
    }

    // ── inventories ────────────────────────────────────────────

    /** Puts the item into the player's inventory; what does not fit is dropped where they stand. */
    public static void giveOrDrop(HumanEntity p, ItemStack item) {
        p.getInventory().addItem(item).values().forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest));
    }

    /** A left click on a raw slot: InventoryClickEvent, then unless cancelled pick up, place, merge or swap. */
    public void clickSlot(Player p, int raw) {
        InventoryView view = p.getOpenInventory();
        if (view == null || raw < 0 || raw >= view.countSlots()) {
            print(p.getName() + " has no slot " + raw + " open");
            return;
        }
        Inventory inv = view.getInventory(raw);
        int slot = view.convertSlot(raw);
        ItemStack item = inv.getItem(slot), cursor = p.getItemOnCursor();
        InventoryAction action = item == null && cursor == null ? InventoryAction.NOTHING
                : cursor == null ? InventoryAction.PICKUP_ALL
                : item == null || item.isSimilar(cursor) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent e = new InventoryClickEvent(view, raw, ClickType.LEFT, action);
        callEvent(e);
        if (e.isCancelled() || p.getOpenInventory() != view) return;
        item = inv.getItem(slot);
        cursor = p.getItemOnCursor();
        if (item != null && cursor != null && item.isSimilar(cursor)) {
            int moved = Math.max(0, Math.min(cursor.getAmount(), item.getMaxStackSize() - item.getAmount()));
            item.setAmount(item.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            p.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
        } else {
            inv.setItem(slot, cursor);
            p.setItemOnCursor(item);
        }
    }

    public void printInventory(HumanEntity p, InventoryView view) {
        Inventory top = view.getTopInventory();
        StringBuilder sb = new StringBuilder("[" + p.getName() + " inventory] " + plain(view.title()) + " (" + top.getSize() + ")");
        appendSlots(sb, top);
        print(sb.toString());
    }

    /** Non-empty slots, runs of equal stacks on one line. */
    public static void appendSlots(StringBuilder sb, Inventory inv) {
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) continue;
            int end = i;
            while (end + 1 < inv.getSize() && item.isSimilar(inv.getItem(end + 1)) && inv.getItem(end + 1).getAmount() == item.getAmount()) end++;
            sb.append("\n  ").append(end == i ? "" + i : i + "-" + end).append(": ").append(describe(item));
            i = end;
        }
    }

    public static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) sb.append(" \"").append(plain(item.getItemMeta().displayName())).append('"');
        if (item.hasItemMeta() && item.getItemMeta().lore() != null && !item.getItemMeta().lore().isEmpty()) {
            sb.append(" (").append(String.join("; ", item.getItemMeta().lore().stream().map(StandinServer::plain).toList())).append(')');
        }
        return sb.toString();
    }

    // ── dialogs ────────────────────────────────────────────────

    private static List<ActionButton> buttons(Dialog d) {
        List<ActionButton> list = new ArrayList<>(d.type().actions());
        if (d.type().exitAction() != null) list.add(d.type().exitAction());
        return list;
    }

    public void printDialog(Player p, Dialog d) {
        StringBuilder sb = new StringBuilder("[" + p.getName() + " dialog] " + plain(d.base().title()));
        d.base().body().forEach(b -> sb.append("\n  ").append(plain(b.contents()).replace("\n", "\n  ")));
        for (DialogInput in : d.base().inputs()) {
            TextDialogInput t = (TextDialogInput) in;
            sb.append("\n  input ").append(t.key()).append(" (").append(plain(t.label())).append("): ").append(t.initial());
        }
        List<ActionButton> buttons = buttons(d);
        for (int i = 0; i < buttons.size(); i++) {
            sb.append("\n  ").append(i + 1).append(") ").append(plain(buttons.get(i).label()));
            if (buttons.get(i) == d.type().exitAction()) sb.append(" (exit)");
        }
        print(sb.toString());
    }

    /** Types into a text input of the open dialog, cut to its maximum length. */
    public void typeInput(Player p, String key, String text) {
        Dialog d = p.getDialog();
        TextDialogInput input = d == null ? null : d.base().inputs().stream().filter(i -> i.key().equals(key))
                .map(TextDialogInput.class::cast).findFirst().orElse(null);
        if (input == null) {
            print(p.getName() + " has no input " + key + " on screen");
            return;
        }
        p.getTypedInputs().put(key, text.length() > input.maxLength() ? text.substring(0, input.maxLength()) : text);
    }

    /** Clicks button n (1-based, the exit button last): the dialog closes and a custom-click action fires its event. */
    public void clickButton(Player p, int n) {
        Dialog d = p.getDialog();
        List<ActionButton> buttons = d == null ? List.of() : buttons(d);
        if (n < 1 || n > buttons.size()) {
            print(p.getName() + " has no button " + n + " on screen");
            return;
        }
        ActionButton button = buttons.get(n - 1);
        Map<String, String> texts = new HashMap<>();
        for (DialogInput in : d.base().inputs()) texts.put(in.key(), p.getTypedInputs().getOrDefault(in.key(), ((TextDialogInput) in).initial()));
        p.closeDialog();
        if (button.action() == null) return;
        PlayerGameConnection connection = () -> p;
        callEvent(new PlayerCustomClickEvent(button.action().id(), connection, new DialogResponseView(texts)));
    }

    public void escape(Player p) {
        Dialog d = p.getDialog();
        if (d == null) return;
        if (d.base().canCloseWithEscape()) p.closeDialog(); else print(p.getName() + " cannot close this dialog with Escape");
    }
}
