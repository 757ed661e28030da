// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
