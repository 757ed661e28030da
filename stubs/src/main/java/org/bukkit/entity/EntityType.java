// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ARMOR_STAND, ITEM, TEXT_DISPLAY
}
