// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a player joined
// through the console. Ops have every permission; others have what plug-ins declare as granted by default;
// the console's perm line sets one for a player, as a permissions plug-in would.
// What a player is sent is printed as "[Name] text".
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player extends Entity implements CommandSender, OfflinePlayer, InventoryHolder {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory;
    private boolean op;
    private boolean online;
    private boolean sneaking;
    private Block targetBlock;
    private InventoryView openView;
    private final Map<String, Boolean> permissions = new HashMap<>();

    public Player(Server server, String name, Location location) {
        super(EntityType.PLAYER, location, offlineUuid(name));
        this.server = server;
        this.name = name;
        this.inventory = new PlayerInventory(this);
    }

    /** The id an offline-mode server gives a name, so a player keeps it across restarts. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    @Override public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public PlayerInventory getInventory() { return inventory; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        if (set != null) return set;
        return op || server.getPluginManager().isGrantedByDefault(permission, false);
    }

    public void setPermission(String permission, boolean value) { permissions.put(permission, value); }

    public boolean performCommand(String commandLine) {
        return server.dispatchCommand(this, commandLine);
    }

    /** Set by the console's look line. */
    public void setTargetBlock(Block block) { this.targetBlock = block; }

    /** The block looked at, or null when it is air or farther away than the distance. */
    public Block getTargetBlockExact(int maxDistance) {
        if (targetBlock == null || targetBlock.getType().isAir()) return null;
        Location at = targetBlock.getLocation().add(0.5, 0.5, 0.5);
        return at.getWorld() == getWorld() && at.distance(getLocation()) <= maxDistance ? targetBlock : null;
    }

    /** The open window; when none is open, the player's own inventory view titled "Crafting". */
    public InventoryView getOpenInventory() {
        if (openView == null) openView = new InventoryView(new Inventory(this, 5, "Crafting"), this, "Crafting");
        return openView;
    }

    public boolean hasWindowOpen() {
        return openView != null && !"Crafting".equals(openView.getTitle());
    }

    /** Closes what is open first (firing its close event), as the game does. */
    public InventoryView openInventory(Inventory inventory) {
        if (hasWindowOpen()) closeInventory();
        openView = new InventoryView(inventory, this, inventory.getTitle() == null ? "Chest" : inventory.getTitle());
        return openView;
    }

    /** Fires the close event, returns the cursor stack to the inventory and shows the player's own again. */
    public void closeInventory() {
        if (!hasWindowOpen()) return;
        InventoryView view = openView;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        ItemStack cursor = view.getCursor();
        if (cursor != null) {
            view.setCursor(null);
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        }
        if (openView == view) openView = null;
    }
}
