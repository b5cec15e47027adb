// Stand-in for Bukkit's Event (not Bukkit's code): the stand-in server hands events to handlers by their parameter type.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
