/*
 * Checks tab completion for each plugin command, run as op Alice and as non-op Bob.
 */
package com.garberia.voidcraft;

import org.junit.jupiter.api.Test;

class TabCompleteTest extends PluginHarness {

    @Test
    void completesEachCommand() throws Exception {
        start();
        run("join Alice", "op Alice", "join Bob", "Alice /sethome base", "Alice /sethome barn", "Alice /sethome cave");
        // Completions are filtered by the typed prefix and sorted, so 'ba' gives barn, base. An
        // extra argument after /home base gives nothing, and the admin entries appear only for
        // Alice.
        shows(run("Alice tab /voidcraft ", "Alice tab /team d", "Alice tab /stats B", "Bob tab /stats ", "Alice tab /top p",
                        "Alice tab /home ba", "Alice tab /delhome c", "Alice tab /sethome ", "Alice tab /home base x",
                        "Alice tab /shops ", "Bob tab /shop ", "Alice tab /shop admin r"),
                "[Alice tab] admin\n", "[Alice tab] disband\n", "[Alice tab] Bob\n", "[Bob tab] \n", "[Alice tab] playtime\n",
                "[Alice tab] barn, base\n", "[Alice tab] cave\n", "[Alice tab] barn, base, cave\n", "[Alice tab] \n",
                "[Alice tab] create, remove, info, notifications, browse, admin\n",
                "[Bob tab] create, remove, info, notifications, browse\n", "[Alice tab] remove");
    }
}
