// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a chest, barrel or
// other block with an inventory.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    public Container(Block block, int size, String title) {
        super(block);
        this.inventory = new Inventory(this, size, title);
    }

    @Override
    public Inventory getInventory() { return inventory; }
}
