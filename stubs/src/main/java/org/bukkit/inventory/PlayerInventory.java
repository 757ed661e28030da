// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a player's 36
// storage slots (hotbar 0-8), four armour slots and the off hand; the main hand is the held hotbar slot.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public class PlayerInventory extends Inventory {
    private final int heldSlot = 0;

    public PlayerInventory(Player owner) {
        super(owner, 41, "Inventory");
    }

    @Override
    protected int storageSize() { return 36; }

    public int getHeldItemSlot() { return heldSlot; }

    /** The held stack, or an air stack when the hand is empty (never null, as in the game). */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR, 0) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }
}
