// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
