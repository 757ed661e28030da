/*
 * Connects chest shops to world events and to player chat input, with every lookup, save and piece
 * of pending state kept in ChestShopManager. Block breaks, right-clicks, placements and hopper
 * transfers each return early while the manager reports the feature disabled, and each finds its
 * shop by block location through getShopAt. processChatInput is a public entry point for chat text
 * rather than an event handler. It finishes a pending price edit or drives the two-step team
 * invite (name, then role) and the team removal flow. The shop changes themselves run later on the
 * server thread.
 */
package eu.fenvilix.mrultimateshop.chestshop;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Listener whose handlers cancel vanilla behaviour at shop blocks and replace it with menus,
 * storage access or manual item transfers.
 */
public class ChestShopListener implements Listener {

    /**
     * Shared source of shops, pending chat inputs, menus, persistence and the log manager.
     */
    private final ChestShopManager manager;
    /**
     * Taken from the plugin singleton in the constructor, so the plugin instance must exist before
     * this listener is built.
     */
    private final MrUltimateShop plugin;

    public ChestShopListener(ChestShopManager manager) {
        this.manager = manager;
        this.plugin = MrUltimateShop.getInstance();
    }

    @EventHandler
    public void onBreak(BlockBreakEvent e) {
        if (!manager.isEnabled()) return;
        ChestShop shop = manager.getShopAt(e.getBlock().getLocation());
        if (shop == null) return;
        Player p = e.getPlayer();
        if (!shop.isOwner(p.getUniqueId())) {
            // Cancelling keeps the block in the world, so the shop record and the block stay in
            // step.
            e.setCancelled(true);
            plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-break-not-owner", "{Prefix}&cOnly the owner can break this shop!"));
            return;
        }
        
        // Check if storage inventory is completely empty
        if (shop.getStorageInventory() != null) {
            // A single non-null slot is enough to cancel the break, and no message explains why. A
            // shop whose storage inventory is null skips this check entirely.
            for (ItemStack is : shop.getStorageInventory().getContents()) {
                if (is != null) {
                    e.setCancelled(true);
                    return;
                }
            }
        }
        
        // The deletion uses the same block location as the lookup on entry, so the shop found
        // there is the one removed.
        manager.deleteShopAt(e.getBlock().getLocation());
        // Log shop destruction
        manager.getLogManager().logShopDestroyed(p, e.getBlock().getLocation());
        
        // Shops made from a shop item get a freshly built shop item back. Because of the else-if,
        // the trade item is dropped only for shops that were not created that way.
        if (shop.isCreatedWithShopItem()) {
            ItemStack shopItem = manager.buildShopItem();
            // firstEmpty() returns -1 when no slot is free, so the item is dropped at the block
            // instead. Both branches send the same message key.
            if (p.getInventory().firstEmpty() == -1) {
                e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), shopItem);
                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-break-shop-item-returned", "{Prefix}&aShop destroyed! Shop item returned to your inventory."));
            } else {
                p.getInventory().addItem(shopItem);
                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-break-shop-item-returned", "{Prefix}&aShop destroyed! Shop item returned to your inventory."));
            }
        } else if (shop.getItemForTrade() != null) {
            // The clone means the dropped item entity does not share the ItemStack object still
            // held by the shop.
            e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), shop.getItemForTrade().clone());
            plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-break-trade-item-dropped", "{Prefix}&aShop destroyed! Trade item dropped."));
        }
    }

    /**
     * A pending price is handled before a pending team input, so if both exist only the price is
     * processed. cancelFn runs only when one of them exists, so ordinary chat goes through
     * untouched.
     */
    public void processChatInput(Player player, String message, Runnable cancelFn) {
        if (!manager.isEnabled()) return;
        UUID id = player.getUniqueId();
        
        // Check for pending price
        ChestShopManager.PendingPrice pending = manager.getPendingPrice(id);
        if (pending != null) {
            cancelFn.run();
            double val;
            try {
                // The comma is swapped for a dot so that "2,5" parses as 2.5. On a parse failure
                // the method returns before clearing the pending price, so the player's next chat
                // line is read as a price again.
                val = Double.parseDouble(message.replace(",", "."));
            } catch (Exception ex) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-invalid-price", "{Prefix}&cInvalid price!"));
                return;
            }
            
            // Parsing happens on the calling thread, but the price change, save, hologram refresh
            // and clearing of the pending entry are scheduled with runTask onto the main server
            // thread. The pending price stays set until that task runs.
            Bukkit.getScheduler().runTask(MrUltimateShop.getInstance(), () -> {
                // BUY sets the buy price. Any other PriceType value sets the sell price.
                if (pending.type == ChestShopManager.PriceType.BUY) pending.shop.setBuyPricePerItem(val); else pending.shop.setSellPricePerItem(val);
                manager.saveShops();
                manager.refreshHologram(pending.shop);
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-price-updated", "{Prefix}&aPrice updated."));
                manager.clearPendingPrice(id);
            });
            return;
        }
        
        // Check for pending team input
        ChestShopManager.PendingTeamInput teamInput = manager.getPendingTeamInput(id);
        if (teamInput != null) {
            cancelFn.run();
            // Trimming lets " Steve " resolve to the online player named Steve.
            String trimmed = message.trim();
            
            // The lambda captures the pending entry fetched above. Which step the handler runs is
            // decided by that entry's type, not by state read later.
            Bukkit.getScheduler().runTask(MrUltimateShop.getInstance(), () -> {
                handleTeamChatInput(player, teamInput, trimmed);
            });
            return;
        }
    }
    
    /**
     * Runs on the server thread as one step of a chat-driven state machine. Every rejection clears
     * the pending input and reopens the owner menu, so the player has to start the flow again.
     */
    private void handleTeamChatInput(Player player, ChestShopManager.PendingTeamInput teamInput, String message) {
        
        switch (teamInput.type) {
            case TEAM_ADD_NAME:
                // getPlayerExact only finds online players, so an offline name is treated as not
                // found.
                Player target = Bukkit.getPlayerExact(message);
                if (target == null) {
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("player-not-found", "{Prefix}&cPlayer not found!"));
                    manager.clearPendingTeamInput(player.getUniqueId());
                    manager.openOwnerMenu(player, teamInput.shop);
                    return;
                }
                
                // Inviting yourself is rejected before the role is asked for.
                if (target.equals(player)) {
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-cannot-invite-self", "{Prefix}&cYou cannot invite yourself!"));
                    manager.clearPendingTeamInput(player.getUniqueId());
                    manager.openOwnerMenu(player, teamInput.shop);
                    return;
                }
                
                // Store player name and ask for role
                teamInput.playerName = target.getName();
                // The role step reads the entry returned by getPendingTeamInput. For that reason
                // the name is also set on the entry fetched after requestTeamInput, and the global
                // flag is passed along.
                manager.requestTeamInput(player.getUniqueId(), teamInput.shop, ChestShopManager.ChatInputType.TEAM_ADD_ROLE, teamInput.isGlobal);
                ChestShopManager.PendingTeamInput newTeamInput = manager.getPendingTeamInput(player.getUniqueId());
                newTeamInput.playerName = target.getName();
                
                // The owner menu is not reopened here; the next chat line the player sends is
                // taken as the role.
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-enter-role", "{Prefix}&fEnter role (Editor/Supplementer):"));
                break;
                
            case TEAM_ADD_ROLE:
                // Matching is done after lower-casing, so "Editor" and "EDITOR" both give EDITOR.
                // Only the two role names are accepted.
                String roleString = message.toLowerCase();
                ChestShop.TeamRole role;
                
                if (roleString.equals("editor")) {
                    role = ChestShop.TeamRole.EDITOR;
                } else if (roleString.equals("supplementer")) {
                    role = ChestShop.TeamRole.SUPPLEMENTER;
                } else {
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-invalid-role", "{Prefix}&cInvalid role! Use 'Editor' or 'Supplementer'"));
                    manager.clearPendingTeamInput(player.getUniqueId());
                    manager.openOwnerMenu(player, teamInput.shop);
                    return;
                }
                
                // The invitee is looked up again by the stored name because they may have gone
                // offline between the two chat steps.
                Player invitedPlayer = Bukkit.getPlayerExact(teamInput.playerName);
                if (invitedPlayer == null) {
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("player-not-found", "{Prefix}&cPlayer not found!"));
                    manager.clearPendingTeamInput(player.getUniqueId());
                    manager.openOwnerMenu(player, teamInput.shop);
                    return;
                }
                
                // Check limits for shop-specific invites
                if (!teamInput.isGlobal && !teamInput.shop.canAddMoreTeamMembers()) {
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-limit-reached", "{Prefix}&cThis shop already has the maximum number of team members (4)!"));
                    manager.clearPendingTeamInput(player.getUniqueId());
                    manager.openOwnerMenu(player, teamInput.shop);
                    return;
                }
                
                if (teamInput.isGlobal) {
                    // Add to ALL shops
                    manager.addPlayerToAllShops(player.getUniqueId(), invitedPlayer.getUniqueId(), role);
                    manager.getLogManager().logTeamAction(player, teamInput.shop.getLocation(), "ADD", invitedPlayer.getName(), role.name(), true);
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-global-invite-success", "{Prefix}&aAdded [player] as [role] to ALL your shops!").replace("[player]", invitedPlayer.getName()).replace("[role]", role.name()));
                    plugin.sendMessage(invitedPlayer, plugin.getMessageManager().getMessage("chest-shop-team-global-invited", "{Prefix}&aYou have been added to [owner]'s ALL shops as [role]!").replace("[owner]", player.getName()).replace("[role]", role.name()));
                } else {
                    // Add to specific shop only
                    teamInput.shop.addShopSpecificMember(invitedPlayer.getUniqueId(), role);
                    manager.getLogManager().logTeamAction(player, teamInput.shop.getLocation(), "ADD", invitedPlayer.getName(), role.name(), false);
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-shop-invite-success", "{Prefix}&aAdded [player] as [role] to THIS shop!").replace("[player]", invitedPlayer.getName()).replace("[role]", role.name()));
                    plugin.sendMessage(invitedPlayer, plugin.getMessageManager().getMessage("chest-shop-team-shop-invited", "{Prefix}&aYou have been added to [owner]'s shop as [role]!").replace("[owner]", player.getName()).replace("[role]", role.name()));
                }
                
                // One save, made after either branch, persists the new membership before the
                // pending input is cleared and the menu reopens.
                manager.saveShops();
                manager.clearPendingTeamInput(player.getUniqueId());
                manager.openOwnerMenu(player, teamInput.shop);
                break;
                
            case TEAM_REMOVE_NAME:
                // The player being removed must be online to be resolved by name.
                Player removedPlayer = Bukkit.getPlayerExact(message);
                if (removedPlayer == null) {
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("player-not-found", "{Prefix}&cPlayer not found!"));
                    manager.clearPendingTeamInput(player.getUniqueId());
                    manager.openOwnerMenu(player, teamInput.shop);
                    return;
                }
                
                if (teamInput.isGlobal) {
                    // Remove from ALL shops
                    manager.removePlayerFromAllShops(removedPlayer.getUniqueId());
                    manager.getLogManager().logTeamAction(player, teamInput.shop.getLocation(), "REMOVE", removedPlayer.getName(), "ALL_ROLES", true);
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-global-remove-success", "{Prefix}&aRemoved [player] from ALL your shops!").replace("[player]", removedPlayer.getName()));
                    plugin.sendMessage(removedPlayer, plugin.getMessageManager().getMessage("chest-shop-team-global-removed", "{Prefix}&cYou have been removed from [owner]'s ALL shops!").replace("[owner]", player.getName()));
                } else {
                    // Remove from specific shop only
                    if (!teamInput.shop.isTeamMember(removedPlayer.getUniqueId())) {
                        plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-not-member", "{Prefix}&c[player] is not a team member!").replace("[player]", removedPlayer.getName()));
                    } else {
                        // Get the role before removing to create proper log message
                        ChestShop.TeamRole removedRole = teamInput.shop.getTeamRole(removedPlayer.getUniqueId());
                        String roleName = removedRole != null ? removedRole.name() : "UNKNOWN";
                        
                        teamInput.shop.removeShopSpecificMember(removedPlayer.getUniqueId());
                        // The player is removed from both the shop-specific and the general team
                        // membership of this shop.
                        teamInput.shop.removeTeamMember(removedPlayer.getUniqueId()); // Also remove from global if present
                        manager.getLogManager().logTeamAction(player, teamInput.shop.getLocation(), "REMOVE", removedPlayer.getName(), roleName, false);
                        manager.saveShops(); // SAVE the changes immediately
                        plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-shop-remove-success", "{Prefix}&aRemoved [player] from THIS shop!").replace("[player]", removedPlayer.getName()));
                        plugin.sendMessage(removedPlayer, plugin.getMessageManager().getMessage("chest-shop-team-shop-removed", "{Prefix}&cYou have been removed from [owner]'s shop!").replace("[owner]", player.getName()));
                    }
                }
                
                // Reached by the global branch, the shop-specific branch and the not-a-member case
                // alike.
                manager.clearPendingTeamInput(player.getUniqueId());
                manager.openOwnerMenu(player, teamInput.shop);
                break;
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!manager.isEnabled()) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Block b = event.getClickedBlock();
        if (b == null) return;
        ChestShop shop = manager.getShopAt(b.getLocation());
        if (shop != null) {
            // Cancelling stops the clicked container's own interface from opening over the shop
            // menu.
            event.setCancelled(true);
            Player p = event.getPlayer();
            
            // Access control and menu system
            if (!shop.hasAccess(p.getUniqueId())) {
                // No access - always show overview
                manager.openPlayerOverview(p, shop);
                return;
            }
            
            // Player has access - determine appropriate menu based on role and sneaking
            ChestShop.TeamRole role = shop.getTeamRole(p.getUniqueId());
            
            // The routing is: a supplementer who sneaks gets the storage, an editor who sneaks
            // gets the owner menu, and either one gets the overview when not sneaking. Other
            // players with access reach the owner check below, where sneaking makes no difference.
            if (role == ChestShop.TeamRole.SUPPLEMENTER) {
                if (p.isSneaking()) {
                    // Supplementer sneaking - open storage inventory
                    if (shop.getStorageInventory() != null) {
                        p.openInventory(shop.getStorageInventory());
                        // Log inventory access
                        manager.getLogManager().logInventoryAccess(p, shop.getLocation(), "opened");
                    }
                } else {
                    // Supplementer not sneaking - show player overview
                    manager.openPlayerOverview(p, shop);
                }
                return;
            }
            
            if (role == ChestShop.TeamRole.EDITOR) {
                // The owner-menu opening is logged only when it is an editor who opens it.
                if (p.isSneaking()) {
                    // Editor sneaking - open owner menu
                    manager.openOwnerMenu(p, shop);
                    // Log editor settings access
                    manager.getLogManager().logEditorAction(p, shop.getLocation(), "opened_settings", "accessed owner menu");
                } else {
                    // Editor not sneaking - show player overview
                    manager.openPlayerOverview(p, shop);
                }
                return;
            }
            
            // Owner or other roles - default behavior
            if (shop.isOwner(p.getUniqueId())) {
                // Owner default - open owner menu
                manager.openOwnerMenu(p, shop);
            } else {
                // Default action - show overview for any player
                manager.openPlayerOverview(p, shop);
            }
            return;
        }
        // From here on no shop exists at the clicked block.
        Player p = event.getPlayer();
        ItemStack hand = p.getInventory().getItemInMainHand();
        
        // Only handle shop item clicks for shop creation
        if (manager.isShopItem(hand)) {
            // The block type is compared by its enum name against the manager's list of allowed
            // blocks.
            if (!manager.isAllowedBlock(b.getType().name())) return;
            if (manager.hasShopAt(b.getLocation())) return;
            
            // Check shop limit before creating
            if (!manager.canCreateShop(p)) {
                int limit = manager.getShopLimitForPlayer(p);
                int current = manager.getPlayerShopCount(p);
                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-limit-reached", "{Prefix}&cYou have reached your shop limit! (" + current + "/" + limit + ")"));
                return;
            }
            
            // Check minimum distance before creating
            if (!manager.canPlaceShopAt(b.getLocation())) {
                // The minimum distance, default 2, is read here only to fill in the message. The
                // actual check is done by canPlaceShopAt.
                int minDistance = MrUltimateShop.getInstance().getConfigManager().getConfig().getInt("MrUltimateShop.ChestShops.Shops.Min-Distance-Between-Shops", 2);
                plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-create-too-close", "{Prefix}&cShops must be at least " + minDistance + " blocks apart from each other!"));
                return;
            }
            
            ChestShop newShop = new ChestShop(p.getUniqueId());
            newShop.setLocation(b.getLocation());
            // Marking the shop this way means that breaking it later returns a shop item rather
            // than dropping a trade item.
            newShop.setCreatedWithShopItem(true);
            manager.registerShop(newShop);
            manager.getLogManager().logShopCreated(p, b.getLocation());
            // One shop item is used up: a stack of 3 drops to 2, and a stack of 1 clears the main
            // hand.
            if (hand.getAmount() > 1) {
                hand.setAmount(hand.getAmount() - 1);
            } else {
                p.getInventory().setItemInMainHand(null);
            }
            plugin.sendMessage(p, plugin.getMessageManager().getMessage("chest-shop-create-success", "{Prefix}&aShop created!"));
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        // Creates a shop when a shop item or the configured shop block is placed
        if (!manager.isEnabled()) return;
        Block placed = event.getBlockPlaced();
        if (placed == null) return;
        // A shop already exists at this location
        if (manager.hasShopAt(placed.getLocation())) return;
        Player player = event.getPlayer();
        ItemStack hand = event.getItemInHand();
        if (!manager.isAllowedBlock(placed.getType().name())) return;
        // matchMaterial returns null for an unknown name, and the next line guards that case. In
        // that case only a held shop item can create a shop.
        Material configuredShopMaterial = Material.matchMaterial(MrUltimateShop.getInstance().getConfigManager().getConfig().getString("MrUltimateShop.ChestShops.Shop-Item.Material", "END_PORTAL"));
        boolean isConfiguredShopBlock = configuredShopMaterial != null && placed.getType() == configuredShopMaterial;
        boolean holdingShopItem = manager.isShopItem(hand);
        // Either a held shop item or a placed block of the configured type triggers creation. The
        // allowed-block check above applies in both cases.
        if (holdingShopItem || isConfiguredShopBlock) {
            // Check shop limit before creating
            if (!manager.canCreateShop(player)) {
                int limit = manager.getShopLimitForPlayer(player);
                int current = manager.getPlayerShopCount(player);
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-limit-reached", "{Prefix}&cYou have reached your shop limit! (" + current + "/" + limit + ")"));
                // Cancelling the placement stops the block from appearing when no shop can be
                // registered for it.
                event.setCancelled(true);
                return;
            }
            
            // Check minimum distance before creating
            if (!manager.canPlaceShopAt(placed.getLocation())) {
                int minDistance = MrUltimateShop.getInstance().getConfigManager().getConfig().getInt("MrUltimateShop.ChestShops.Shops.Min-Distance-Between-Shops", 2);
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-too-close", "{Prefix}&cShops must be at least " + minDistance + " blocks apart from each other!"));
                event.setCancelled(true);
                return;
            }
            
            ChestShop shop = new ChestShop(player.getUniqueId());
            shop.setLocation(placed.getLocation());
            // Only a held shop item sets the flag. A plain block of the configured type makes a
            // shop that does not give a shop item back when broken.
            shop.setCreatedWithShopItem(holdingShopItem);
            manager.registerShop(shop);
            manager.getLogManager().logShopCreated(player, placed.getLocation());
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-success", "{Prefix}&aShop created!"));
        }
    }

    @EventHandler
    public void onHopperMove(InventoryMoveItemEvent event) {
        if (!manager.isEnabled()) return;
        
        Inventory source = event.getSource();
        Inventory destination = event.getDestination();
        
        // Check if source or destination is near a shop and involves hoppers
        ChestShop sourceShop = getShopFromHopperLocation(destination);
        ChestShop destShop = getShopFromHopperLocation(source);
        
        // Handle hopper moving items INTO shop storage (only when the destination is the shop's block)
        if (destShop != null && source.getHolder() instanceof Hopper
                && destShop == manager.getShopAt(destination.getLocation())) {
            // Allow hopper to move items into shop storage
            if (destShop.getStorageInventory() != null) {
                // Check if storage has space
                if (event.getItem() != null && 
                    (destShop.getStorageInventory().firstEmpty() != -1 || 
                     canStackInInventory(destShop.getStorageInventory(), event.getItem()))) {
                    
                    // Manually add items to storage inventory
                    destShop.getStorageInventory().addItem(event.getItem().clone());
                    // The item goes into the shop's storage inventory rather than into the block's
                    // own container. Only then is it removed from the hopper, and the shops are
                    // saved after each transfer.
                    source.removeItem(event.getItem());
                    
                    // Save shop data
                    manager.saveShops();
                }
            }
            // Cancelled even when nothing was moved, so with no room the item simply stays in the
            // hopper and the vanilla transfer never runs.
            event.setCancelled(true);
            return;
        }
        
        // Handle hopper moving items OUT OF shop storage (only when the source is the shop's block)
        if (sourceShop != null && destination.getHolder() instanceof Hopper
                && sourceShop == manager.getShopAt(source.getLocation())) {
            // Allow hopper to move items out of shop storage
            if (sourceShop.getStorageInventory() != null) {
                // Check if destination hopper has space
                if (event.getItem() != null && 
                    (destination.firstEmpty() != -1 || 
                     canStackInInventory(destination, event.getItem()))) {
                    
                    // Manually move items from storage to hopper
                    destination.addItem(event.getItem().clone());
                    sourceShop.getStorageInventory().removeItem(event.getItem());
                    
                    // Save shop data
                    manager.saveShops();
                }
            }
            // Cancelled whether or not the hopper had room, for the same reason as the inbound
            // case.
            event.setCancelled(true);
            return;
        }
    }
    
    /**
     * Returns null unless the inventory is a hopper's. It then returns the first shop found:
     * directly above, then directly below, then the eight horizontal neighbours including
     * diagonals. For a hopper at (10,64,10) the order is (10,65,10), (10,63,10), then (9,64,9),
     * (9,64,10), (9,64,11), (10,64,9) and onwards. The hopper's facing is not considered.
     */
    private ChestShop getShopFromHopperLocation(Inventory inventory) {
        Location invLoc = null;
        
        // Get the location from the inventory holder
        if (inventory.getHolder() instanceof Hopper) {
            Hopper hopper = (Hopper) inventory.getHolder();
            invLoc = hopper.getLocation();
        } else {
            return null;
        }
        
        // Priority 1: Check directly above the hopper
        Location above = invLoc.clone().add(0, 1, 0);
        ChestShop shopAbove = manager.getShopAt(above);
        if (shopAbove != null) return shopAbove;
        
        // Priority 2: Check directly below the hopper
        Location below = invLoc.clone().add(0, -1, 0);
        ChestShop shopBelow = manager.getShopAt(below);
        if (shopBelow != null) return shopBelow;
        
        // Priority 3: Check adjacent blocks (for other hopper setups)
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Skipping the centre avoids looking up the hopper's own block.
                if (dx == 0 && dz == 0) continue; // Skip center
                Location adjacent = invLoc.clone().add(dx, 0, dz);
                ChestShop shopAdjacent = manager.getShopAt(adjacent);
                if (shopAdjacent != null) return shopAdjacent;
            }
        }
        
        return null;
    }
    
    /**
     * Returns true once any stack similar to the item is below its maximum size, for example 63 of
     * 64. Empty slots are not counted here; callers test firstEmpty() separately.
     */
    private boolean canStackInInventory(Inventory inventory, ItemStack item) {
        for (ItemStack existing : inventory.getContents()) {
            // isSimilar compares type and meta but ignores amount, so stacks of different sizes
            // still match.
            if (existing != null && existing.isSimilar(item)) {
                int maxStack = existing.getMaxStackSize();
                if (existing.getAmount() < maxStack) {
                    return true;
                }
            }
        }
        return false;
    }
}
