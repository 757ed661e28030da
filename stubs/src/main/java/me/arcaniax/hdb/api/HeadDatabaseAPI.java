// Stand-in for the HeadDatabase API (written for this project from the shop plug-in's calls): the heads of
// the stand-in HeadDatabase plug-in (standin.CustomItemsPlugin).
package me.arcaniax.hdb.api;

import org.bukkit.inventory.ItemStack;

import standin.CustomItemsPlugin;

public class HeadDatabaseAPI {
    public ItemStack getItemHead(String id) {
        ItemStack item = CustomItemsPlugin.items("HeadDatabase").get(id);
        return item == null ? null : item.clone();
    }

    public String getItemID(ItemStack item) {
        return CustomItemsPlugin.idOf("HeadDatabase", item);
    }
}
