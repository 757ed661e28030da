// Stand-in for the Bukkit API (part of the stand-in server, written for this project): the base of all
// events; the plug-in manager hands them to the @EventHandler methods of registered listeners.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean async) {
        this.async = async;
    }

    public String getEventName() { return getClass().getSimpleName(); }
}
