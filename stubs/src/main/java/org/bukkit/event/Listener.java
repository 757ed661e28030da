// Stand-in for the Bukkit API (part of the stand-in server, written for this project): marks a class whose
// @EventHandler methods are registered.
package org.bukkit.event;

public interface Listener {
}
