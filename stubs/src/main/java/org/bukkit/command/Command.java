// Stand-in for the Bukkit API (part of the stand-in server, written for this project): a command a
// plug-in declares in its plugin.yml.
package org.bukkit.command;

public class Command {
    private final String name;
    private final String usage;
    private final String permission;

    public Command(String name, String usage, String permission) {
        this.name = name;
        this.usage = usage == null ? "/" + name : usage;
        this.permission = permission;
    }

    public String getName() { return name; }
    public String getUsage() { return usage; }
    public String getPermission() { return permission; }
}
