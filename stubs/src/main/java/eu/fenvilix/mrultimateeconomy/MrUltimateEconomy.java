// Stand-in for the maker's economy plug-in (written for this project from the shop plug-in's calls): it
// serves MrUltimateEconomyAPI while enabled. Console: currency <player> <currency> [amount] prints or sets
// a balance.
package eu.fenvilix.mrultimateeconomy;

import eu.fenvilix.mrultimateeconomy.api.MrUltimateEconomyAPI;

import java.util.Locale;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class MrUltimateEconomy extends JavaPlugin {
    @Override
    public void onEnable() {
        MrUltimateEconomyAPI.setInstance(new MrUltimateEconomyAPI());
    }

    @Override
    public void onDisable() {
        MrUltimateEconomyAPI.setInstance(null);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2) return false;
        MrUltimateEconomyAPI api = MrUltimateEconomyAPI.getInstance();
        OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
        if (args.length > 2) {
            api.take(player, args[1], api.getBalance(player, args[1]));
            api.give(player, args[1], Double.parseDouble(args[2]));
        }
        sender.sendMessage(args[0] + " " + args[1] + ": " + String.format(Locale.ROOT, "%.2f", api.getBalance(player, args[1])));
        return true;
    }
}
