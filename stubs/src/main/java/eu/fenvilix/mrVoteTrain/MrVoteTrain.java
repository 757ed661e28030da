// Stand-in for the MrVoteTrain plug-in (written for this project from the shop plug-in's calls): vote
// bodies per player. Console: votebodies <player> [amount] prints or sets them.
package eu.fenvilix.mrVoteTrain;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class MrVoteTrain extends JavaPlugin {
    private static MrVoteTrain instance;
    private final Map<UUID, Integer> bodies = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;
    }

    public static MrVoteTrain getInstance() { return instance; }

    public int getVoteBodies(OfflinePlayer player) {
        return bodies.getOrDefault(player.getUniqueId(), 0);
    }

    public void addVoteBodies(OfflinePlayer player, int amount) {
        bodies.merge(player.getUniqueId(), amount, Integer::sum);
    }

    public void removeVoteBodies(OfflinePlayer player, int amount) {
        bodies.merge(player.getUniqueId(), -amount, Integer::sum);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) return false;
        OfflinePlayer player = getServer().getOfflinePlayer(args[0]);
        if (args.length > 1) bodies.put(player.getUniqueId(), Integer.parseInt(args[1]));
        sender.sendMessage(args[0] + " vote bodies: " + getVoteBodies(player));
        return true;
    }
}
