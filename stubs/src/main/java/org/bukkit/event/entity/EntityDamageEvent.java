// Stand-in for Bukkit's EntityDamageEvent (not Bukkit's code): cancelled, no damage is taken.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityDamageEvent extends Event implements Cancellable {
    /**
     * Only these eight causes exist here; Bukkit's DamageCause has many more.
     */
    public enum DamageCause {
        ENTITY_ATTACK, FIRE, FIRE_TICK, HOT_FLOOR, LAVA, BLOCK_EXPLOSION, ENTITY_EXPLOSION, FALL
    }

    private final Entity entity;
    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        this.entity = entity;
        this.cause = cause;
        this.damage = damage;
    }

    public Entity getEntity() { return entity; }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
