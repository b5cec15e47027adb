// Stand-in for Paper's GameRules (not Paper's code): the rules the plugin sets.
package org.bukkit;

import java.util.List;

public final class GameRules {
    public static final GameRule<Integer> PLAYERS_SLEEPING_PERCENTAGE = new GameRule<>("players-sleeping-percentage", 100);

    static final List<GameRule<?>> ALL = List.of(PLAYERS_SLEEPING_PERCENTAGE);

    private GameRules() {}
}
