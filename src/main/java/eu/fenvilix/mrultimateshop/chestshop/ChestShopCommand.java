/*
 * Handles the chest-shop player command and its tab completion. onCommand turns away console
 * senders and stops when the manager reports the system off. It then routes the lowercased first
 * argument to help output or to the create, give and team handlers, and team routes its second
 * argument on to invite, remove or list. The create and team handlers work on the block the player
 * looks at within six blocks, resolved through the ChestShopManager, which also holds the shops
 * and saves them. All player text comes from the plugin's message manager, each lookup paired with
 * a fallback string, and every command path returns true.
 */
package eu.fenvilix.mrultimateshop.chestshop;

import eu.fenvilix.mrlibcore.utils.MrLibHelper;
import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Command handler for Chest-Shop system.
 */
public class ChestShopCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Supplies the player messages, the config values and the economy manager used for the create
     * fee.
     */
    private final MrUltimateShop plugin;
    /**
     * Holds the shops and answers the lookups used here: allowed blocks, the shop at a location,
     * spacing, per-player limits, building the shop item, and saving.
     */
    private final ChestShopManager manager;
    
    /**
     * Both collaborators are stored as given; nothing here checks them for null.
     */
    public ChestShopCommand(MrUltimateShop plugin, ChestShopManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }
    
    /**
     * Because every branch returns true, Bukkit never prints the command's registered usage text;
     * each problem is reported through a message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command,
            String label, String[] args) {
        
        // Console and command-block senders stop here because every handler below takes a Player.
        if (!(sender instanceof Player)) {
            plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.players-only",
                    "&cOnly players can use this command!"));
            return true;
        }
        
        Player player = (Player) sender;
        
        // Check if Chest-Shop system is enabled
        if (!manager.isEnabled()) {
            // This runs before any argument parsing, so while the system is off even the help
            // subcommand is blocked.
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-disabled",
                    "{Prefix}&cChest-Shops are disabled."));
            return true;
        }
        
        // A bare command with no subcommand shows page 1 of this plugin's help.
        if (args.length == 0) {
            // Show help using MrLib
            MrLibHelper.showPluginHelp(player, "ChestShop", 1);
            return true;
        }
        
        // Lowercasing makes "CREATE" and "Create" dispatch the same way.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            // The argument count picks the output: one argument lists the registered plugins, two
            // show page 1 of the named plugin's help, three add a page number, and four or more
            // print nothing but still return true.
            case "help":
                if (args.length == 1) {
                    MrLibHelper.showRegisteredPlugins(player);
                } else if (args.length == 2) {
                    MrLibHelper.showPluginHelp(player, args[1], 1);
                } else if (args.length == 3) {
                    try {
                        // For "help ChestShop 2" the page is 2, while "help ChestShop two" throws
                        // NumberFormatException. Negative numbers still parse, so range checks are
                        // left to MrLibHelper.
                        int page = Integer.parseInt(args[2]);
                        MrLibHelper.showPluginHelp(player, args[1], page);
                    } catch (NumberFormatException e) {
                        plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.invalid-page",
                                "&cInvalid page number!"));
                    }
                }
                return true;
                
            case "create":
                return handleCreateCommand(player, args);
                
            case "give":
                return handleGiveCommand(player, args);
                
            case "team":
                return handleTeamCommand(player, args);
                
            // An unknown subcommand shows help page 1 rather than an error message.
            default:
                // Invalid subcommand - show help
                MrLibHelper.showPluginHelp(player, "ChestShop", 1);
                return true;
        }
    }
    
    /**
     * Handle /cshop create command
     */
    private boolean handleCreateCommand(Player player, String[] args) {
        // Check permission
        if (!player.hasPermission("mrultimateshop.cshop.create")) {
            // Permission is checked before the config switch, so a player without permission gets
            // no-permission even when creation is turned off.
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("no-permission",
                    "{Prefix}&cYou don't have permission to use this command!"));
            return true;
        }
        
        // Check if Create command is enabled in config
        FileConfiguration config = plugin.getConfigManager().getConfig();
        // A missing key defaults to true, so creation stays on unless the config sets it to false.
        // The disabled message is reused for this case.
        boolean createEnabled = config.getBoolean("MrUltimateShop.ChestShops.Commands.Create.enabled", true);
        
        if (!createEnabled) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-disabled",
                    "{Prefix}&cChest-Shops are disabled."));
            return true;
        }
        
        // Check if player is holding an item
        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // Covers an empty main hand, which can show up as null or as AIR.
        if (itemInHand == null || itemInHand.getType() == Material.AIR) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-item-required",
                    "{Prefix}&cHold an item in your main hand!"));
            return true;
        }
        
        // Get target block within 6 blocks
        Block targetBlock = player.getTargetBlockExact(6);
        // getTargetBlockExact returns null when no block lies within six blocks. The block type is
        // passed by its Material name, for example "CHEST", to the allowed-block rule.
        if (targetBlock == null || !manager.isAllowedBlock(targetBlock.getType().name())) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-look-at-allowed",
                    "{Prefix}&cLook at an allowed block and try again!"));
            return true;
        }
        
        // Check if shop already exists at this location
        if (manager.hasShopAt(targetBlock.getLocation())) {
            // This is checked ahead of the spacing rule, so an occupied block reports this
            // specific message.
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-already-exists",
                    "{Prefix}&cA shop already exists at this block!"));
            return true;
        }
        
        // Check minimum distance between shops
        if (!manager.canPlaceShopAt(targetBlock.getLocation())) {
            // The minimum distance is read here only for the text. It defaults to 2 and is joined
            // into the fallback string, so a configured message may not show it.
            int minDistance = plugin.getConfigManager().getConfig().getInt("MrUltimateShop.ChestShops.Shops.Min-Distance-Between-Shops", 2);
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-too-close",
                    "{Prefix}&cShops must be at least " + minDistance + " blocks apart from each other!"));
            return true;
        }
        
        // Check player's shop limit
        if (!manager.canCreateShop(player)) {
            // Both counts are read only to build the fallback text. A player with 5 shops and a
            // limit of 5 would see "(5/5)".
            int maxShops = manager.getShopLimitForPlayer(player);
            int currentShops = manager.getPlayerShopCount(player);
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-limit-reached",
                    "{Prefix}&cYou have reached your shop limit! (" + currentShops + "/" + maxShops + ")"));
            return true;
        }
        
        // Check if Commands.Create requires payment
        double price = config.getDouble("MrUltimateShop.ChestShops.Commands.Create.Price-Per-Success-Command", 0.0);
        // A price of 0 or less, including the 0.0 default, skips the economy completely. Because
        // the fee comes after every check above, a refused attempt costs nothing.
        if (price > 0) {
            if (!plugin.getEconomyManager().isEnabled()) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-no-economy",
                        "{Prefix}&cEconomy is not enabled!"));
                return true;
            }
            
            // The balance is checked first for a clear message, and the result of withdraw is
            // still checked because it can return false.
            if (!plugin.getEconomyManager().hasEnough(player, price)) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-not-enough-money",
                        "{Prefix}&cYou don't have enough money!"));
                return true;
            }
            
            // Withdraw money
            boolean withdrawn = plugin.getEconomyManager().withdraw(player, price);
            if (!withdrawn) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-transaction-failed",
                        "{Prefix}&cPayment failed!"));
                return true;
            }
        }
        
        // Create the shop with owner UUID
        ChestShop shop = new ChestShop(player.getUniqueId());
        // The shop is tied to the targeted block's location, the same one the occupancy and
        // spacing checks used.
        shop.setLocation(targetBlock.getLocation());
        // Cloning gives the shop its own copy of the held stack. The item in the hand is not taken
        // from the player.
        shop.setItemForTrade(itemInHand.clone());
        shop.setCreatedWithShopItem(false); // Shop was created via command
        
        // Register shop
        manager.registerShop(shop);
        
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-create-success",
                "{Prefix}&aShop created!"));
        
        return true;
    }
    
    /**
     * Handle /cshop give command
     */
    private boolean handleGiveCommand(Player player, String[] args) {
        // Check permission
        if (!player.hasPermission("mrultimateshop.cshop.give")) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("no-permission",
                    "{Prefix}&cYou don't have permission to use this command!"));
            return true;
        }
        
        // "shop" is the only item this subcommand gives, so "give" alone or "give chest" prints
        // the usage text.
        if (args.length < 2 || !args[1].equalsIgnoreCase("shop")) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-give-usage",
                    "{Prefix}&cUsage: /cshop give shop [player]"));
            return true;
        }
        
        // The target defaults to the sender. A third argument must name an online player exactly,
        // or the command stops with player-not-found.
        Player targetPlayer = player;
        if (args.length >= 3) {
            targetPlayer = player.getServer().getPlayerExact(args[2]);
            if (targetPlayer == null) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("player-not-found",
                        "{Prefix}&cPlayer not found!"));
                return true;
            }
        }
        
        // Build shop item
        ItemStack shopItem = manager.buildShopItem();
        
        // Give item to player (drop if full)
        if (targetPlayer.getInventory().firstEmpty() == -1) {
            // firstEmpty returns -1 when no slot is empty. The item is then dropped at the
            // target's feet instead of being added.
            targetPlayer.getWorld().dropItemNaturally(targetPlayer.getLocation(), shopItem);
        } else {
            targetPlayer.getInventory().addItem(shopItem);
        }
        
        // Giving to yourself sends one message. Giving to someone else notifies both players, each
        // with the other's name put in for [player].
        if (targetPlayer.equals(player)) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-give-success-self",
                    "{Prefix}&aYou received a shop item!"));
        } else {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-give-success-other",
                    "{Prefix}&aGave shop item to [player]!").replace("[player]", targetPlayer.getName()));
            plugin.sendMessage(targetPlayer, plugin.getMessageManager().getMessage("chest-shop-give-received",
                    "{Prefix}&aYou received a shop item from [player]!").replace("[player]", player.getName()));
        }
        
        return true;
    }
    
    /**
     * Handle /cshop team command
     */
    private boolean handleTeamCommand(Player player, String[] args) {
        // Check permission
        if (!player.hasPermission("mrultimateshop.cshop.team")) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("no-permission",
                    "{Prefix}&cYou don't have permission to use this command!"));
            return true;
        }
        
        // A bare "team" prints the four help lines: header, invite, remove and list.
        if (args.length < 2) {
            // Show team commands help
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-help-header",
                    "{Prefix}&aTeam Commands:"));
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-help-invite",
                    "&e/cshop team invite <player> <Editor|Supplementer> &f- Invite team member"));
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-help-remove",
                    "&e/cshop team remove <player> &f- Remove team member"));
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-help-list",
                    "&e/cshop team list &f- List team members"));
            return true;
        }
        
        // The team subcommand is lowercased, so "Invite" and "INVITE" both reach the invite
        // handler.
        String teamSubCommand = args[1].toLowerCase();
        switch (teamSubCommand) {
            case "invite":
                return handleTeamInvite(player, args);
            case "remove":
                return handleTeamRemove(player, args);
            case "list":
                return handleTeamList(player, args);
            // An unknown team subcommand prints the same four help lines as a bare "team".
            default:
                // Show team commands help
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-help-header",
                        "{Prefix}&aTeam Commands:"));
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-help-invite",
                        "&e/cshop team invite <player> <Editor|Supplementer> &f- Invite team member"));
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-help-remove",
                        "&e/cshop team remove <player> &f- Remove team member"));
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-help-list",
                        "&e/cshop team list &f- List team members"));
                return true;
        }
    }
    
    /**
     * Handle /cshop team invite command
     */
    private boolean handleTeamInvite(Player player, String[] args) {
        // Needs "team invite <player> <role>", which is four arguments. Any further arguments are
        // ignored.
        if (args.length < 4) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-invite-usage",
                    "{Prefix}&cUsage: /cshop team invite <player> <Editor|Supplementer>"));
            return true;
        }
        
        // Get target block
        Block targetBlock = player.getTargetBlockExact(6);
        // Requires a block within the same six-block reach as create, and a registered shop on
        // that block.
        if (targetBlock == null || !manager.hasShopAt(targetBlock.getLocation())) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-look-at-shop",
                    "{Prefix}&cLook at your chest shop!"));
            return true;
        }
        
        ChestShop shop = manager.getShopAt(targetBlock.getLocation());
        // Only the owner passes. Team members of the shop cannot invite others.
        if (!shop.isOwner(player.getUniqueId())) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-not-owner",
                    "{Prefix}&cYou must be the owner to manage team members!"));
            return true;
        }
        
        // Find target player
        Player invitedPlayer = player.getServer().getPlayerExact(args[2]);
        // Only a player who is online can be invited, found by exact name.
        if (invitedPlayer == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("player-not-found",
                    "{Prefix}&cPlayer not found!"));
            return true;
        }
        
        // Inviting yourself is refused before the role is parsed, so a bad role on a self-invite
        // still reports the self-invite message.
        if (invitedPlayer.equals(player)) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-cannot-invite-self",
                    "{Prefix}&cYou cannot invite yourself!"));
            return true;
        }
        
        // Parse role
        ChestShop.TeamRole role;
        // The role match ignores case, so "Editor", "EDITOR" and "editor" all give EDITOR.
        // Anything else is refused before the team changes.
        String roleStr = args[3].toLowerCase();
        if (roleStr.equals("editor")) {
            role = ChestShop.TeamRole.EDITOR;
        } else if (roleStr.equals("supplementer")) {
            role = ChestShop.TeamRole.SUPPLEMENTER;
        } else {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-invalid-role",
                    "{Prefix}&cInvalid role! Use 'Editor' or 'Supplementer'"));
            return true;
        }
        
        // Add to team
        shop.addTeamMember(invitedPlayer.getUniqueId(), role);
        // saveShops runs right after the team change, so the new member is written out before the
        // messages go out.
        manager.saveShops();
        
        // role.name() is the raw enum name, such as "EDITOR", unlike the team list, which shows
        // "Editor".
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-invite-success",
                "{Prefix}&aAdded [player] as [role] to your shop!")
                .replace("[player]", invitedPlayer.getName()).replace("[role]", role.name()));
        // The invited player is told directly, which works because they were found among online
        // players.
        plugin.sendMessage(invitedPlayer, plugin.getMessageManager().getMessage("chest-shop-team-invited",
                "{Prefix}&aYou have been added to [owner]'s shop as [role]!")
                .replace("[owner]", player.getName()).replace("[role]", role.name()));
        
        return true;
    }
    
    /**
     * Handle /cshop team remove command
     */
    private boolean handleTeamRemove(Player player, String[] args) {
        // Needs "team remove <player>", which is three arguments.
        if (args.length < 3) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-remove-usage",
                    "{Prefix}&cUsage: /cshop team remove <player>"));
            return true;
        }
        
        // Get target block
        Block targetBlock = player.getTargetBlockExact(6);
        if (targetBlock == null || !manager.hasShopAt(targetBlock.getLocation())) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-look-at-shop",
                    "{Prefix}&cLook at your chest shop!"));
            return true;
        }
        
        ChestShop shop = manager.getShopAt(targetBlock.getLocation());
        // As with invite, only the owner may remove members from this shop.
        if (!shop.isOwner(player.getUniqueId())) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-not-owner",
                    "{Prefix}&cYou must be the owner to manage team members!"));
            return true;
        }
        
        // Find target player; a member who is offline can be removed too
        OfflinePlayer removedPlayer = Bukkit.getOfflinePlayerIfCached(args[2]);
        // getOfflinePlayerIfCached returns null when the server has no cached profile for that
        // name. A name the server has never seen stops here.
        if (removedPlayer == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("player-not-found",
                    "{Prefix}&cPlayer not found!"));
            return true;
        }
        
        // Membership is matched by UUID, so a player who has changed name is still found through
        // the cached profile.
        if (!shop.isTeamMember(removedPlayer.getUniqueId())) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-not-member",
                    "{Prefix}&c[player] is not a team member!")
                    .replace("[player]", removedPlayer.getName()));
            return true;
        }
        
        // Remove from team
        shop.removeShopSpecificMember(removedPlayer.getUniqueId());
        // The shop-specific entry and the team entry are both cleared before saveShops runs, so
        // the saved shop keeps neither one.
        shop.removeTeamMember(removedPlayer.getUniqueId());
        manager.saveShops();
        
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-remove-success",
                "{Prefix}&aRemoved [player] from your shop!")
                .replace("[player]", removedPlayer.getName()));
        // getPlayer is null when the removed member is offline. In that case only the owner gets a
        // message.
        if (removedPlayer.getPlayer() != null) plugin.sendMessage(removedPlayer.getPlayer(), plugin.getMessageManager().getMessage("chest-shop-team-removed",
                "{Prefix}&cYou have been removed from [owner]'s shop!")
                .replace("[owner]", player.getName()));
        
        return true;
    }
    
    /**
     * Handle /cshop team remove (global - all shops)
     */
    private boolean handleGlobalTeamRemove(Player player, String[] args) {
        // Takes the same three-argument form as the per-shop remove, but does not look at any
        // target block.
        if (args.length < 3) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-global-remove-usage",
                    "{Prefix}&cUsage: /cshop team remove <player>"));
            return true;
        }
        
        // Find target player
        Player removedPlayer = player.getServer().getPlayerExact(args[2]);
        // Only online players can be found here, unlike the per-shop remove, which accepts cached
        // offline names.
        if (removedPlayer == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("player-not-found",
                    "{Prefix}&cPlayer not found!"));
            return true;
        }
        
        // Remove from all shops
        manager.removePlayerFromAllShops(removedPlayer.getUniqueId());
        
        // The manager receives only the member's UUID, with no owner or location. Which shops
        // change, and whether they are saved, is decided there.
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-global-remove-success",
                "{Prefix}&aRemoved [player] from ALL your shops!")
                .replace("[player]", removedPlayer.getName()));
        plugin.sendMessage(removedPlayer, plugin.getMessageManager().getMessage("chest-shop-team-global-removed",
                "{Prefix}&cYou have been removed from [owner]'s ALL shops!")
                .replace("[owner]", player.getName()));
        
        return true;
    }
    
    /**
     * Handle /cshop team list command
     */
    private boolean handleTeamList(Player player, String[] args) {
        // Get target block
        Block targetBlock = player.getTargetBlockExact(6);
        // Uses the same look-at rule as invite and remove, within six blocks of a registered shop.
        if (targetBlock == null || !manager.hasShopAt(targetBlock.getLocation())) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-look-at-shop",
                    "{Prefix}&cLook at your chest shop!"));
            return true;
        }
        
        ChestShop shop = manager.getShopAt(targetBlock.getLocation());
        // Uses hasAccess rather than the owner check used by invite and remove, so the list is not
        // limited to the owner.
        if (!shop.hasAccess(player.getUniqueId())) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-no-access",
                    "{Prefix}&cYou don't have access to this shop!"));
            return true;
        }
        
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-list-header",
                "{Prefix}&aShop Team Members:"));
        
        // Show owner
        OfflinePlayer owner = Bukkit.getOfflinePlayer(shop.getOwnerUuid());
        // getOfflinePlayer resolves the UUID even for players who are not online. If the server
        // has no name for it, "Unknown" is shown.
        plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-list-owner",
                "&e[player] &7(Owner)")
                .replace("[player]", owner.getName() != null ? owner.getName() : "Unknown"));
        
        // Show team members
        for (Map.Entry<UUID, ChestShop.TeamRole> entry : shop.getTeamMembers().entrySet()) {
            // Each member is resolved by UUID in the order the shop's team map returns them.
            OfflinePlayer member = Bukkit.getOfflinePlayer(entry.getKey());
            String roleStr = entry.getValue().name().toLowerCase();
            // Turns the enum name into title case: SUPPLEMENTER becomes "supplementer" and then
            // "Supplementer".
            roleStr = roleStr.substring(0, 1).toUpperCase() + roleStr.substring(1);
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("chest-shop-team-list-member",
                    "&a[player] &7([role])")
                    .replace("[player]", member.getName() != null ? member.getName() : "Unknown")
                    .replace("[role]", roleStr));
        }
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
            String alias, String[] args) {
        
        // Filled for the argument being typed. The first two positions are then filtered by
        // prefix, ignoring case.
        List<String> completions = new ArrayList<>();
        
        // Only subcommands the sender has permission for are offered. "help" is accepted by
        // onCommand but never suggested. Typing "t" gives "team".
        if (args.length == 1) {
            // First argument - subcommands
            if (sender.hasPermission("mrultimateshop.cshop.create")) {
                completions.add("create");
            }
            if (sender.hasPermission("mrultimateshop.cshop.give")) {
                completions.add("give");
            }
            if (sender.hasPermission("mrultimateshop.cshop.team")) {
                completions.add("team");
            }
            
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            // Second argument - depends on first subcommand
            if (args[0].equalsIgnoreCase("give") && sender.hasPermission("mrultimateshop.cshop.give")) {
                // "shop" is the only second word give accepts.
                completions.add("shop");
            } else if (args[0].equalsIgnoreCase("team") && sender.hasPermission("mrultimateshop.cshop.team")) {
                completions.add("invite");
                completions.add("remove");
                completions.add("list");
            }
            
            // Keeps matches for what has been typed so far. Typing "re" after "team" leaves only
            // "remove".
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 3) {
            // Third argument - player names
            if (args[0].equalsIgnoreCase("give") && args[1].equalsIgnoreCase("shop") 
                    && sender.hasPermission("mrultimateshop.cshop.give")) {
                // Online names are filtered inside the loop, so this position needs no stream
                // filter.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (player.getName().toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            } else if (args[0].equalsIgnoreCase("team") && (args[1].equalsIgnoreCase("invite") || args[1].equalsIgnoreCase("remove")) 
                    && sender.hasPermission("mrultimateshop.cshop.team")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // The sender is left out because self-invites are refused. Remove suggestions
                    // also list only online players, though removal accepts cached offline names.
                    if (!player.equals(sender) && player.getName().toLowerCase().startsWith(args[2].toLowerCase())) {
                        completions.add(player.getName());
                    }
                }
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("team") && args[1].equalsIgnoreCase("invite") 
                && sender.hasPermission("mrultimateshop.cshop.team")) {
            // Team invite roles
            String partialRole = args[3].toLowerCase();
            // An empty partial matches both roles. "e" gives Editor and "s" gives Supplementer, in
            // the capitalised form the help text uses, which the parser lowercases anyway.
            if ("editor".startsWith(partialRole)) {
                completions.add("Editor");
            }
            if ("supplementer".startsWith(partialRole)) {
                completions.add("Supplementer");
            }
        }
        
        // Other positions return an empty list rather than null, so the client shows no
        // suggestions instead of Bukkit's default player names.
        return completions;
    }
}
