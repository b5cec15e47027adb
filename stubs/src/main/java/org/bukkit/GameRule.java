// Stand-in for Bukkit's GameRule (not Bukkit's code): a named world rule with its default value.
package org.bukkit;

public final class GameRule<T> {
    private final String name;
    private final T defaultValue;

    GameRule(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String getName() { return name; }
    public T getDefaultValue() { return defaultValue; }
}
