// Stand-in for the Bukkit API (part of the stand-in server, written for this project): the console, which
// has every permission; what it is sent is printed.
package org.bukkit.command;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) { server.print(message); }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean isOp() { return true; }

    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public Server getServer() { return server; }
}
