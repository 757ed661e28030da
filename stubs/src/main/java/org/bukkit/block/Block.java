// Stand-in for the Bukkit API (part of the stand-in server, written for this project): one block of a
// world. Chests, barrels, shulker boxes and hoppers get a container with an inventory.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private BlockState state;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.state = new BlockState(this);
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Material getType() { return type; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public BlockState getState() { return state; }

    /** Changes the type; a container's contents are lost, as when the block is replaced. */
    public void setType(Material type) {
        if (type == this.type) return;
        this.type = type;
        switch (type) {
            case CHEST, BARREL, SHULKER_BOX -> state = new Container(this, 27, "Chest");
            case HOPPER -> state = new Hopper(this);
            default -> state = new BlockState(this);
        }
    }

    @Override
    public String toString() {
        return type + " at " + world.getName() + " " + x + " " + y + " " + z;
    }
}
