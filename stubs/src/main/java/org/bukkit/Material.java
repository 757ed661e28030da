// Stand-in for the Bukkit API (part of the stand-in server, written for this project): the block and
// item types that the plug-in, its data files and its tests name, with stack sizes.
package org.bukkit;

import java.util.Locale;
import java.util.Set;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, GLASS, OAK_LOG, LIME_CONCRETE, RED_CONCRETE,
    YELLOW_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE,
    BLACK_STAINED_GLASS_PANE, GOLD_INGOT, DIAMOND, EMERALD, REDSTONE, ITEM_FRAME, IRON_BARS, OAK_DOOR,
    SUNFLOWER, CHEST, BARREL, HOPPER, SHULKER_BOX, END_PORTAL, APPLE, BREAD, COOKED_BEEF, STICK, PAPER,
    RED_DYE, IRON_SWORD, DIAMOND_SWORD, ARROW, PLAYER_HEAD, BARRIER;

    private static final Set<String> ONE = Set.of("IRON_SWORD", "DIAMOND_SWORD", "SHULKER_BOX");
    private static final Set<String> NOT_ITEMS = Set.of("AIR", "END_PORTAL");

    public int getMaxStackSize() {
        return ONE.contains(name()) ? 1 : 64;
    }

    public boolean isItem() {
        return !NOT_ITEMS.contains(name());
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Looks a material up by name, case-insensitive, with or without the "minecraft:" prefix; null if unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (n.startsWith("MINECRAFT:")) n = n.substring(10);
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
