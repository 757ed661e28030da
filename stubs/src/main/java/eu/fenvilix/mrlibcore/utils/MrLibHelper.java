// Stand-in for the maker's helper library (written for this project from the plug-in's calls): help pages
// that plug-ins register by name, shown a page of five commands at a time.
package eu.fenvilix.mrlibcore.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class MrLibHelper {
    private static final int PAGE_SIZE = 5;
    private static final Map<String, List<CommandInfo>> HELP = new LinkedHashMap<>();

    private MrLibHelper() { }

    public static class CommandInfo {
        private final String command;
        private final String description;
        private final String example;

        public CommandInfo(String command, String description, String example) {
            this.command = command;
            this.description = description;
            this.example = example;
        }

        public String getCommand() { return command; }
        public String getDescription() { return description; }
        public String getExample() { return example; }
    }

    public static void registerPluginCommands(Plugin plugin, String name, List<CommandInfo> commands) {
        HELP.put(name, new ArrayList<>(commands));
    }

    public static void showRegisteredPlugins(Player player) {
        player.sendMessage(MrLibColors.colorize("&8&m-----&r &dHelp &8&m-----"));
        for (String name : HELP.keySet()) {
            player.sendMessage(MrLibColors.colorize("&d" + name + " &8- &f" + HELP.get(name).size() + " commands"));
        }
    }

    public static void showPluginHelp(Player player, String name, int page) {
        String key = null;
        for (String k : HELP.keySet()) if (k.equalsIgnoreCase(name)) key = k;
        if (key == null) {
            player.sendMessage(MrLibColors.colorize("&cNo help found for " + name + "."));
            return;
        }
        List<CommandInfo> all = HELP.get(key);
        int pages = Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (page < 1 || page > pages) {
            player.sendMessage(MrLibColors.colorize("&cPage " + page + " does not exist (1-" + pages + ")."));
            return;
        }
        player.sendMessage(MrLibColors.colorize("&8&m-----&r &d" + key + " Help &8(&f" + page + "/" + pages + "&8) &8&m-----"));
        for (CommandInfo c : all.subList((page - 1) * PAGE_SIZE, Math.min(all.size(), page * PAGE_SIZE))) {
            player.sendMessage(MrLibColors.colorize("&d" + c.getCommand() + " &8- &f" + c.getDescription()));
            player.sendMessage(MrLibColors.colorize("  &7Example: " + c.getExample()));
        }
    }

    /** Forgets every page; the library does so when it is enabled. */
    public static void reset() { HELP.clear(); }
}
