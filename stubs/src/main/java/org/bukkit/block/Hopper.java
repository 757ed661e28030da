// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a hopper block.
package org.bukkit.block;

public class Hopper extends Container {
    public Hopper(Block block) {
        super(block, 5, "Item Hopper");
    }
}
