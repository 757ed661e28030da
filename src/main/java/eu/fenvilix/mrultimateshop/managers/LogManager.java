package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Simple log manager for player transactions
 * Logs buy and sell transactions to log.log file
 */
public class LogManager {
    private final MrUltimateShop plugin;
    private final File logFile;
    private final SimpleDateFormat dateFormat;
    
    public LogManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        // Entries are appended to log.log in the plugin data folder.
        this.logFile = new File(plugin.getDataFolder(), "log.log");
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        // Create log file if it doesn't exist
        if (!logFile.exists()) {
            try {
                // Creation failure is ignored because the append writer below creates the file
                // when it opens.
                logFile.createNewFile();
            } catch (IOException e) {
                // Failures are ignored
            }
        }
    }
    
    /**
     * Log a player buy transaction
     * @param player The player who bought the item
     * @param item The item that was bought
     * @param quantity The amount bought
     * @param price The price paid
     */
    public void logPlayerBuy(Player player, ItemStack item, int quantity, double price) {
        // Both buy and sell logging default to on when the key is missing.
        if (!plugin.getConfig().getBoolean("MrUltimateShop.Logging.Player-Buys", true)) {
            return;
        }
        
        // Always written with "$" and two decimals regardless of economy type. Only the material
        // name is logged, not item meta.
        String logEntry = String.format("[%s] BUY: %s bought %dx %s for $%.2f",
                dateFormat.format(new Date()),
                player.getName(),
                quantity,
                item.getType().name(),
                price);
        
        writeToLog(logEntry);
    }
    
    /**
     * Log a player sell transaction
     * @param player The player who sold the item
     * @param item The item that was sold
     * @param quantity The amount sold
     * @param price The amount earned
     */
    public void logPlayerSell(Player player, ItemStack item, int quantity, double price) {
        if (!plugin.getConfig().getBoolean("MrUltimateShop.Logging.Player-Sells", true)) {
            return;
        }
        
        String logEntry = String.format("[%s] SELL: %s sold %dx %s for $%.2f",
                dateFormat.format(new Date()),
                player.getName(),
                quantity,
                item.getType().name(),
                price);
        
        writeToLog(logEntry);
    }
    
    /**
     * Write log entry to file
     * @param entry The log entry to write
     */
    private void writeToLog(String entry) {
        // The file is opened in append mode and closed for each entry. Any write failure is
        // dropped, so logging never interrupts a transaction.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(entry + "\n");
            writer.flush();
        } catch (IOException e) {
            // Failures are ignored
        }
    }
}
