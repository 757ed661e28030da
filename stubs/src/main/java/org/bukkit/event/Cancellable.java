// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
