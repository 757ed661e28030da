package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.integration.MrCommunityQuestIntegration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manager pre sledovanie štatistík kúpy a predaja hráčov
 */
public class StatisticsManager {
    private final MrUltimateShop plugin;
    private final File statisticsFile;
    private YamlConfiguration statisticsConfig;
    
    // Cache pre rýchly prístup k štatistikám hráčov
    private final Map<UUID, PlayerStatistics> playerStatisticsCache;
    
    /**
     * The file is read once here. Per-player values are taken from it lazily on first access.
     */
    public StatisticsManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.statisticsFile = new File(plugin.getDataFolder(), "statistics.yml");
        this.playerStatisticsCache = new HashMap<>();
        
        loadStatistics();
    }
    
    /**
     * Načíta súbor so štatistikami
     */
    private void loadStatistics() {
        // With no file yet, statistics start empty and the first save creates the file.
        if (!statisticsFile.exists()) {
            statisticsConfig = new YamlConfiguration();
            return;
        }
        
        try {
            statisticsConfig = YamlConfiguration.loadConfiguration(statisticsFile);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not load statistics.yml: " + e.getMessage());
            // If loading fails, statistics start from an empty configuration.
            statisticsConfig = new YamlConfiguration();
        }
    }
    
    /**
     * Uloží štatistiky do súboru
     */
    public synchronized void saveStatistics() {
        try {
            statisticsConfig.save(statisticsFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save statistics.yml: " + e.getMessage());
        }
    }
    
    /**
     * Zaznamená kúpu hráča
     * 
     * @param player Hráč
     * @param item Kúpený item
     * @param quantity Množstvo
     * @param price Celková cena
     */
    public synchronized void recordPurchase(Player player, ItemStack item, int quantity, double price) {
        UUID playerId = player.getUniqueId();
        String playerName = player.getName();
        
        // Aktualizuj cache
        PlayerStatistics stats = getPlayerStatistics(playerId);
        // The cache is updated first. The config is then set from the cached totals, so the file
        // holds running sums rather than single amounts.
        stats.totalItemsPurchased += quantity;
        stats.totalMoneySpent += price;
        
        // Aktualizuj štatistiky pre konkrétny item
        String itemKey = getItemKey(item);
        // Per-material running count. For example, 5 DIAMOND already bought plus a purchase of 3
        // stores 8 under items.DIAMOND.purchased.
        stats.itemPurchaseCount.put(itemKey, stats.itemPurchaseCount.getOrDefault(itemKey, 0L) + quantity);
        stats.itemMoneySpent.put(itemKey, stats.itemMoneySpent.getOrDefault(itemKey, 0.0) + price);
        
        // Ulož do config
        String playerPath = "players." + playerId.toString();
        // The name is rewritten on every record, so the file keeps the most recent name for this
        // UUID.
        statisticsConfig.set(playerPath + ".name", playerName);
        statisticsConfig.set(playerPath + ".total-items-purchased", stats.totalItemsPurchased);
        statisticsConfig.set(playerPath + ".total-money-spent", stats.totalMoneySpent);
        
        statisticsConfig.set(playerPath + ".items." + itemKey + ".purchased", stats.itemPurchaseCount.get(itemKey));
        statisticsConfig.set(playerPath + ".items." + itemKey + ".money-spent", stats.itemMoneySpent.get(itemKey));
        
        // Ulož asynchrónne
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::saveStatistics);
        plugin.getLogManager().logPlayerBuy(player, item, quantity, price);
        
        // Spracuj pre MrCommunityQuestIntegration
        MrCommunityQuestIntegration integration = MrCommunityQuestIntegration.getInstance(plugin);
        // Quest processing runs only after the statistics have been updated and a save has been
        // scheduled.
        if (integration.isEnabled()) {
            integration.processPurchase(player, item, quantity, price);
        }
    }
    
    /**
     * Zaznamená predaj hráča
     * 
     * @param player Hráč
     * @param item Predaný item
     * @param quantity Množstvo
     * @param price Celková cena
     */
    public synchronized void recordSale(Player player, ItemStack item, int quantity, double price) {
        UUID playerId = player.getUniqueId();
        String playerName = player.getName();
        
        // Aktualizuj cache
        PlayerStatistics stats = getPlayerStatistics(playerId);
        stats.totalItemsSold += quantity;
        stats.totalMoneyEarned += price;
        
        // Aktualizuj štatistiky pre konkrétny item
        String itemKey = getItemKey(item);
        // Per-material running count for sales. For example, 10 IRON_INGOT already sold plus a
        // sale of 4 stores 14.
        stats.itemSaleCount.put(itemKey, stats.itemSaleCount.getOrDefault(itemKey, 0L) + quantity);
        stats.itemMoneyEarned.put(itemKey, stats.itemMoneyEarned.getOrDefault(itemKey, 0.0) + price);
        
        // Ulož do config
        String playerPath = "players." + playerId.toString();
        // Only the sale fields and the name are written here. The purchase fields keep whatever
        // values the config already holds.
        statisticsConfig.set(playerPath + ".name", playerName);
        statisticsConfig.set(playerPath + ".total-items-sold", stats.totalItemsSold);
        statisticsConfig.set(playerPath + ".total-money-earned", stats.totalMoneyEarned);
        
        statisticsConfig.set(playerPath + ".items." + itemKey + ".sold", stats.itemSaleCount.get(itemKey));
        statisticsConfig.set(playerPath + ".items." + itemKey + ".money-earned", stats.itemMoneyEarned.get(itemKey));
        
        // Ulož asynchrónne
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::saveStatistics);
        plugin.getLogManager().logPlayerSell(player, item, quantity, price);
        
        // Spracuj pre MrCommunityQuestIntegration
        MrCommunityQuestIntegration integration = MrCommunityQuestIntegration.getInstance(plugin);
        if (integration.isEnabled()) {
            integration.processSale(player, item, quantity, price);
        }
    }
    
    /**
     * Získa kľúč pre item v štatistikách
     * 
     * @param item ItemStack
     * @return Kľúč pre štatistiky
     */
    private String getItemKey(ItemStack item) {
        // A null item is counted under the literal key "null", so every null-item record shares
        // one bucket.
        if (item == null) return "null";
        
        // Kľúč je založený iba na type itemu
        return item.getType().name();
    }
    
    /**
     * Získa alebo vytvorí štatistiky pre hráča
     * 
     * @param playerId UUID hráča
     * @return PlayerStatistics objekt
     */
    private PlayerStatistics getPlayerStatistics(UUID playerId) {
        // Each player's data is read from the config only the first time it is asked for. After
        // that the cached object is the only source, and this class never removes entries.
        return playerStatisticsCache.computeIfAbsent(playerId, this::loadPlayerStatistics);
    }
    
    /**
     * Načíta štatistiky hráča zo súboru
     * 
     * @param playerId UUID hráča
     * @return PlayerStatistics objekt
     */
    private PlayerStatistics loadPlayerStatistics(UUID playerId) {
        // A player with no entry in the file gets all totals at 0 and empty item maps.
        String playerPath = "players." + playerId.toString();
        PlayerStatistics stats = new PlayerStatistics();
        
        // Načítaj základné štatistiky
        stats.totalItemsPurchased = statisticsConfig.getLong(playerPath + ".total-items-purchased", 0L);
        stats.totalItemsSold = statisticsConfig.getLong(playerPath + ".total-items-sold", 0L);
        stats.totalMoneySpent = statisticsConfig.getDouble(playerPath + ".total-money-spent", 0.0);
        stats.totalMoneyEarned = statisticsConfig.getDouble(playerPath + ".total-money-earned", 0.0);
        
        // Načítaj štatistiky konkrétnych itemov
        if (statisticsConfig.contains(playerPath + ".items")) {
            // Every item key gets an entry in all four maps, with missing values read as 0. An
            // item that was only bought therefore still reports 0 sold.
            for (String itemKey : statisticsConfig.getConfigurationSection(playerPath + ".items").getKeys(false)) {
                stats.itemPurchaseCount.put(itemKey, 
                    statisticsConfig.getLong(playerPath + ".items." + itemKey + ".purchased", 0L));
                stats.itemSaleCount.put(itemKey, 
                    statisticsConfig.getLong(playerPath + ".items." + itemKey + ".sold", 0L));
                stats.itemMoneySpent.put(itemKey, 
                    statisticsConfig.getDouble(playerPath + ".items." + itemKey + ".money-spent", 0.0));
                stats.itemMoneyEarned.put(itemKey, 
                    statisticsConfig.getDouble(playerPath + ".items." + itemKey + ".money-earned", 0.0));
            }
        }
        
        return stats;
    }
    
    /**
     * Získa celkový počet itemov zakúpených hráčom
     * 
     * @param player Hráč
     * @return Celkový počet zakúpených itemov
     */
    public long getPlayerTotalPurchasedItems(Player player) {
        // Reading any total may load the player's data into the cache as a side effect.
        return getPlayerStatistics(player.getUniqueId()).totalItemsPurchased;
    }
    
    /**
     * Získa celkový počet itemov predaných hráčom
     * 
     * @param player Hráč
     * @return Celkový počet predaných itemov
     */
    public long getPlayerTotalSoldItems(Player player) {
        return getPlayerStatistics(player.getUniqueId()).totalItemsSold;
    }
    
    /**
     * Získa počet kúpených konkrétnych itemov hráčom
     * 
     * @param player Hráč
     * @param item ItemStack
     * @return Počet kúpených itemov
     */
    public long getPlayerItemPurchaseCount(Player player, ItemStack item) {
        String itemKey = getItemKey(item);
        return getPlayerStatistics(player.getUniqueId()).itemPurchaseCount.getOrDefault(itemKey, 0L);
    }
    
    /**
     * Získa počet predaných konkrétnych itemov hráčom
     * 
     * @param player Hráč
     * @param item ItemStack
     * @return Počet predaných itemov
     */
    public long getPlayerItemSaleCount(Player player, ItemStack item) {
        String itemKey = getItemKey(item);
        return getPlayerStatistics(player.getUniqueId()).itemSaleCount.getOrDefault(itemKey, 0L);
    }
    
    /**
     * Získa celkové zárobky hráča
     * 
     * @param player Hráč
     * @return Celkové zárobky
     */
    public double getPlayerTotalEarnings(Player player) {
        return getPlayerStatistics(player.getUniqueId()).totalMoneyEarned;
    }
    
    /**
     * Získa celkové výdavky hráča
     * 
     * @param player Hráč
     * @return Celkové výdavky
     */
    public double getPlayerTotalSpending(Player player) {
        return getPlayerStatistics(player.getUniqueId()).totalMoneySpent;
    }
    
    /**
     * Získa zárobky hráča za konkrétny item
     * 
     * @param player Hráč
     * @param item ItemStack
     * @return Zárobky za tento item
     */
    public double getPlayerItemEarnings(Player player, ItemStack item) {
        String itemKey = getItemKey(item);
        return getPlayerStatistics(player.getUniqueId()).itemMoneyEarned.getOrDefault(itemKey, 0.0);
    }
    
    /**
     * Získa výdavky hráča za konkrétny item
     * 
     * @param player Hráč
     * @param item ItemStack
     * @return Výdavky za tento item
     */
    public double getPlayerItemSpending(Player player, ItemStack item) {
        String itemKey = getItemKey(item);
        return getPlayerStatistics(player.getUniqueId()).itemMoneySpent.getOrDefault(itemKey, 0.0);
    }
    
    /**
     * Inner class pre uchovávanie štatistík hráča
     */
    private static class PlayerStatistics {
        /**
         * These counters accumulate across all recorded transactions and are copied into the
         * config under players.<uuid>.
         */
        public long totalItemsPurchased = 0;
        public long totalItemsSold = 0;
        public double totalMoneySpent = 0.0;
        public double totalMoneyEarned = 0.0;
        
        /**
         * The keys are material names, or "null" for a null item. Items of the same type with
         * different metadata share one entry.
         */
        public final Map<String, Long> itemPurchaseCount = new HashMap<>();
        public final Map<String, Long> itemSaleCount = new HashMap<>();
        public final Map<String, Double> itemMoneySpent = new HashMap<>();
        public final Map<String, Double> itemMoneyEarned = new HashMap<>();
    }
}
