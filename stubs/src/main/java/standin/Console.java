// The stand-in server's console (the host's part, written for this project): reads lines, ticks the server
// 20 times a second and runs each line on the main thread between ticks. The words below drive players and
// the world as a game client would; any other line is a console command. "stop" or end of input stops
// the server. Usage: java -cp <stubs jar and its libraries> standin.Console [server folder]
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Console {
    /**
     * The plug-ins the stand-in server provides itself, from standin/plugins/<name>.yml on its class
     * path; the system property standin.without (names, comma-separated) leaves some out.
     */
    private static final String[] BUILTINS = {
        "MrLibCore", "Vault", "MrUltimateEconomy", "MrVoteTrain", "ItemsAdder", "HeadDatabase", "Oraxen", "MrCommunityQuest",
    };

    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public Server getServer() { return server; }

    /** A server in the given folder with the built-in plug-ins loaded (not yet enabled). */
    public static Server newServer(File root, PrintStream out) throws Exception {
        Server server = new Server(root, out);
        List<String> without = Arrays.asList(System.getProperty("standin.without", "").split(","));
        ClassLoader loader = Console.class.getClassLoader();
        for (String name : BUILTINS) {
            if (without.contains(name)) continue;
            try (var yml = loader.getResourceAsStream("standin/plugins/" + name + ".yml")) {
                server.loadPlugin(yml, loader);
            }
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        Server server = newServer(new File(args.length > 0 ? args[0] : ".").getAbsoluteFile(), System.out);
        server.loadPluginJars();
        server.enablePlugins();
        server.print("Done! Type a line (join, as, click, ... or a console command); stop ends the server.");
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        Console console = new Console(server);
        while (true) {
            server.getScheduler().tick();
            // Each pass ticks once and then waits at most 50 ms for a line, and run adds a tick of
            // its own per line, so a burst of input ticks faster than the steady 20 ticks a second
            // a real server keeps.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) continue;
            if (line.trim().equals("stop")) break;
            console.run(line);
        }
        server.print("Stopping the server");
        server.shutdown();
    }

    /** Runs one line, then lets started async work finish and the server tick once. */
    public void run(String line) {
        try {
            execute(line.trim());
        } catch (RuntimeException e) {
            server.log(java.util.logging.Level.WARNING, "Line failed: " + line, e);
        }
        server.getScheduler().awaitAsync();
        server.getScheduler().tick();
        server.getScheduler().awaitAsync();
    }

    private void execute(String line) {
        if (line.isEmpty()) return;
        String[] a = line.split(" +");
        switch (a[0]) {
            case "join" -> {
                server.join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                server.print(a[1] + " joined the game");
            }
            case "quit" -> {
                server.quit(a[1]);
                server.print(a[1] + " left the game");
            }
            case "as" -> player(a[1]).performCommand(rest(line, 2));
            case "chat" -> chat(player(a[1]), rest(line, 2));
            case "give" -> server.dispatchCommand(server.getConsoleSender(), line);
            case "inv" -> printInventory(player(a[1]));
            case "view" -> printView(player(a[1]).getOpenInventory());
            case "click" -> click(player(a[1]), Integer.parseInt(a[2]),
                    a.length > 3 ? ClickType.valueOf(a[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> drag(player(a[1]), Arrays.copyOfRange(a, 2, a.length));
            case "close" -> player(a[1]).closeInventory();
            case "setblock" -> block(a, 1).setType(Material.valueOf(a[4].toUpperCase(Locale.ROOT)));
            case "place" -> place(player(a[1]), block(a, 2));
            case "look" -> look(player(a[1]), block(a, 2));
            case "perm" -> player(a[1]).setPermission(a[2], Boolean.parseBoolean(a[3]));
            case "sneak" -> player(a[1]).setSneaking(a[2].equalsIgnoreCase("on"));
            case "use" -> use(player(a[1]), block(a, 2));
            case "break" -> breakBlock(player(a[1]), block(a, 2));
            case "block" -> printBlock(block(a, 1));
            case "hopper" -> hopper(block(a, 1), block(a, 4));
            case "balance" -> balance(a);
            case "entities" -> {
                for (World w : server.getWorlds()) for (Entity e : w.getEntities()) server.print(e.describe());
            }
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) server.getScheduler().tick();
            }
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private static String rest(String line, int words) {
        String[] parts = line.split(" +", words + 1);
        return parts.length > words ? parts[words] : "";
    }

    private Player player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No online player " + name);
        return p;
    }

    private Block block(String[] a, int from) {
        return server.getWorlds().get(0).getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    // ---- printing -----------------------------------------------------------------------------------

    static String describe(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return "empty";
        StringBuilder b = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta.hasDisplayName()) b.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta.hasLore()) b.append(" lore=").append(String.join(" | ", meta.getLore()));
        return b.toString();
    }

    /** One line for each slot that holds something. */
    private void printSlots(Inventory inventory) {
        ItemStack[] items = inventory.getContents();
        for (int i = 0; i < items.length; i++) if (items[i] != null) server.print("  " + i + ": " + describe(items[i]));
    }

    private void printInventory(Player p) {
        server.print(p.getName() + "'s inventory (hand: slot " + p.getInventory().getHeldItemSlot() + "):");
        printSlots(p.getInventory());
    }

    private void printView(InventoryView view) {
        server.print("View: " + view.getTitle() + " (" + view.getTopInventory().getSize() + " slots)");
        printSlots(view.getTopInventory());
        if (view.getCursor() != null) server.print("  cursor: " + describe(view.getCursor()));
    }

    private void printBlock(Block b) {
        server.print(b.toString());
        if (b.getState() instanceof Container c) printSlots(c.getInventory());
    }

    // ---- players ------------------------------------------------------------------------------------

    /** Chat is fired off the main thread, as in the game; if no listener cancels it, everyone sees it. */
    private void chat(Player p, String text) {
        boolean[] cancelled = {false};
        Thread t = new Thread(() -> {
            AsyncChatEvent modern = new AsyncChatEvent(true, p, Component.text(text));
            server.getPluginManager().callEvent(modern);
            AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, p, text);
            legacy.setCancelled(modern.isCancelled());
            server.getPluginManager().callEvent(legacy);
            cancelled[0] = legacy.isCancelled();
        }, "Async Chat Thread");
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!cancelled[0]) {
            for (Player o : server.getOnlinePlayers()) o.sendMessage("<" + p.getName() + "> " + text);
        }
    }

    private void balance(String[] a) {
        var reg = server.getServicesManager().getRegistration(Economy.class);
        if (reg == null) {
            server.print("No economy is registered");
            return;
        }
        Economy eco = reg.getProvider();
        var who = server.getOfflinePlayer(a[1]);
        if (a.length > 2) {
            eco.withdrawPlayer(who, eco.getBalance(who));
            eco.depositPlayer(who, Double.parseDouble(a[2]));
        }
        server.print(a[1] + " balance: " + String.format(Locale.ROOT, "%.2f", eco.getBalance(who)));
    }

    // ---- inventories --------------------------------------------------------------------------------

    /** A click on a raw slot; if no plug-in cancels it, the game's pick up, put down, swap or shift-move. */
    private void click(Player p, int rawSlot, ClickType type) {
        InventoryView view = p.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, type);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || p.getOpenInventory() != view) return;
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null) {
            // A click outside the view drops the whole cursor stack for any click type, while the
            // game drops only one item on a right click there.
            if (view.getCursor() != null) p.getWorld().dropItemNaturally(p.getLocation(), view.getCursor());
            view.setCursor(null);
            return;
        }
        ItemStack slot = view.getItem(rawSlot);
        ItemStack cursor = view.getCursor();
        if (type.isShiftClick()) {
            if (slot == null) return;
            Inventory other = clicked == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory();
            ItemStack rest = other.addItem(slot.clone()).get(0);
            view.setItem(rawSlot, rest);
        } else if (cursor == null) {
            if (slot == null) return;
            int take = type.isRightClick() ? (slot.getAmount() + 1) / 2 : slot.getAmount();
            ItemStack picked = slot.asQuantity(take);
            slot.setAmount(slot.getAmount() - take);
            view.setItem(rawSlot, slot.getAmount() > 0 ? slot : null);
            view.setCursor(picked);
        } else if (slot == null || slot.isSimilar(cursor)) {
            putFromCursor(view, rawSlot, cursor, type.isRightClick() ? 1 : cursor.getAmount());
            view.setCursor(cursor);
        } else {
            view.setItem(rawSlot, cursor);
            view.setCursor(slot.clone());
        }
    }

    /** Spreads the cursor stack evenly over the slots, if no plug-in cancels the drag. */
    private void drag(Player p, String[] slots) {
        InventoryView view = p.getOpenInventory();
        ItemStack cursor = view.getCursor();
        if (cursor == null) return;
        Set<Integer> raw = new LinkedHashSet<>();
        for (String s : slots) raw.add(Integer.parseInt(s));
        InventoryDragEvent event = new InventoryDragEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        int each = Math.max(1, cursor.getAmount() / raw.size());
        for (int s : raw) {
            ItemStack here = view.getItem(s);
            if (cursor.getAmount() <= 0 || here != null && !here.isSimilar(cursor)) continue;
            putFromCursor(view, s, cursor, each);
        }
        view.setCursor(cursor);
    }

    /** Moves up to limit items of the cursor stack onto the slot, which is empty or holds the same item. */
    private static void putFromCursor(InventoryView view, int rawSlot, ItemStack cursor, int limit) {
        ItemStack here = view.getItem(rawSlot);
        int have = here == null ? 0 : here.getAmount();
        int put = Math.min(Math.min(limit, cursor.getAmount()), cursor.getMaxStackSize() - have);
        view.setItem(rawSlot, cursor.asQuantity(have + put));
        cursor.setAmount(cursor.getAmount() - put);
    }

    /** A hopper's move of one item from the first container to the second. */
    private void hopper(Block from, Block to) {
        if (!(from.getState() instanceof Container src) || !(to.getState() instanceof Container dst)) {
            server.print("Both blocks must be containers");
            return;
        }
        Inventory source = src.getInventory();
        for (int i = 0; i < source.getSize(); i++) {
            ItemStack here = source.getItem(i);
            if (here == null) continue;
            InventoryMoveItemEvent event = new InventoryMoveItemEvent(source, here.asQuantity(1), dst.getInventory());
            server.getPluginManager().callEvent(event);
            if (!event.isCancelled() && dst.getInventory().addItem(event.getItem()).isEmpty()) {
                here.setAmount(here.getAmount() - 1);
                if (here.getAmount() <= 0) source.setItem(i, null);
            }
            return;
        }
    }

    // ---- the world ----------------------------------------------------------------------------------

    /** The player stands two blocks from the block and looks at it. */
    private void look(Player p, Block b) {
        p.teleport(new Location(b.getWorld(), b.getX() + 0.5, b.getY(), b.getZ() + 2.5, 180, 0));
        p.setTargetBlock(b);
    }

    private void use(Player p, Block b) {
        PlayerInteractEvent event = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK,
                p.getInventory().getItemInMainHand(), b);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled() && b.getState() instanceof Container c) p.openInventory(c.getInventory());
    }

    private void place(Player p, Block b) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR || b.getType() != Material.AIR) {
            server.print("Nothing placed");
            return;
        }
        ItemStack used = hand.asQuantity(1);
        b.setType(hand.getType());
        BlockPlaceEvent event = new BlockPlaceEvent(b, used, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            b.setType(Material.AIR);
            return;
        }
        hand.setAmount(hand.getAmount() - 1);
        p.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);
    }

    /** Unless cancelled, the block becomes air and drops itself and what it held. */
    private void breakBlock(Player p, Block b) {
        BlockBreakEvent event = new BlockBreakEvent(b, p);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || b.getType() == Material.AIR) return;
        List<ItemStack> drops = new ArrayList<>();
        if (b.getState() instanceof Container c) for (ItemStack i : c.getInventory().getContents()) if (i != null) drops.add(i);
        // The block drops itself whenever its material is an item, whatever the tool, while the
        // game's drops follow loot tables and tools, so glass, or stone broken by hand, drop
        // nothing there.
        if (b.getType().isItem()) drops.add(new ItemStack(b.getType()));
        b.setType(Material.AIR);
        for (ItemStack drop : drops) b.getWorld().dropItemNaturally(b.getLocation(), drop);
    }
}
