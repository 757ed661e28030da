/*
 * Runs the /shop command and its tab completion, choosing a branch from the argument count and the
 * first word. With no arguments the sender's main menu opens; "sell" goes to the sell GUI manager;
 * one other word is tried first as a shop name and then as an online player name; two words mean a
 * target player plus a shop. Every reply is fetched from the message manager by key, with an
 * English fallback, and sent through the plugin. Tab completion offers the same choices, limited
 * by the sender's permissions.
 */
package eu.fenvilix.mrultimateshop.commands;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ShopCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to the menu, sell GUI and message managers; the class keeps no other state, so
     * each command is handled independently.
     */
    private final MrUltimateShop plugin;

    public ShopCommand(MrUltimateShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Bare /shop needs a player sender and the general mrultimateshop.shop permission, checked
        // in that order.
        if (args.length == 0) {
            // /shop - obecné menu
            if (!(sender instanceof Player)) {
                plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.player-only", "{Prefix}&cThis command can only be used by a player!"));
                return true;
            }

            Player player = (Player) sender;
            if (!player.hasPermission("mrultimateshop.shop")) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-permission", "{Prefix}&cYou don't have permission to use this command!"));
                return true;
            }

            plugin.getMenuManager().openMainMenu(player);
            return true;
        }

        // Lowercased only for matching "sell"; the handlers below get the original args, so shop
        // and player names keep the case they were typed in.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            // Matched before any shop or player lookup, so a shop or player named "sell" can never
            // be reached through the one-argument form.
            case "sell":
                return handleSellCommand(sender, args);
            default:
                // For example "/shop tools" takes the one-argument path and "/shop Steve tools"
                // the two-argument path.
                if (args.length == 1) {
                    // /shop <shop_name> nebo /shop <player>
                    return handleShopOrPlayerCommand(sender, args[0]);
                } else if (args.length == 2) {
                    // /shop <player> <shop_name>
                    return handlePlayerShopCommand(sender, args[0], args[1]);
                } else {
                    // Three or more arguments that do not start with "sell" are not a valid form
                    // and get the full help list.
                    sendHelpMessage(sender);
                    return true;
                }
        }
    }

    /**
     * Handles sell subcommands
     */
    private boolean handleSellCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.player-only", "{Prefix}&cThis command can only be used by a player!"));
            return true;
        }
        
        // A bare "/shop sell" has no action word, so it shows the sell help rather than guessing
        // an action.
        if (args.length < 2) {
            sendSellHelpMessage(sender);
            return true;
        }
        
        Player player = (Player) sender;
        // Case-insensitive, so "/shop sell HAND" sells the held item like "/shop sell hand".
        String sellSubCommand = args[1].toLowerCase();
        
        switch (sellSubCommand) {
            case "gui":
                plugin.getSellGuiManager().openSellGui(player);
                return true;
            case "hand":
                plugin.getSellGuiManager().sellHandItem(player);
                return true;
            case "all":
                plugin.getSellGuiManager().sellAllItems(player);
                return true;
            // Any unknown word after "sell" falls back to the sell help list.
            default:
                sendSellHelpMessage(sender);
                return true;
        }
    }

    /**
     * Handles /shop <shop_name> or /shop <player>
     */
    private boolean handleShopOrPlayerCommand(CommandSender sender, String arg) {
        // Pokud je arg shop_name, otevři obchod
        if (plugin.getMenuManager().shopExists(arg)) {
            // The shop lookup comes first, so a word that is both a shop name and an online
            // player's name opens that shop for the sender.
            if (!(sender instanceof Player)) {
                plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.player-only", "{Prefix}&cThis command can only be used by a player!"));
                return true;
            }

            Player player = (Player) sender;
            // The node is built from the word as typed: "/shop tools" checks
            // mrultimateshop.shop.tools.
            if (!player.hasPermission("mrultimateshop.shop." + arg)) {
                plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-permission", "{Prefix}&cYou don't have permission to access this shop!"));
                return true;
            }

            plugin.getMenuManager().openShop(player, arg);
            return true;
        }
        
        // Jinak zkus otevřít main menu pro hráče
        Player targetPlayer = Bukkit.getPlayer(arg);
        // A null result means no online player matched, which leads on to the not-found reply.
        if (targetPlayer != null) {
            // This branch does not require a player sender, so the console can open a menu for
            // someone if it holds this permission.
            if (!sender.hasPermission("mrultimateshop.command.shop.others")) {
                plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.no-permission", "{Prefix}&cYou don't have permission to open shop for other players!"));
                return true;
            }
            plugin.getMenuManager().openMainMenu(targetPlayer);
            // The reply uses the matched player's own name rather than the typed word, so it shows
            // who actually received the menu.
            plugin.sendMessage(sender, plugin.getMessageManager().getMessage("shop.opened-for-player", "{Prefix}&aOpened main shop menu for [player]")
                .replace("[player]", targetPlayer.getName()));
            return true;
        }
        
        // Nic nebylo nalezeno
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.shop-or-player-not-found", "{Prefix}&cShop or player '[name]' not found!")
            .replace("[name]", arg));
        // Always returns true so that Bukkit does not also print the command's usage text after
        // this custom error.
        return true;
    }

    /**
     * Handles /shop <player> <shop_name>
     */
    private boolean handlePlayerShopCommand(CommandSender sender, String playerName, String shopName) {
        // Checked before any lookup, so a sender without it gets the permission error even for
        // unknown players or shops.
        if (!sender.hasPermission("mrultimateshop.command.shop.others")) {
            plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.no-permission", "{Prefix}&cYou don't have permission to open shop for other players!"));
            return true;
        }

        Player targetPlayer = Bukkit.getPlayer(playerName);
        if (targetPlayer == null) {
            plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.player-not-found", "{Prefix}&cPlayer '[player]' not found!")
                .replace("[player]", playerName));
            return true;
        }

        // The target must be online and the shop must exist before anything opens; each failure
        // sends its own message naming the bad value.
        if (!plugin.getMenuManager().shopExists(shopName)) {
            plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.shop-not-found", "{Prefix}&cShop '[shop]' not found!")
                .replace("[shop]", shopName));
            return true;
        }

        // The "others" permission alone allows opening any existing shop here; the per-shop node
        // checked in the one-argument form is not consulted for sender or target.
        plugin.getMenuManager().openShop(targetPlayer, shopName);
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("shop.opened-shop-for-player", "{Prefix}&aOpened shop '[shop]' for [player]")
            .replace("[shop]", shopName)
            .replace("[player]", targetPlayer.getName()));
        return true;
    }

    /**
     * Sent for three or more unrecognised arguments; each line has its own message key so they can
     * be reworded one by one.
     */
    private void sendHelpMessage(CommandSender sender) {
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-header", "&a&l[MrUltimateShop] &fShop Commands:"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-main", "&e/shop &f- Opens main shop menu"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-specific", "&e/shop <shop_name> &f- Opens specific shop"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-player", "&e/shop <player> &f- Opens main menu for player"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-player-shop", "&e/shop <player> <shop_name> &f- Opens shop for player"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-sell-gui", "&e/shop sell gui &f- Opens sell GUI"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-sell-hand", "&e/shop sell hand &f- Sells item in hand"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-sell-all", "&e/shop sell all &f- Sells all items in inventory"));
    }
    
    /**
     * Reuses the sell lines' keys from the full help, so changing one of those messages changes
     * both lists.
     */
    private void sendSellHelpMessage(CommandSender sender) {
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.sell-help-header", "&a&l[MrUltimateShop] &fSell Commands:"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-sell-gui", "&e/shop sell gui &f- Opens sell GUI"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-sell-hand", "&e/shop sell hand &f- Sells item in hand"));
        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-help-sell-all", "&e/shop sell all &f- Sells all items in inventory"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Also the result for three or more arguments or an unauthorised second argument; an empty
        // list, unlike null, stops the server from offering its default player names.
        List<String> completions = new ArrayList<>();

        if (args.length == 1) {
            // První argument
            if (sender.hasPermission("mrultimateshop.command.shop.sell")) {
                completions.add("sell");
            }
            
            // Přidej názvy obchodů
            if (sender.hasPermission("mrultimateshop.shop")) {
                completions.addAll(plugin.getMenuManager().getAvailableShops());
            }
            
            // Přidej jména hráčů
            if (sender.hasPermission("mrultimateshop.command.shop.others")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            }
            
            // Case-insensitive prefix match: typing "Se" keeps "sell" and any shop or player
            // starting with "se".
            return completions.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
                    
        } else if (args.length == 2) {
            // After "sell" only the action words are offered, each filtered by prefix and then by
            // its own sell.<action> permission.
            if (args[0].equalsIgnoreCase("sell")) {
                List<String> sellCommands = Arrays.asList("gui", "hand", "all");
                return sellCommands.stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .filter(s -> hasPermissionForSellCommand(sender, s))
                        .collect(Collectors.toList());
            } else if (sender.hasPermission("mrultimateshop.command.shop.others")) {
                // Druhý argument - jména shopů
                return plugin.getMenuManager().getAvailableShops().stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        return completions;
    }
    
    /**
     * Maps each sell action to its permission node; anything else is refused, so an unlisted
     * action is never suggested.
     */
    private boolean hasPermissionForSellCommand(CommandSender sender, String sellCommand) {
        switch (sellCommand) {
            case "gui": return sender.hasPermission("mrultimateshop.command.shop.sell.gui");
            case "hand": return sender.hasPermission("mrultimateshop.command.shop.sell.hand");
            case "all": return sender.hasPermission("mrultimateshop.command.shop.sell.all");
            default: return false;
        }
    }
}
