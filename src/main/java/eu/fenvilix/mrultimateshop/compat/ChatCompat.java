package eu.fenvilix.mrultimateshop.compat;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;

/**
 * Chat API compatibility shim.
 *
 * When {@link AsyncChatEvent} is available, its Adventure {@code Component}
 * message is used; otherwise {@link AsyncPlayerChatEvent} with a String
 * message is used.
 *
 * The third callback parameter is a {@code Runnable} that cancels the event
 * on whichever implementation is active.
 */
public final class ChatCompat {

    /**
     * Static helpers only; not meant to be instantiated.
     */
    private ChatCompat() {}

    public static boolean isModernChatAvailable() {
        try {
            // Probes by name, so the class loads even when the Paper event is absent; the check
            // runs again on every register call.
            Class.forName("io.papermc.paper.event.player.AsyncChatEvent");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Register a chat listener that delivers the player, the plain-text
     * message, and a cancel hook. Picks the right event class at runtime.
     */
    public static void register(Plugin plugin, TriConsumer<Player, String, Runnable> callback) {
        if (isModernChatAvailable()) {
            plugin.getServer().getPluginManager().registerEvents(new ModernChatListener(callback), plugin);
        } else {
            plugin.getServer().getPluginManager().registerEvents(new LegacyChatListener(callback), plugin);
        }
    }

    @FunctionalInterface
    public interface TriConsumer<A, B, C> {
        void accept(A first, B second, C third);
    }

    static final class LegacyChatListener implements Listener {
        private final TriConsumer<Player, String, Runnable> callback;
        LegacyChatListener(TriConsumer<Player, String, Runnable> callback) { this.callback = callback; }

        /**
         * LOWEST runs this before other listeners, and ignoreCancelled = false delivers even
         * messages already cancelled. The event can fire off the main thread.
         */
        @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
        public void onChat(AsyncPlayerChatEvent event) {
            callback.accept(event.getPlayer(), event.getMessage(), () -> event.setCancelled(true));
        }
    }

    static final class ModernChatListener implements Listener {
        private final TriConsumer<Player, String, Runnable> callback;
        ModernChatListener(TriConsumer<Player, String, Runnable> callback) { this.callback = callback; }

        @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
        public void onChat(AsyncChatEvent event) {
            // Plain-text serialization drops colours, hover and click data, so the callback sees
            // the same kind of String on both paths.
            String plain = PlainTextComponentSerializer.plainText().serialize(event.message());
            callback.accept(event.getPlayer(), plain, () -> event.setCancelled(true));
        }
    }
}
