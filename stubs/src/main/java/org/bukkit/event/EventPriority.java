// Stand-in for the Bukkit API (part of the stand-in server, written for this project): handlers run from
// LOWEST to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
