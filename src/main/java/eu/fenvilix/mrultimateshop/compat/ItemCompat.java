package eu.fenvilix.mrultimateshop.compat;

import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Item name and lore shim.
 *
 * Names and lore are legacy colour strings (section-sign codes, as MrLibColors.colorize returns them)
 * and go through the String-based ItemMeta methods.
 */
public final class ItemCompat {

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private ItemCompat() {}

    /**
     * The item's display name, else its material in words: DIAMOND_SWORD gives "Diamond Sword".
     */
    public static String getName(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            return meta.getDisplayName();
        }
        StringBuilder name = new StringBuilder();
        for (String word : item.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return name.toString();
    }

    public static void setName(ItemMeta meta, String name) {
        meta.setDisplayName(name);
    }

    public static void setLore(ItemMeta meta, List<String> lore) {
        meta.setLore(lore);
    }
}
