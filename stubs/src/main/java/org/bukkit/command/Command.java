// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a command a
// plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;
    private final String usage;
    private final String permission;

    public Command(String name, List<String> aliases, String usage, String permission) {
        this.name = name;
        this.aliases = new ArrayList<>(aliases);
        this.usage = usage == null ? "/" + name : usage;
        this.permission = permission;
    }

    public String getName() { return name; }
    public String getLabel() { return name; }
    public List<String> getAliases() { return aliases; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
}
