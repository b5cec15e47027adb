// Stand-in for Bukkit's SignSide (not Bukkit's code): four lines of text.
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public class SignSide {
    private final Component[] lines;

    public SignSide(Component[] lines) { this.lines = lines; }

    public void line(int index, Component line) { lines[index] = line; }
    public Component[] lines() { return lines; }
}
