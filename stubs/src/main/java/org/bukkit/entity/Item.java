// Stand-in for the Bukkit API (part of the stand-in server, written for this project): an item lying in
// the world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack stack;

    public Item(Location location, ItemStack stack) {
        super(EntityType.ITEM, location, null);
        this.stack = stack.clone();
    }

    public ItemStack getItemStack() { return stack.clone(); }

    /** Nobody picks items up in the stand-in world. */
    public void setPickupDelay(int delay) { }

    @Override
    public String describe() {
        return super.describe() + " item=" + stack.getType() + " x" + stack.getAmount()
                + (stack.hasItemMeta() && stack.getItemMeta().hasDisplayName() ? " \"" + stack.getItemMeta().getDisplayName() + "\"" : "");
    }
}
