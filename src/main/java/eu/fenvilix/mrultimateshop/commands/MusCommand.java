/*
 * Handles /mus by dispatching on the first argument, case-insensitively, to reload, shop, help and
 * list, each with its own permission or sender check. With no argument or an unknown one, a player
 * gets MrLibHelper's help for this plugin and the console gets a text hint. Tab completion offers
 * only subcommands that match the typed prefix and that the sender may use. Every path returns
 * true, so Bukkit never prints the command's usage text.
 */
package eu.fenvilix.mrultimateshop.commands;

import eu.fenvilix.mrlibcore.config.MrLibConfigDownloader;
import eu.fenvilix.mrlibcore.utils.MrLibHelper;
import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class MusCommand implements CommandExecutor, TabCompleter {

    private final MrUltimateShop plugin;

    public MusCommand(MrUltimateShop plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /mus shows help page 1 to players and a short hint to the console.
        if (args.length == 0) {
            if (sender instanceof Player) {
                MrLibHelper.showPluginHelp((Player) sender, "MrUltimateShop", 1);
            } else {
                plugin.sendMessage(sender, plugin.getPrefix() + "Use /mus help in-game to see available commands");
            }
            return true;
        }

        // Lower-casing lets "RELOAD" or "Shop" match the cases below.
        String subcommand = args[0].toLowerCase();

        switch (subcommand) {
            case "reload":
                if (!sender.hasPermission("mrultimateshop.reload")) {
                    plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.no-permission", "{Prefix}&cYou don't have permission to use this command!"));
                    return true;
                }

                // The config download runs off the main thread, and its failures are swallowed, so
                // the reload still happens with whatever files exist. Reloading and replying are
                // then handed back to the main thread via runTask.
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        new MrLibConfigDownloader(plugin).downloadConfigsSync();
                    } catch (Exception ignored) {
                    }

                    Bukkit.getScheduler().runTask(plugin, () -> {
                        plugin.reloadConfiguration();
                        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.config-reloaded", "{Prefix}&aConfiguration has been successfully loaded!"));
                    });
                });
                return true;

            case "shop":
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

            case "help":
                if (sender instanceof Player) {
                    Player helpPlayer = (Player) sender;
                    // One argument lists registered plugins, two show page 1 for the named plugin,
                    // three parse the page from args[2]; more than three produce no output. For
                    // example, "/mus help MrUltimateShop 2" shows page 2, while "two" as the page
                    // sends invalid-page.
                    if (args.length == 1) {
                        MrLibHelper.showRegisteredPlugins(helpPlayer);
                    } else if (args.length == 2) {
                        MrLibHelper.showPluginHelp(helpPlayer, args[1], 1);
                    } else if (args.length == 3) {
                        try {
                            int page = Integer.parseInt(args[2]);
                            MrLibHelper.showPluginHelp(helpPlayer, args[1], page);
                        } catch (NumberFormatException e) {
                            plugin.sendMessage(helpPlayer, plugin.getMessageManager().getMessage("errors.invalid-page", "{Prefix}&cInvalid page number!"));
                        }
                    }
                } else {
                    plugin.sendMessage(sender, "Use /mus help in-game to see available commands");
                }
                return true;

            case "list":
                if (!sender.hasPermission("mrultimateshop.list")) {
                    plugin.sendMessage(sender, plugin.getMessageManager().getMessage("errors.no-permission", "{Prefix}&cYou don't have permission to use this command!"));
                    return true;
                }

                // The header is sent before the emptiness check, so an empty result shows the
                // header followed by the no-shops line.
                plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.available-shops", "&a&l[MrUltimateShop] &fAvailable shops:"));

                Set<String> shops = plugin.getMenuManager().getAvailableShops();
                if (shops.isEmpty()) {
                    plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.no-shops-found", "&cNo shops found!"));
                } else {
                    for (String shopName : shops) {
                        // Each shop name is substituted into the configured line's {shop}
                        // placeholder.
                        plugin.sendMessage(sender, plugin.getMessageManager().getMessage("commands.shop-list-item", "&e- {shop}").replace("{shop}", shopName));
                    }
                }
                return true;

            default:
                if (sender instanceof Player) {
                    MrLibHelper.showPluginHelp((Player) sender, "MrUltimateShop", 1);
                } else {
                    plugin.sendMessage(sender, "Use /mus help in-game to see available commands");
                }
                return true;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        // Only the first argument is completed; later positions get an empty list.
        if (args.length == 1) {
            List<String> subcommands = Arrays.asList("reload", "shop", "list", "help");
            return subcommands.stream()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .filter(s -> hasPermissionForSubcommand(sender, s))
                    .collect(Collectors.toList());
        }

        return completions;
    }

    /**
     * Mirrors the permission nodes checked in onCommand; help and any other name fall to default
     * and are always offered.
     */
    private boolean hasPermissionForSubcommand(CommandSender sender, String subcommand) {
        switch (subcommand) {
            case "reload":
                return sender.hasPermission("mrultimateshop.reload");
            case "shop":
                return sender.hasPermission("mrultimateshop.shop");
            case "list":
                return sender.hasPermission("mrultimateshop.list");
            default:
                return true;
        }
    }
}
