// Stand-in for the maker's helper library (written for this project from the plug-in's calls): sends a
// player coloured text; each "(!message!)" marker starts a new chat line.
package eu.fenvilix.mrlibcore.messages;

import eu.fenvilix.mrlibcore.utils.MrLibColors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class MrLibMessage {
    public static final String MARKER = "(!message!)";

    private final Plugin plugin;

    public MrLibMessage(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() { return plugin; }

    public void send(Player player, String message) {
        if (player == null || message == null) return;
        for (String line : message.split(java.util.regex.Pattern.quote(MARKER))) {
            if (!line.isBlank()) player.sendMessage(MrLibColors.colorize(line));
        }
    }
}
