// Stand-in for the Bukkit API (part of the stand-in server, written for this project).
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);

    Server getServer();
}
