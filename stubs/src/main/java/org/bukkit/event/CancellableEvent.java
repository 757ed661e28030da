// Part of the stand-in server (written for this project): the cancel flag shared by its cancellable events.
package org.bukkit.event;

public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    protected CancellableEvent() {
        super(false);
    }

    protected CancellableEvent(boolean async) {
        super(async);
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
