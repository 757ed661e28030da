// Stand-in for the ItemsAdder API (written for this project from the shop plug-in's calls): the custom
// items of the stand-in ItemsAdder plug-in (standin.CustomItemsPlugin).
package dev.lone.itemsadder.api;

import org.bukkit.inventory.ItemStack;

import standin.CustomItemsPlugin;

public class CustomStack {
    private final ItemStack item;

    private CustomStack(ItemStack item) {
        this.item = item;
    }

    public static CustomStack getInstance(String id) {
        ItemStack item = CustomItemsPlugin.items("ItemsAdder").get(id);
        return item == null ? null : new CustomStack(item);
    }

    public static boolean isInRegistry(String id) {
        return CustomItemsPlugin.items("ItemsAdder").containsKey(id);
    }

    public ItemStack getItemStack() { return item.clone(); }
}
