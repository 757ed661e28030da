/*
 * Appends one timestamped text line per chest-shop event to a log file in the plugin's data
 * folder. The events are shop creation and removal, trades, editor and supplementer actions, price
 * and item changes, team changes and inventory access. The constructor picks the file name from
 * the Logging.file setting and creates the file if it is missing. Each public method checks
 * Logging.enabled, builds its line with String.format and the shared date format, and passes it to
 * writeToLog, which opens the file in append mode for every entry.
 */
package eu.fenvilix.mrultimateshop.chestshop;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ChestShopLogManager {

    private final MrUltimateShop plugin;
    private final File logFile;
    /**
     * Produces the bracketed timestamp that starts every entry, in the JVM's default time zone.
     */
    private final SimpleDateFormat dateFormat;

    public ChestShopLogManager(MrUltimateShop plugin) {
        this.plugin = plugin;

        // A missing setting yields "log.log", the same as an explicit "log.log".
        String logFileName = plugin.getConfigManager().getConfig().getString("Logging.file", "log.log");
        // Exactly "log.log" is redirected to "chestlog.log", so chest-shop entries get their own
        // file unless some other name is configured; any other name is used as given.
        if (logFileName.equals("log.log")) {
            logFileName = "chestlog.log";
        }

        this.logFile = new File(plugin.getDataFolder(), logFileName);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Creating the file here is best effort: a failure only produces a warning, and writeToLog
        // still tries later, because FileWriter creates a missing file when it can.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create " + logFileName + ": " + e.getMessage());
            }
        }
    }

    public void logShopCreated(Player player, Location location) {
        // The setting is read on every call, so changing Logging.enabled in the loaded config
        // takes effect without rebuilding this object.
        if (!isLoggingEnabled()) return;

        // Yields e.g. "[<time>] SHOP_CREATE: <name> created shop at (world: 10,64,-4)".
        String logEntry = String.format("[%s] SHOP_CREATE: %s created shop at %s",
                dateFormat.format(new Date()),
                player.getName(),
                locationToString(location));
        writeToLog(logEntry);
    }

    public void logShopDestroyed(Player player, Location location) {
        if (!isLoggingEnabled()) return;

        String logEntry = String.format("[%s] SHOP_DESTROY: %s destroyed shop at %s",
                dateFormat.format(new Date()),
                player.getName(),
                locationToString(location));
        writeToLog(logEntry);
    }

    public void logShopBuy(Player buyer, Location shopLocation, ItemStack item, int quantity, double price, double tax, String economyType) {
        if (!isLoggingEnabled()) return;

        // Price and tax are both formatted by the economy manager with the shop's economy type, so
        // the entry uses the same money text as that economy.
        String priceStr = plugin.getEconomyManager().format(price, economyType);
        String taxStr = plugin.getEconomyManager().format(tax, economyType);

        // %dx puts the quantity before the material, so 16 of STONE gives "16x STONE"; only the
        // item type is recorded, not its display name or meta.
        String logEntry = String.format("[%s] SHOP_BUY: %s bought %dx %s for %s (tax: %s) at %s",
                dateFormat.format(new Date()),
                buyer.getName(),
                quantity,
                item.getType().name(),
                priceStr,
                taxStr,
                locationToString(shopLocation));
        writeToLog(logEntry);
    }

    /**
     * Same layout as logShopBuy, with the SHOP_SELL tag and the verb "sold".
     */
    public void logShopSell(Player seller, Location shopLocation, ItemStack item, int quantity, double price, double tax, String economyType) {
        if (!isLoggingEnabled()) return;

        String priceStr = plugin.getEconomyManager().format(price, economyType);
        String taxStr = plugin.getEconomyManager().format(tax, economyType);

        String logEntry = String.format("[%s] SHOP_SELL: %s sold %dx %s for %s (tax: %s) at %s",
                dateFormat.format(new Date()),
                seller.getName(),
                quantity,
                item.getType().name(),
                priceStr,
                taxStr,
                locationToString(shopLocation));
        writeToLog(logEntry);
    }

    public void logEditorAction(Player editor, Location shopLocation, String action, String details) {
        if (!isLoggingEnabled()) return;

        // The role label is fixed to EDITOR, e.g. "EDITOR_ACTION: <name> (EDITOR) <action> at
        // (world: 1,2,3) - <details>".
        String logEntry = String.format("[%s] EDITOR_ACTION: %s (%s) %s at %s - %s",
                dateFormat.format(new Date()),
                editor.getName(),
                "EDITOR",
                action,
                locationToString(shopLocation),
                details);
        writeToLog(logEntry);
    }

    public void logSupplementerAction(Player supplementer, Location shopLocation, String action, String details) {
        if (!isLoggingEnabled()) return;

        // Same layout as editor entries, with the SUPPLEMENTER tag and label.
        String logEntry = String.format("[%s] SUPPLEMENTER_ACTION: %s (%s) %s at %s - %s",
                dateFormat.format(new Date()),
                supplementer.getName(),
                "SUPPLEMENTER",
                action,
                locationToString(shopLocation),
                details);
        writeToLog(logEntry);
    }

    public void logPriceChange(Player player, Location shopLocation, String priceType, Double oldPrice, Double newPrice, String economyType) {
        if (!isLoggingEnabled()) return;

        // A null price means that side of the shop is disabled, so it is written as the text
        // "null" and never passed to the formatter; the owner menu's right-click toggle logs such
        // null-to-0.0 and back transitions.
        String oldPriceStr = oldPrice != null ? plugin.getEconomyManager().format(oldPrice, economyType) : "null";
        String newPriceStr = newPrice != null ? plugin.getEconomyManager().format(newPrice, economyType) : "null";

        String logEntry = String.format("[%s] PRICE_CHANGE: %s changed %s price from %s to %s at %s",
                dateFormat.format(new Date()),
                player.getName(),
                priceType,
                oldPriceStr,
                newPriceStr,
                locationToString(shopLocation));
        writeToLog(logEntry);
    }

    public void logItemChange(Player player, Location shopLocation, ItemStack oldItem, ItemStack newItem) {
        if (!isLoggingEnabled()) return;

        // A null item is logged as "null"; otherwise only the material name is kept.
        String oldItemStr = oldItem != null ? oldItem.getType().name() : "null";
        String newItemStr = newItem != null ? newItem.getType().name() : "null";

        String logEntry = String.format("[%s] ITEM_CHANGE: %s changed trade item from %s to %s at %s",
                dateFormat.format(new Date()),
                player.getName(),
                oldItemStr,
                newItemStr,
                locationToString(shopLocation));
        writeToLog(logEntry);
    }

    public void logTeamAction(Player player, Location shopLocation, String action, String targetPlayer, String role, boolean isGlobal) {
        if (!isLoggingEnabled()) return;

        String scope = isGlobal ? "GLOBAL" : "SHOP";
        // The action fills both the tag and the verb: "add" with isGlobal true gives "TEAM_ADD:
        // <player> add <target> (<role>) GLOBAL at ...", so action must not be null.
        String logEntry = String.format("[%s] TEAM_%s: %s %s %s (%s) %s at %s",
                dateFormat.format(new Date()),
                action.toUpperCase(),
                player.getName(),
                action.toLowerCase(),
                targetPlayer,
                role,
                scope,
                locationToString(shopLocation));
        writeToLog(logEntry);
    }

    public void logInventoryAccess(Player player, Location shopLocation, String action) {
        if (!isLoggingEnabled()) return;

        String logEntry = String.format("[%s] INVENTORY_ACCESS: %s %s shop inventory at %s",
                dateFormat.format(new Date()),
                player.getName(),
                action,
                locationToString(shopLocation));
        writeToLog(logEntry);
    }

    private String locationToString(Location location) {
        // A null location, or a location whose world is null, prints "unknown"; block coordinates
        // floor the position, so x = 10.7 and z = -3.2 become 10 and -4.
        if (location == null) return "unknown";
        return String.format("(%s: %d,%d,%d)",
                location.getWorld() != null ? location.getWorld().getName() : "unknown",
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ());
    }

    private boolean isLoggingEnabled() {
        // The default is true, so logging stays on unless the setting is explicitly false.
        return plugin.getConfigManager().getConfig().getBoolean("Logging.enabled", true);
    }

    private void writeToLog(String entry) {
        // The file is opened in append mode once per entry, so no handle stays open between calls;
        // try-with-resources closes the writer even when the write throws.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(entry + "\n");
            writer.flush();
        } catch (IOException e) {
            // Write failures only reach the server log, so a broken log file does not interrupt
            // the shop action that triggered the entry.
            plugin.getLogger().warning("Could not write to " + logFile.getName() + ": " + e.getMessage());
        }
    }
}
