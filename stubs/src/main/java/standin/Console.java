// Stand-in for a Paper server's console (not Paper's code): `java -jar paper-standin.jar PLUGIN.jar` starts the
// server in the current folder and runs the lines typed on standard input between ticks, 20 ticks a second.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class Console {
    private static final String HELP = """
            join NAME | quit NAME | op NAME | deop NAME
            NAME /command args | NAME say TEXT | NAME tab /command args
            NAME move X Y Z [WORLD] | NAME look X Y Z | NAME gamemode MODE | NAME give MATERIAL [AMOUNT]
            NAME input ID TEXT | NAME click N | NAME esc | NAME slot N | NAME close
            NAME place X Y Z MATERIAL | NAME break X Y Z | NAME use X Y Z
            NAME hit OTHER | NAME hurt CAUSE | NAME die [KILLER]
            set WORLD X Y Z MATERIAL | spread WORLD X Y Z | drop WORLD X Y Z MATERIAL
            explode WORLD X Y Z RADIUS [tnt|creeper|block]
            wait SECONDS | show NAME | show WORLD | stop""";

    private final StandinServer server;

    public Console(StandinServer server) { this.server = server; }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar paper-standin.jar PLUGIN.jar");
            System.exit(2);
        }
        StandinServer server = new StandinServer(new File("."), System.out::println);
        server.loadPlugin(new URLClassLoader(new URL[]{new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // standard input closed
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        Console console = new Console(server);
        long holdUntil = 0, next = System.nanoTime();
        while (server.isRunning()) {
            String line;
            while (server.isRunning() && server.getCurrentTick() >= holdUntil && (line = lines.poll()) != null) {
                holdUntil = server.getCurrentTick() + console.run(line);
            }
            if (!server.isRunning()) break;
            server.tick();
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        System.exit(0);
    }

    /** Runs one console line; returns how many ticks the following lines must wait. */
    public long run(String line) {
        try {
            return execute(line.strip().isEmpty() ? "" : line.stripLeading());
        } catch (RuntimeException e) {
            server.print("? " + line + " (" + e + ")");
            return 0;
        }
    }

    private long execute(String line) {
        if (line.isEmpty() || line.startsWith("#")) return 0;
        String[] w = line.trim().split(" +");
        switch (w[0]) {
            case "help" -> server.print(HELP);
            case "stop" -> server.shutdown();
            case "wait" -> { return Math.round(Double.parseDouble(w[1]) * 20); }
            case "join" -> server.join(w[1]);
            case "quit" -> server.quit(online(w[1]));
            case "op", "deop" -> server.setOp(w[1], w[0].equals("op"));
            case "show" -> show(w[1]);
            case "set" -> block(w, 1).setType(Material.valueOf(w[5].toUpperCase()));
            case "spread" -> spread(block(w, 1));
            case "drop" -> {
                Block b = block(w, 1);
                b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0, 0.5), new ItemStack(Material.valueOf(w[5].toUpperCase())));
            }
            case "explode" -> explode(block(w, 1), Double.parseDouble(w[5]), w.length > 6 ? w[6] : "tnt");
            default -> player(online(w[0]), line.substring(w[0].length()).stripLeading(), w);
        }
        return 0;
    }

    private void player(Player p, String rest, String[] w) {
        if (rest.startsWith("/")) {
            server.command(p, rest.stripTrailing());
            return;
        }
        switch (w[1]) {
            case "say" -> server.chat(p, rest.substring(4).stripTrailing());
            case "tab" -> server.print("[" + p.getName() + " tab] " + String.join(", ", server.tabComplete(p, rest.substring(4))));
            case "move" -> {
                World world = w.length > 5 ? server.getWorld(w[5]) : p.getWorld();
                Location to = new Location(world, d(w[2]), d(w[3]), d(w[4]), p.getLocation().getYaw(), p.getLocation().getPitch());
                if (world == p.getWorld()) server.move(p, to); else p.teleport(to);
            }
            case "look" -> {
                Location eye = p.getLocation().add(0, 1.62, 0);
                double dx = d(w[2]) + 0.5 - eye.getX(), dy = d(w[3]) + 0.5 - eye.getY(), dz = d(w[4]) + 0.5 - eye.getZ();
                Location to = p.getLocation();
                to.setYaw((float) Math.toDegrees(Math.atan2(-dx, dz)));
                to.setPitch((float) Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
                server.move(p, to);
            }
            case "input" -> server.typeInput(p, w[2], rest.substring(rest.indexOf(w[2]) + w[2].length()).trim());
            case "click" -> server.clickButton(p, Integer.parseInt(w[2]));
            case "esc" -> server.escape(p);
            case "slot" -> server.clickSlot(p, Integer.parseInt(w[2]));
            case "close" -> p.closeInventory();
            case "give" -> StandinServer.giveOrDrop(p, new ItemStack(Material.valueOf(w[2].toUpperCase()), w.length > 3 ? Integer.parseInt(w[3]) : 1));
            case "gamemode" -> p.setGameMode(GameMode.valueOf(w[2].toUpperCase()));
            case "place" -> place(p, p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4])), Material.valueOf(w[5].toUpperCase()));
            case "break" -> {
                Block b = p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                BlockBreakEvent e = new BlockBreakEvent(b, p);
                server.callEvent(e);
                // Uncancelled, the block only turns to air here, with no item drops, where the
                // game drops the block's items for a survival break.
                if (e.isCancelled()) server.print(p.getName() + " could not break " + b.getType() + " (cancelled)"); else b.setType(Material.AIR);
            }
            case "use" -> {
                Block b = p.getWorld().getBlockAt(i(w[2]), i(w[3]), i(w[4]));
                PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, b);
                server.callEvent(e);
                if (e.isCancelled()) return;
                if (b.getState() instanceof InventoryHolder holder) p.openInventory(holder.getInventory());
            }
            case "hit" -> server.damage(new EntityDamageByEntityEvent(p, online(w[2]), DamageCause.ENTITY_ATTACK, 1));
            case "hurt" -> server.damage(new EntityDamageEvent(p, DamageCause.valueOf(w[2].toUpperCase()), 1));
            case "die" -> server.die(p, w.length > 2 ? online(w[2]) : null);
            default -> throw new IllegalArgumentException("unknown line; try help");
        }
    }

    /** The block is placed, then BlockPlaceEvent fires; cancelled, the old block comes back, else a chest pairs with its neighbour. */
    private void place(Player p, Block b, Material type) {
        Material old = b.getType();
        b.getWorld().setTypeUnpaired(b.getX(), b.getY(), b.getZ(), type);
        BlockPlaceEvent e = new BlockPlaceEvent(b, p);
        server.callEvent(e);
        if (!e.isCancelled()) {
            b.getWorld().pairChest(b.getX(), b.getY(), b.getZ());
            return;
        }
        b.setType(old);
        server.print(p.getName() + " could not place " + type + " (cancelled)");
    }

    /** Fire in a neighbouring block spreads into b, unless BlockSpreadEvent is cancelled. */
    private void spread(Block b) {
        Block source = Arrays.stream(BlockFace.values()).map(b::getRelative).filter(n -> n.getType() == Material.FIRE)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no fire next to that block"));
        BlockSpreadEvent e = new BlockSpreadEvent(b, source);
        server.callEvent(e);
        if (e.isCancelled()) server.print("fire spread cancelled"); else b.setType(Material.FIRE);
    }

    /** The explosion's block list goes through its event and is destroyed; then players and dropped items within the radius are damaged. */
    private void explode(Block center, double radius, String kind) {
        World world = center.getWorld();
        Location at = center.getLocation().add(0.5, 0.5, 0.5);
        List<Block> blocks = new ArrayList<>();
        for (List<Integer> pos : List.copyOf(world.getBlocks().keySet())) {
            Block b = world.getBlockAt(pos.get(0), pos.get(1), pos.get(2));
            if (b.getLocation().add(0.5, 0.5, 0.5).distance(at) <= radius) blocks.add(b);
        }
        Entity source = switch (kind) { case "creeper" -> new Creeper(at); case "block" -> null; default -> new TNTPrimed(at); };
        boolean cancelled;
        if (source == null) {
            BlockExplodeEvent e = new BlockExplodeEvent(center, blocks);
            server.callEvent(e);
            cancelled = e.isCancelled();
        } else {
            EntityExplodeEvent e = new EntityExplodeEvent(source, blocks);
            server.callEvent(e);
            cancelled = e.isCancelled();
        }
        if (cancelled) return;
        blocks.forEach(b -> b.setType(Material.AIR));
        server.print("explosion at " + at + " destroyed " + blocks.size() + " block(s)");
        List<Entity> hit = new ArrayList<>(world.getPlayers());
        hit.addAll(world.getItems());
        for (Entity target : hit) {
            double distance = target.getLocation().distance(at);
            if (distance > radius) continue;
            // Damage is 2 per block between the target and the radius edge, rounded, and at least
            // 1: radius 4 at distance 1.5 gives 5. The game's explosion damage instead scales with
            // exposure and reaches out to twice the power, so amounts differ.
            double damage = Math.max(1, Math.round(2 * (radius - distance)));
            server.damage(source == null ? new EntityDamageEvent(target, DamageCause.BLOCK_EXPLOSION, damage)
                    : new EntityDamageByEntityEvent(source, target, DamageCause.ENTITY_EXPLOSION, damage));
        }
    }

    private void show(String name) {
        World world = server.getWorld(name);
        StringBuilder sb = new StringBuilder();
        if (world != null) {
            sb.append(name).append(":");
            world.getGameRules().forEach((rule, value) -> sb.append("\n  rule ").append(rule.getName()).append(' ').append(value));
            for (Map.Entry<List<Integer>, Material> e : world.getBlocks().entrySet()) {
                List<Integer> pos = e.getKey();
                Block b = world.getBlockAt(pos.get(0), pos.get(1), pos.get(2));
                sb.append("\n  block ").append(pos.get(0)).append(' ').append(pos.get(1)).append(' ').append(pos.get(2)).append(' ').append(e.getValue());
                if (b.getState() instanceof Sign sign) {
                    sb.append(" [").append(String.join(" / ", Arrays.stream(sign.getSide(null).lines()).map(StandinServer::plain).toList())).append(']');
                }
            }
            for (Item item : world.getItems()) {
                Location l = item.getLocation();
                sb.append("\n  item ").append(StandinServer.describe(item.getItemStack())).append(" at ").append(l.getX()).append(' ').append(l.getY()).append(' ').append(l.getZ());
            }
            server.print(sb.toString());
            return;
        }
        Player p = known(name);
        Location l = p.getLocation();
        sb.append(p.getName()).append(p.isOnline() ? "" : " (offline)").append(": ").append(l.getWorld().getName()).append(' ')
                .append(l.getX()).append(' ').append(l.getY()).append(' ').append(l.getZ())
                .append(" yaw ").append(l.getYaw()).append(" pitch ").append(l.getPitch())
                .append("\n  health ").append(p.getHealth()).append('/').append(p.getMaxHealth()).append(" food ").append(p.getFoodLevel())
                .append(" saturation ").append(p.getSaturation()).append(' ').append(p.getGameMode()).append(p.isOp() ? " op" : "")
                .append("\n  inventory:");
        StandinServer.appendSlots(sb, p.getInventory());
        if (p.getItemOnCursor() != null) sb.append("\n  cursor: ").append(StandinServer.describe(p.getItemOnCursor()));
        sb.append("\n  actionbar: ").append(p.getActionBar()).append("\n  tablist: ").append(p.getTabList())
                .append("\n  list name: ").append(StandinServer.plain(p.playerListName()));
        for (BossBar bar : server.getBossBars()) {
            if (bar.getPlayers().contains(p)) sb.append("\n  bossbar: ").append(StandinServer.strip(bar.getTitle())).append(' ').append(String.format("%.2f", bar.getProgress()));
        }
        if (p.getDialog() != null) sb.append("\n  dialog: ").append(StandinServer.plain(p.getDialog().base().title()));
        if (p.getOpenInventory() != null) sb.append("\n  inventory open: ").append(StandinServer.plain(p.getOpenInventory().title()));
        server.print(sb.toString());
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return p;
    }

    private Player known(String name) {
        Player p = server.getKnownPlayer(name);
        if (p == null) throw new IllegalArgumentException(name + " is not known");
        return p;
    }

    private Block block(String[] w, int from) {
        World world = server.getWorld(w[from]);
        if (world == null) throw new IllegalArgumentException("no world " + w[from]);
        return world.getBlockAt(i(w[from + 1]), i(w[from + 2]), i(w[from + 3]));
    }

    private static double d(String s) { return Double.parseDouble(s); }
    private static int i(String s) { return Integer.parseInt(s); }
}
