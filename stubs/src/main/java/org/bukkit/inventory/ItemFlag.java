// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ENCHANTS
}
