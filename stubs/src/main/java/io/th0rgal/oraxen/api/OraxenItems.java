// Stand-in for the Oraxen API (written for this project from the shop plug-in's calls): the items of the
// stand-in Oraxen plug-in (standin.CustomItemsPlugin).
package io.th0rgal.oraxen.api;

import org.bukkit.inventory.ItemStack;

import standin.CustomItemsPlugin;

public final class OraxenItems {
    private OraxenItems() { }

    public static ItemStack getItemById(String id) {
        ItemStack item = CustomItemsPlugin.items("Oraxen").get(id);
        return item == null ? null : item.clone();
    }

    public static boolean exists(String id) {
        return CustomItemsPlugin.items("Oraxen").containsKey(id);
    }

    public static String getIdByItem(ItemStack item) {
        return CustomItemsPlugin.idOf("Oraxen", item);
    }
}
