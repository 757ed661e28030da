// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a row of slots.
// As in the game, what goes in is copied, and what getItem/getContents hand out is the stack that lies in
// the slot, so changing its amount changes the inventory.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;

public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] slots;
    private final String title;

    public Inventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size > 54 && !(this instanceof PlayerInventory)) {
            throw new IllegalArgumentException("Invalid inventory size " + size);
        }
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() { return holder; }
    public int getSize() { return slots.length; }
    /** The block's location for a container's inventory, else null. */
    public Location getLocation() { return holder instanceof BlockState state ? state.getLocation() : null; }
    public String getTitle() { return title; }

    /** The slots that addItem, firstEmpty and the storage contents use. */
    protected int storageSize() { return slots.length; }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    public ItemStack getItem(int slot) {
        if (empty(slots[slot])) slots[slot] = null;
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = empty(item) ? null : item.clone();
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) out[i] = getItem(i);
        return out;
    }

    public ItemStack[] getStorageContents() {
        ItemStack[] out = new ItemStack[storageSize()];
        for (int i = 0; i < out.length; i++) out[i] = getItem(i);
        return out;
    }

    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) throw new IllegalArgumentException("Too many items for the inventory");
        for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack add = items[n];
            if (empty(add)) continue;
            int remaining = add.getAmount();
            int max = add.getMaxStackSize();
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack here = getItem(i);
                if (here != null && here.isSimilar(add) && here.getAmount() < max) {
                    int moved = Math.min(remaining, max - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (getItem(i) == null) {
                    int moved = Math.min(remaining, max);
                    slots[i] = add.asQuantity(moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                left.put(n, add.asQuantity(remaining));
            }
        }
        return left;
    }

    /** Takes away as many similar items as asked; returns what could not be found, by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack take = items[n];
            if (empty(take)) continue;
            int remaining = take.getAmount();
            for (int i = 0; i < slots.length && remaining > 0; i++) {
                ItemStack here = getItem(i);
                if (here != null && here.isSimilar(take)) {
                    int moved = Math.min(remaining, here.getAmount());
                    here.setAmount(here.getAmount() - moved);
                    if (here.getAmount() <= 0) slots[i] = null;
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                left.put(n, take.asQuantity(remaining));
            }
        }
        return left;
    }

    /** Removes every stack equal to the given one, amount included. */
    public void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++) if (getItem(i) != null && slots[i].equals(item)) slots[i] = null;
    }
}
