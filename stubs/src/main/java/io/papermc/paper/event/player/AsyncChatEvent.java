// Stand-in for the Paper API (part of the stand-in server, written for this project): the chat event with
// an Adventure message, fired off the main thread.
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

public class AsyncChatEvent extends CancellableEvent {
    private final Player player;
    private Component message;

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(async);
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() { return player; }
    public Component message() { return message; }
    public void message(Component message) { this.message = message; }
}
