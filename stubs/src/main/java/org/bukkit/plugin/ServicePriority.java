// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
