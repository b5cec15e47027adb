/*
 * Exercises /setspawn and /spawn and the protection zone around the set spawn. Breaking, placing,
 * fire spread, explosions and damage to players and dropped items are cancelled near spawn and
 * left alone farther out. The expected results bound the zone: x 31 is inside, while 33, 40, 51
 * and 60 are outside.
 */
package com.garberia.voidcraft;

import org.junit.jupiter.api.Test;

class SpawnTest extends PluginHarness {

    @Test
    void setspawnAndSpawn() throws Exception {
        // A zero delay makes /spawn teleport at once, so the position check can follow directly.
        start("teleport.delay-seconds", 0);
        // Bob is not an operator, so /setspawn is refused, and /spawn fails before any spawn
        // exists.
        shows(run("join Alice", "join Bob", "Bob /spawn", "Bob /setspawn"),
                "[Bob] The server spawn has not been set yet.", "[Bob] You don't have permission to use this command.");
        shows(run("op Alice", "Alice move 7 70 7", "Alice /setspawn", "Bob /spawn", "show Bob"),
                "[Alice] Spawn has been set!", "[Bob] Teleported to spawn!", "Bob: world 7.0 70.0 7.0");
    }

    @Test
    void protectsBlocksInsideTheRadius() throws Exception {
        // With both flags false, breaking and placing inside the zone are refused.
        start("spawn.protection.block-break", false, "spawn.protection.block-place", false);
        run("join Alice", "op Alice", "Alice /setspawn", "set world 1 63 1 stone", "set world 40 63 0 stone");
        shows(run("Alice break 1 63 1", "Alice place 2 64 2 stone"),
                "[Alice] You cannot break blocks in spawn.", "[Alice] You cannot place blocks in spawn.");
        shows(run("Alice move 40 64 1", "Alice break 40 63 0", "show world"), "block 1 63 1 STONE");
        hides(run("show world"), "block 40 63 0", "block 2 64 2");

        shows(run("set world 2 64 2 fire", "spread world 3 64 2"), "fire spread cancelled");
        hides(run("set world 50 64 2 fire", "spread world 51 64 2"), "cancelled");

        // The creeper blast at x 32 reaches both sides of the edge: stone at 31 survives and stone
        // at 33 is destroyed. The block explosion near spawn leaves 1 63 1 standing.
        run("set world 31 63 0 stone", "set world 33 63 0 stone", "explode world 32 63 0 2 creeper", "explode world 1 64 1 1 block");
        String world = run("show world");
        shows(world, "block 31 63 0 STONE", "block 1 63 1 STONE", "block 51 64 2 FIRE");
        hides(world, "block 33 63 0");
    }

    @Test
    void protectsPlayersAndDroppedItemsInsideTheRadius() throws Exception {
        start("spawn.protection.fire.player-damage", true, "spawn.protection.explosions.player-damage", true);
        run("join Alice", "op Alice", "Alice /setspawn");
        // Lava and both kinds of explosion are cancelled for Alice at spawn, but fall damage still
        // applies.
        shows(run("Alice hurt lava", "Alice hurt fall", "explode world 2 64 2 3 block", "explode world 2 64 2 3 creeper"),
                "Alice takes no damage from LAVA (cancelled)", "Alice takes 1.0 damage from FALL",
                "Alice takes no damage from BLOCK_EXPLOSION (cancelled)", "Alice takes no damage from ENTITY_EXPLOSION (cancelled)");
        shows(run("drop world 3 64 3 diamond", "drop world 60 64 0 diamond", "explode world 3 64 3 2", "explode world 60 64 0 2"),
                "item DIAMOND takes no damage from ENTITY_EXPLOSION (cancelled)", "item DIAMOND was destroyed by ENTITY_EXPLOSION");
    }

    @Test
    void mobDamageIsCancelledInsideEvenWithoutTheExplosionFlag() throws Exception {
        start();
        run("join Alice", "op Alice", "Alice /setspawn", "join Bob", "Bob move 60 64 0");
        // Creeper damage is cancelled for Alice at spawn even with default config. Bob at x 60 is
        // hit, and a block explosion at spawn still hurts Alice.
        shows(run("explode world 2 64 2 3 creeper", "explode world 60 64 1 3 creeper", "explode world 2 64 2 3 block"),
                "Alice takes no damage from ENTITY_EXPLOSION (cancelled)", "Bob takes 3.0 damage from ENTITY_EXPLOSION",
                "Alice takes 1.0 damage from BLOCK_EXPLOSION");
    }
}
