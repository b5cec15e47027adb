// Stand-in for Bukkit's BossBar (not Bukkit's code): a title and progress shown to its players; each change is printed.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import standin.StandinServer;

public class BossBar {
    private String title;
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();

    /** Colour and style only change how a client draws the bar. */
    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
    }

    public String getTitle() { return title; }
    public double getProgress() { return progress; }
    public List<Player> getPlayers() { return new ArrayList<>(players); }

    public void setTitle(String title) {
        boolean changed = !title.equals(this.title);
        this.title = title;
        if (changed) players.forEach(this::print);
    }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("progress " + progress + " is outside 0 to 1");
        boolean changed = progress != this.progress;
        this.progress = progress;
        if (changed) players.forEach(this::print);
    }

    public void addPlayer(Player player) {
        if (players.contains(player)) return;
        players.add(player);
        print(player);
    }

    public void removeAll() {
        for (Player p : players) StandinServer.get().print("[" + p.getName() + " bossbar] removed");
        players.clear();
    }

    /**
     * Where Bukkit sends bar updates to the client, this stub prints one line per viewer, with the
     * title stripped and progress to two decimals, such as 0.50.
     */
    private void print(Player p) {
        StandinServer.get().print("[" + p.getName() + " bossbar] " + StandinServer.strip(title) + " " + String.format("%.2f", progress));
    }
}
