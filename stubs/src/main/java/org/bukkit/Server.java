// Stand-in for the Paper/Bukkit server (written for this project): loads plug-ins from their plugin.yml,
// enables them in dependency order, runs their commands, events and tasks, keeps the players and the world,
// and prints what players are sent and the log. The console (standin.Console) drives it.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File root;
    private final PrintStream out;
    private final Logger logger = new Logger("Server", null) { };
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler;
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final List<World> worlds = new ArrayList<>(List.of(new World("world")));
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<Plugin> enabled = new ArrayList<>();
    private volatile Thread mainThread = Thread.currentThread();

    /** root is the server folder (plug-ins in root/plugins); out receives everything printed. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                log(r.getLevel(), r.getMessage(), r.getThrown());
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        scheduler = new BukkitScheduler((task, e) -> log(Level.WARNING, "Task #" + task.getTaskId() + " for "
                + task.getOwner().getDescription().getFullName() + " generated an exception", e));
        ConfigurationSerialization.registerClass(ItemStack.class, "org.bukkit.inventory.ItemStack");
        Bukkit.setServer(this);
        for (World w : worlds) w.load(blocksFile(w));
    }

    public String getName() { return "Paper"; }
    public String getVersion() { return "stand-in (MC: 1.21)"; }
    public String getBukkitVersion() { return "1.21-R0.1-SNAPSHOT"; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    /**
     * The thread that built this Server counts as the main thread.
     */
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    /** Prints one line with its colour codes taken out. */
    public void print(String text) {
        synchronized (out) {
            out.println(ChatColor.stripColor(text));
            out.flush();
        }
    }

    public void log(Level level, String message, Throwable thrown) {
        StringBuilder b = new StringBuilder("[" + level.getName() + "] " + message);
        if (thrown != null) {
            StringWriter w = new StringWriter();
            thrown.printStackTrace(new PrintWriter(w));
            b.append('\n').append(w.toString().trim());
        }
        print(b.toString());
    }

    // ---- plug-ins -----------------------------------------------------------------------------------

    /** Loads a plug-in from its plugin.yml; its classes and resources come from the given loader. */
    public Plugin loadPlugin(InputStream pluginYml, ClassLoader loader) throws Exception {
        return load(new PluginDescriptionFile(pluginYml), loader);
    }

    /** Loads every jar in root/plugins. */
    public void loadPluginJars() throws Exception {
        File[] jars = new File(root, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Plug-ins get onLoad in jar file name order, as each jar is read; the server instead
        // sorts them by dependency before any onLoad runs.
        Arrays.sort(jars);
        for (File jar : jars) {
            try (JarFile jf = new JarFile(jar)) {
                if (jf.getEntry("plugin.yml") == null) continue;
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                try (InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
                    loadPlugin(in, loader);
                }
            }
        }
    }

    private Plugin load(PluginDescriptionFile desc, ClassLoader loader) throws Exception {
        JavaPlugin plugin = (JavaPlugin) Class.forName(desc.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, desc, new File(new File(root, "plugins"), desc.getName()), loader);
        pluginManager.addPlugin(plugin);
        desc.getCommands().forEach((name, info) -> {
            @SuppressWarnings("unchecked")
            List<String> aliases = info.get("aliases") instanceof List ? (List<String>) info.get("aliases") : List.of();
            PluginCommand c = new PluginCommand(name, (String) info.get("usage"), (String) info.get("permission"), plugin);
            // Only the bare name and its aliases are registered, and the first plug-in to claim
            // one keeps it; the server also registers each under plugin:name as a fallback.
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), c);
            for (String a : aliases) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c);
        });
        plugin.onLoad();
        return plugin;
    }

    /** Enables the loaded plug-ins, each after those it depends on, then fires the server load event. */
    public void enablePlugins() {
        List<Plugin> todo = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        while (!todo.isEmpty()) {
            Plugin next = null;
            for (Plugin p : todo) {
                boolean ready = true;
                for (String d : concat(p.getDescription().getDepend(), p.getDescription().getSoftDepend())) {
                    for (Plugin q : todo) if (q != p && q.getName().equals(d)) ready = false;
                }
                if (ready) {
                    next = p;
                    break;
                }
            }
            if (next == null) next = todo.get(0);
            todo.remove(next);
            boolean missing = false;
            // The server refuses to load a plug-in with an unknown dependency, so its onLoad never
            // runs; here onLoad has already run and only enabling is skipped.
            for (String d : next.getDescription().getDepend()) {
                if (!pluginManager.isPluginEnabled(d)) {
                    logger.severe("Could not load '" + next.getName() + "': unknown or disabled dependency " + d);
                    missing = true;
                }
            }
            if (missing) continue;
            pluginManager.enablePlugin(next);
            if (next.isEnabled()) enabled.add(next);
        }
        pluginManager.callEvent(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> l = new ArrayList<>(a);
        l.addAll(b);
        return l;
    }

    /** Disables the plug-ins in reverse order, lets the players go and saves the worlds. */
    public void shutdown() {
        for (int i = enabled.size() - 1; i >= 0; i--) pluginManager.disablePlugin(enabled.get(i));
        enabled.clear();
        for (Player p : getOnlinePlayers()) quit(p.getName());
        scheduler.shutdown();
        for (World w : worlds) {
            try {
                w.save(blocksFile(w));
            } catch (java.io.IOException e) {
                log(Level.SEVERE, "Could not save world " + w.getName(), e);
            }
        }
    }

    private File blocksFile(World w) {
        return new File(new File(root, w.getName()), "blocks.yml");
    }

    // ---- commands -----------------------------------------------------------------------------------

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line ("/" optional) as the sender; plug-in commands first, then the server's give. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = getPluginCommand(label);
        if (command != null && command.getPlugin().isEnabled()) {
            try {
                return command.execute(sender, label, args);
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                        + command.getPlugin().getDescription().getFullName(), t);
                sender.sendMessage("An internal error occurred while attempting to perform this command");
                return false;
            }
        }
        // Of the game's own commands only give exists here; any other vanilla command is answered
        // as unknown.
        if (label.equals("give") || label.equals("minecraft:give")) return give(sender, args);
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    /** What a tab press would offer for the line typed so far. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) return List.of();
        List<String> result = command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    /** The game's give: give player item [amount]; what does not fit is dropped at the player's feet. */
    private boolean give(CommandSender sender, String[] args) {
        if (!sender.isOp()) {
            sender.sendMessage("Unknown or incomplete command");
            return false;
        }
        Player target = args.length > 0 ? getPlayerExact(args[0]) : null;
        Material type = args.length > 1 ? Material.matchMaterial(args[1]) : null;
        if (target == null || type == null || !type.isItem()) {
            sender.sendMessage(target == null ? "No player was found" : "Unknown item");
            return false;
        }
        // A non-numeric amount throws NumberFormatException out of dispatchCommand, outside its
        // try, and an amount of zero or less gives nothing yet still reports it; the game answers
        // both with an error message.
        int amount = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        for (int left = amount; left > 0; left -= type.getMaxStackSize()) {
            ItemStack item = new ItemStack(type, Math.min(left, type.getMaxStackSize()));
            target.getInventory().addItem(item).values().forEach(rest -> target.getWorld().dropItemNaturally(target.getLocation(), rest));
        }
        sender.sendMessage("Gave " + amount + " [" + type.name().toLowerCase(Locale.ROOT) + "] to " + target.getName());
        return true;
    }

    // ---- players and worlds -------------------------------------------------------------------------

    public Player join(String name, boolean op) {
        Player p = getOfflinePlayer(name) instanceof Player known ? known : null;
        if (p == null) {
            p = new Player(this, name, new Location(getWorlds().get(0), 0.5, 64, 0.5));
            players.put(p.getUniqueId(), p);
        }
        if (p.isOnline()) return p;
        p.setOp(op);
        p.setOnline(true);
        p.getWorld().addEntity(p);
        return p;
    }

    public void quit(String name) {
        Player p = getPlayerExact(name);
        if (p == null) return;
        p.closeInventory();
        p.setOnline(false);
        p.getWorld().removeEntity(p);
    }

    public Collection<Player> getOnlinePlayers() {
        List<Player> online = new ArrayList<>();
        for (Player p : players.values()) if (p.isOnline()) online.add(p);
        return online;
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** An online player by exact name, else the one whose name starts with it. */
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Returns the first online player, in join order, whose name starts with the text; the
        // server instead picks the prefix match closest in length.
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    public Player getPlayer(UUID id) {
        Player p = players.get(id);
        return p != null && p.isOnline() ? p : null;
    }

    /** A player never seen here is an offline player with only its id (and name, when asked by name). */
    private record Unknown(String getName, UUID getUniqueId) implements OfflinePlayer {
        @Override public boolean isOnline() { return false; }
        @Override public Player getPlayer() { return null; }
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = players.get(id);
        return p != null ? p : new Unknown(null, id);
    }

    /** A player who has joined since the server started, online or not; else null. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        for (Player p : players.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = getOfflinePlayerIfCached(name);
        // No profile service is asked; a name not seen here gets its id from Player.offlineUuid,
        // whereas an online-mode server may look the id up.
        return known != null ? known : new Unknown(name, Player.offlineUuid(name));
    }

    public World getWorld(String name) {
        for (World w : worlds) if (w.getName().equals(name)) return w;
        return null;
    }

    public List<World> getWorlds() { return new ArrayList<>(worlds); }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }
}
