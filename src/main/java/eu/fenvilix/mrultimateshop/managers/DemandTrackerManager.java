package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manages demand and supply data for dynamic pricing
 * Tracks item purchases and sales to adjust prices based on market demand
 */
public class DemandTrackerManager {
    
    private final MrUltimateShop plugin;
    private FileConfiguration trackerConfig;
    private File trackerFile;
    /**
     * Cache of demand entries keyed by the string from getItemKey; it is the only source for
     * prices and is written to tracker.yml under "Items".
     */
    private final Map<String, DemandData> demandCache;
    
    /**
     * Loading here fills the cache before any price lookup can run.
     */
    public DemandTrackerManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.demandCache = new HashMap<>();
        loadTrackerData();
    }
    
    /**
     * Load tracker data from tracker.yml
     */
    private void loadTrackerData() {
        trackerFile = new File(plugin.getDataFolder(), "tracker.yml");
        
        // A missing file is created and given an empty Items section. If creation fails,
        // trackerConfig stays unset and every later save returns early.
        if (!trackerFile.exists()) {
            try {
                trackerFile.createNewFile();
                trackerConfig = new YamlConfiguration();
                saveTrackerData();
            } catch (IOException e) {
                plugin.getLogger().warning("Could not create tracker.yml: " + e.getMessage());
                return;
            }
        }
        
        // Reloading from disk replaces any config object held before.
        trackerConfig = YamlConfiguration.loadConfiguration(trackerFile);
        loadDemandDataFromConfig();
    }
    
    /**
     * Load demand data from configuration
     */
    private void loadDemandDataFromConfig() {
        // Clearing first makes the cache mirror the file exactly, so entries recorded since the
        // last save are dropped.
        demandCache.clear();
        
        if (trackerConfig.contains("Items")) {
            ConfigurationSection itemsSection = trackerConfig.getConfigurationSection("Items");
            // An "Items" key holding a plain value instead of a section loads nothing.
            if (itemsSection == null) return;
            
            for (String itemKey : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemKey);
                // Non-section children of Items are skipped rather than failing the load.
                if (itemSection == null) continue;
                
                DemandData data = new DemandData();
                // These defaults match the DemandData field defaults, so missing keys behave like
                // a fresh entry.
                data.buyCount = itemSection.getLong("BuyCount", 0);
                data.sellCount = itemSection.getLong("SellCount", 0);
                data.lastBuyPrice = itemSection.getDouble("LastBuyPrice", 0.0);
                data.lastSellPrice = itemSection.getDouble("LastSellPrice", 0.0);
                data.buyPriceMultiplier = itemSection.getDouble("BuyPriceMultiplier", 1.0);
                data.sellPriceMultiplier = itemSection.getDouble("SellPriceMultiplier", 1.0);
                // A missing LastUpdate counts as "now", so no decay applies right after loading.
                data.lastUpdate = itemSection.getLong("LastUpdate", System.currentTimeMillis());
                
                demandCache.put(itemKey, data);
            }
        }
    }
    
    /**
     * Save tracker data to configuration
     */
    public void saveTrackerData() {
        // No-op when loading could not create the file.
        if (trackerConfig == null || trackerFile == null) return;
        
        // Clear existing items section
        trackerConfig.set("Items", null);
        
        // Rebuilt from the cache on every save, so keys removed from the cache also disappear from
        // the file.
        ConfigurationSection itemsSection = trackerConfig.createSection("Items");
        
        for (Map.Entry<String, DemandData> entry : demandCache.entrySet()) {
            String itemKey = entry.getKey();
            DemandData data = entry.getValue();
            
            ConfigurationSection itemSection = itemsSection.createSection(itemKey);
            itemSection.set("BuyCount", data.buyCount);
            itemSection.set("SellCount", data.sellCount);
            itemSection.set("LastBuyPrice", data.lastBuyPrice);
            itemSection.set("LastSellPrice", data.lastSellPrice);
            itemSection.set("BuyPriceMultiplier", data.buyPriceMultiplier);
            itemSection.set("SellPriceMultiplier", data.sellPriceMultiplier);
            itemSection.set("LastUpdate", data.lastUpdate);
        }
        
        try {
            // The whole file is rewritten each time.
            trackerConfig.save(trackerFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save tracker.yml: " + e.getMessage());
        }
    }
    
    /**
     * Record a buy transaction
     */
    public void recordBuyTransaction(ItemStack item, double price, int quantity) {
        recordBuyTransaction(item, price, quantity, null);
    }
    
    public void recordBuyTransaction(ItemStack item, double price, int quantity, String originalIdentifier) {
        // Null or AIR items, or buy-price demand disabled, record nothing.
        if (!isTrackingEnabled(true) || !shouldTrackItem(item)) return;
        
        String itemKey = getItemKey(item, originalIdentifier);
        // The first trade of an item creates its entry with both multipliers at 1.0.
        DemandData data = demandCache.computeIfAbsent(itemKey, k -> new DemandData());
        
        // Update buy data
        data.buyCount += quantity;
        // Stored and persisted only; pricing in this class reads the multipliers, not this value.
        data.lastBuyPrice = price;
        data.lastUpdate = System.currentTimeMillis();
        
        // Apply gradual price increase for buy prices
        applyGradualPriceChange(itemKey, data, true, quantity);
        
        // Save periodically
        if (data.buyCount % 10 == 0) { // Save whenever the count reaches a multiple of 10
            // The count grows by quantity, so this fires only when the total lands exactly on a
            // multiple of 10. Buying 4 at a time from 0 gives 4, 8, 12, 16, 20 and saves at 20.
            // Buying 64 at a time first saves at 320.
            saveTrackerData();
        }
    }
    
    /**
     * Record a sell transaction
     */
    public void recordSellTransaction(ItemStack item, double price, int quantity) {
        recordSellTransaction(item, price, quantity, null);
    }
    
    public void recordSellTransaction(ItemStack item, double price, int quantity, String originalIdentifier) {
        if (!isTrackingEnabled(false) || !shouldTrackItem(item)) return;
        
        String itemKey = getItemKey(item, originalIdentifier);
        DemandData data = demandCache.computeIfAbsent(itemKey, k -> new DemandData());
        
        // Update sell data
        data.sellCount += quantity;
        data.lastSellPrice = price;
        data.lastUpdate = System.currentTimeMillis();
        
        // Apply gradual price reduction for sell prices
        applyGradualPriceChange(itemKey, data, false, quantity);
        
        // Save periodically
        if (data.sellCount % 10 == 0) { // Save whenever the count reaches a multiple of 10
            // Same landing rule as for buys, using the sell count.
            saveTrackerData();
        }
    }
    
    /**
     * Get dynamic buy price based on demand
     */
    public double getDynamicBuyPrice(ItemStack item, double basePrice) {
        return getDynamicBuyPrice(item, basePrice, null);
    }
    
    public double getDynamicBuyPrice(ItemStack item, double basePrice, String originalIdentifier) {
        return getDynamicBuyPrice(item, basePrice, originalIdentifier, null);
    }
    
    public double getDynamicBuyPrice(ItemStack item, double basePrice, String originalIdentifier, String economyType) {
        // Untracked items, and items never traded, get the base price unchanged.
        if (!isTrackingEnabled(true) || !shouldTrackItem(item)) return basePrice;
        
        String itemKey = getItemKey(item, originalIdentifier);
        // Uses get rather than computeIfAbsent, so looking up a price never creates an entry.
        DemandData data = demandCache.get(itemKey);
        
        if (data == null) return basePrice;
        
        // Apply decay before calculating price
        applyPriceDecayToItem(data);
        
        // For example, base 100 with multiplier 1.02 returns 102.
        return basePrice * data.buyPriceMultiplier;
    }
    
    /**
     * Get dynamic sell price based on demand
     */
    public double getDynamicSellPrice(ItemStack item, double basePrice) {
        return getDynamicSellPrice(item, basePrice, null);
    }
    
    public double getDynamicSellPrice(ItemStack item, double basePrice, String originalIdentifier) {
        return getDynamicSellPrice(item, basePrice, originalIdentifier, null);
    }
    
    public double getDynamicSellPrice(ItemStack item, double basePrice, String originalIdentifier, String economyType) {
        if (!isTrackingEnabled(false) || !shouldTrackItem(item)) return basePrice;
        
        String itemKey = getItemKey(item, originalIdentifier);
        DemandData data = demandCache.get(itemKey);
        
        if (data == null) return basePrice;
        
        // Apply decay before calculating price
        applyPriceDecayToItem(data);
        
        return basePrice * data.sellPriceMultiplier;
    }
    
    /**
     * Calculate dynamic price from the item's buy/sell pressure
     */
    private double calculateDynamicPrice(double basePrice, long buyCount, long sellCount, boolean isBuyPrice) {
        ConfigurationSection config = plugin.getConfigManager().getConfig();
        String configKey = isBuyPrice ? 
            "MrUltimateShop.Features.Increase-Decrease-Buy-Prices-According-To-Demand" :
            "MrUltimateShop.Features.Increase-Decrease-Sell-Prices-According-To-Demand";
        
        if (!config.getBoolean(configKey + ".enabled", true)) {
            return basePrice;
        }
        
        double minMultiplier = config.getDouble(configKey + ".Min-Price-Multiplier", 0.5);
        double maxMultiplier = config.getDouble(configKey + ".Max-Price-Multiplier", 1.5);
        
        // Calculate total transactions for market trend analysis
        long totalBuyTransactions = getTotalBuyTransactions();
        long totalSellTransactions = getTotalSellTransactions();
        long totalTransactions = totalBuyTransactions + totalSellTransactions;
        
        if (totalTransactions < 10) { // Need minimum data
            return basePrice;
        }
        
        // Calculate market trend (net buying pressure)
        long itemTotalTransactions = buyCount + sellCount;
        
        // Calculate supply/demand balance for buy/sell pressure
        double buyPressure = (double) buyCount / Math.max(1, itemTotalTransactions);
        double sellPressure = (double) sellCount / Math.max(1, itemTotalTransactions);
        
        double priceChange = 0.0;
        
        if (buyPressure > sellPressure) {
            // More demand - prices increase
            double pressureDifference = buyPressure - sellPressure;
            priceChange = pressureDifference * 0.1; // At most 10% increase
        } else if (sellPressure > buyPressure) {
            // More supply - prices decrease
            double pressureDifference = sellPressure - buyPressure;
            priceChange = -pressureDifference * 0.1; // At most 10% decrease
        }
        
        // Apply price change
        double newPrice = basePrice * (1.0 + priceChange);
        
        // Apply min/max price limits based on base price
        double minPrice = basePrice * minMultiplier;
        double maxPrice = basePrice * maxMultiplier;
        
        return Math.max(minPrice, Math.min(maxPrice, newPrice));
    }
    
    /**
     * Get total number of buy transactions across all items
     */
    private long getTotalBuyTransactions() {
        long total = 0;
        for (DemandData data : demandCache.values()) {
            total += data.buyCount;
        }
        return total;
    }
    
    /**
     * Get total number of sell transactions across all items
     */
    private long getTotalSellTransactions() {
        long total = 0;
        for (DemandData data : demandCache.values()) {
            total += data.sellCount;
        }
        return total;
    }
    
    /**
     * Get formatted buy price with dynamic pricing
     */
    public String getFormattedBuyPrice(ItemStack item, double basePrice) {
        return getFormattedBuyPrice(item, basePrice, null, null);
    }
    
    public String getFormattedBuyPrice(ItemStack item, double basePrice, String originalIdentifier) {
        return getFormattedBuyPrice(item, basePrice, originalIdentifier, null);
    }
    
    public String getFormattedBuyPrice(ItemStack item, double basePrice, String originalIdentifier, String economyType) {
        if (!isTrackingEnabled(true) || !shouldTrackItem(item)) {
            return plugin.getEconomyManager().format(basePrice, economyType);
        }
        
        String itemKey = getItemKey(item, originalIdentifier);
        DemandData data = demandCache.get(itemKey);
        
        if (data == null) {
            return plugin.getEconomyManager().format(basePrice, economyType);
        }
        
        double dynamicPrice = getDynamicBuyPrice(item, basePrice, originalIdentifier);
        // Percentage difference from the base. Base 100 and dynamic 103 give 3.0. A base of 0
        // gives NaN, which the formatter shows as "0.0".
        double priceChange = ((dynamicPrice - basePrice) / basePrice) * 100;
        
        return formatPriceWithStrikethrough(basePrice, dynamicPrice, priceChange, true, economyType);
    }
    
    /**
     * Get formatted sell price with dynamic pricing
     */
    public String getFormattedSellPrice(ItemStack item, double basePrice) {
        return getFormattedSellPrice(item, basePrice, null, null);
    }
    
    public String getFormattedSellPrice(ItemStack item, double basePrice, String originalIdentifier) {
        return getFormattedSellPrice(item, basePrice, originalIdentifier, null);
    }
    
    public String getFormattedSellPrice(ItemStack item, double basePrice, String originalIdentifier, String economyType) {
        if (!isTrackingEnabled(false) || !shouldTrackItem(item)) {
            return plugin.getEconomyManager().format(basePrice, economyType);
        }
        
        String itemKey = getItemKey(item, originalIdentifier);
        DemandData data = demandCache.get(itemKey);
        
        if (data == null) {
            return plugin.getEconomyManager().format(basePrice, economyType);
        }
        
        double dynamicPrice = getDynamicSellPrice(item, basePrice, originalIdentifier);
        double priceChange = ((dynamicPrice - basePrice) / basePrice) * 100;
        
        return formatPriceWithStrikethrough(basePrice, dynamicPrice, priceChange, false, economyType);
    }
    
    /**
     * Format price with strikethrough for original price
     */
    private String formatPriceWithStrikethrough(double basePrice, double currentPrice, double priceChange, boolean isBuyPrice, String economyType) {
        String baseFormatted = plugin.getEconomyManager().format(basePrice, economyType);
        String currentFormatted = plugin.getEconomyManager().format(currentPrice, economyType);
        
        ConfigurationSection config = plugin.getConfigManager().getConfig();
        // The bracketed placeholders are replaced literally. The default format shows the
        // struck-through original, then the current price and the coloured change.
        String priceFormat = config.getString("MrUltimateShop.Features.Demand-Tracking.Price-Format", 
            "&m[original]&r [current] &8([color][change]%&8)");
        
        String highColor = config.getString("MrUltimateShop.Features.Demand-Tracking.High-Color", "&a");
        String lowColor = config.getString("MrUltimateShop.Features.Demand-Tracking.Low-Color", "&c");
        String normalColor = config.getString("MrUltimateShop.Features.Demand-Tracking.Normal-Color", "&7");
        
        String color;
        String changeText;
        
        // Only strictly positive or negative changes get a colour. Zero and NaN both fall to the
        // normal colour.
        if (priceChange > 0) {
            color = highColor;
            // %.1f prints a sign only for negatives, so "+" is added by hand. It also uses the
            // default locale, so the decimal separator may be a comma.
            changeText = "+" + String.format("%.1f", priceChange);
        } else if (priceChange < 0) {
            color = lowColor;
            changeText = String.format("%.1f", priceChange);
        } else {
            color = normalColor;
            changeText = "0.0";
        }
        
        // Replace placeholders in the format
        String result = priceFormat
            .replace("[original]", baseFormatted)
            .replace("[current]", currentFormatted)
            .replace("[color]", color)
            .replace("[change]", changeText);
        
        // Colouring runs after substitution, so colour codes from the config colours and the
        // format string are all translated in one pass.
        return MrLibColors.colorize(result);
    }
    
    /**
     * Check if tracking is enabled for buy or for sell prices
     */
    private boolean isTrackingEnabled(boolean isBuyPrice) {
        // Each direction has its own flag. Both default to true, so tracking is on when the keys
        // are absent.
        return isBuyPrice ? plugin.getConfigManager().getConfig().getBoolean("MrUltimateShop.Features.Increase-Decrease-Buy-Prices-According-To-Demand.enabled", true) :
               plugin.getConfigManager().getConfig().getBoolean("MrUltimateShop.Features.Increase-Decrease-Sell-Prices-According-To-Demand.enabled", true);
    }
    
    /**
     * Check if item should be tracked
     */
    private boolean shouldTrackItem(ItemStack item) {
        // Every non-AIR item is tracked; there is no per-item exclusion.
        if (item == null || item.getType() == Material.AIR) return false;
        
        return true;
    }
    
    /**
     * Generate unique key for item
     */
    private String getItemKey(ItemStack item) {
        return getItemKey(item, null);
    }
    
    private String getItemKey(ItemStack item, String originalIdentifier) {
        StringBuilder key = new StringBuilder();
        
        // Use the original identifier if it is namespaced
        if (originalIdentifier != null && originalIdentifier.contains(":")) {
            key.append(originalIdentifier);
            return key.toString();
        }
        
        // Items with custom model data
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasCustomModelData()) {
                key.append("ia:").append(item.getType().name()).append(":").append(meta.getCustomModelData());
                return key.toString();
            }
            
            // Heads whose display name mentions HeadDatabase
            if (meta.hasDisplayName() && meta.getDisplayName().contains("HeadDatabase")) {
                key.append("hdb:").append(item.getType().name()).append(":").append(meta.getDisplayName().hashCode());
                return key.toString();
            }
            
            // Custom item meta
            if (meta.hasDisplayName() && !meta.getDisplayName().contains("HeadDatabase")) {
                key.append("custom:").append(item.getType().name()).append(":").append(meta.getDisplayName().hashCode());
                return key.toString();
            }
        }
        
        // Default vanilla item key
        key.append(item.getType().name());
        
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            
            // Add display name if exists
            if (meta.hasDisplayName()) {
                key.append(":").append(meta.getDisplayName().hashCode());
            }
            
            // Add lore if exists
            if (meta.hasLore()) {
                key.append(":").append(meta.getLore().hashCode());
            }
            
            // Add enchantments
            if (meta.hasEnchants()) {
                key.append(":").append(meta.getEnchants().hashCode());
            }
        }
        
        // A plain stack yields just the material name, for example "DIAMOND".
        return key.toString();
    }
    
    /**
     * Reload tracker data
     */
    public void reloadTrackerData() {
        // Unsaved in-memory changes are discarded, because loading clears the cache.
        loadTrackerData();
    }
    
    /**
     * Shutdown and save data
     */
    public void shutdown() {
        // Final write so trades since the last save or multiple of 10 are kept.
        saveTrackerData();
    }
    
    /**
     * Schedule automatic saving task
     */
    public void scheduleAutoSave() {
        // Save every 5 minutes (6000 ticks)
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // The first run comes one full period after scheduling, not immediately.
            saveTrackerData();
        }, 6000L, 6000L);
    }
    
    /**
     * Schedule price decay task
     */
    public void schedulePriceDecay() {
        // Apply decay every 10 minutes (12000 ticks)
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            // Like auto-save, the first decay runs after one full period.
            applyPriceDecay();
        }, 12000L, 12000L);
    }
    
    /**
     * Apply price decay over time
     */
    private void applyPriceDecay() {
        ConfigurationSection config = plugin.getConfigManager().getConfig();
        long buyDecayInterval = config.getLong("MrUltimateShop.Features.Demand-Tracking.Buy-Decay-Interval", 600000);
        long sellDecayInterval = config.getLong("MrUltimateShop.Features.Demand-Tracking.Sell-Decay-Interval", 600000);
        // The smaller interval only decides whether to visit an entry. applyPriceDecayToItem still
        // checks each interval separately.
        long minDecayInterval = Math.min(buyDecayInterval, sellDecayInterval);
        
        long currentTime = System.currentTimeMillis();
        
        for (Map.Entry<String, DemandData> entry : demandCache.entrySet()) {
            DemandData data = entry.getValue();
            
            // Check if enough time has passed for decay
            if (currentTime - data.lastUpdate > minDecayInterval) {
                applyPriceDecayToItem(data);
            }
        }
        
        // Save data after decay
        saveTrackerData();
    }
    
    /**
     * Apply decay to a specific item's prices
     */
    private void applyPriceDecayToItem(DemandData data) {
        ConfigurationSection config = plugin.getConfigManager().getConfig();
        double decayRate = config.getDouble("MrUltimateShop.Features.Demand-Tracking.Decay-Rate", 0.001);
        long buyDecayInterval = config.getLong("MrUltimateShop.Features.Demand-Tracking.Buy-Decay-Interval", 600000);
        long sellDecayInterval = config.getLong("MrUltimateShop.Features.Demand-Tracking.Sell-Decay-Interval", 600000);
        
        long currentTime = System.currentTimeMillis();
        long timeSinceUpdate = currentTime - data.lastUpdate;
        
        // Apply buy price decay (decrease multiplier)
        if (timeSinceUpdate > buyDecayInterval) {
            // Integer division counts only whole intervals. 1000000 ms against 600000 is 1
            // interval, and the leftover 400000 ms is not carried forward because lastUpdate is
            // reset below.
            long buyDecayIntervals = timeSinceUpdate / buyDecayInterval;
            double buyDecayAmount = decayRate * buyDecayIntervals;
            
            // Get min multiplier from config
            double minBuyMultiplier = config.getDouble("MrUltimateShop.Features.Increase-Decrease-Buy-Prices-According-To-Demand.Min-Price-Multiplier", 0.1);
            // Decay lowers the buy multiplier back to the base (1.0) and never takes it below the
            // base or the configured minimum.
            data.buyPriceMultiplier = Math.max(Math.max(minBuyMultiplier, 1.0), data.buyPriceMultiplier - buyDecayAmount);
        }
        
        // Apply sell price decay (increase multiplier)
        if (timeSinceUpdate > sellDecayInterval) {
            long sellDecayIntervals = timeSinceUpdate / sellDecayInterval;
            double sellDecayAmount = decayRate * sellDecayIntervals;
            
            // Get max multiplier from config
            double maxSellMultiplier = config.getDouble("MrUltimateShop.Features.Increase-Decrease-Sell-Prices-According-To-Demand.Max-Price-Multiplier", 1.5);
            // Decay raises the sell multiplier back to the base (1.0) and never takes it above the
            // base or the configured maximum.
            data.sellPriceMultiplier = Math.min(Math.min(maxSellMultiplier, 1.0), data.sellPriceMultiplier + sellDecayAmount);
        }
        
        // Once decay has applied, later decay is measured from now, whether this ran from the timer
        // or from a price read.
        if (timeSinceUpdate > Math.min(buyDecayInterval, sellDecayInterval)) {
            data.lastUpdate = currentTime;
        }
    }
    
    /**
     * Apply gradual price change per transaction
     */
    private void applyGradualPriceChange(String itemKey, DemandData data, boolean isBuy, int quantity) {
        ConfigurationSection config = plugin.getConfigManager().getConfig();
        double priceChangePerTransaction = config.getDouble("MrUltimateShop.Features.Demand-Tracking.Price-Change-Per-Transaction", 0.00001);
        double maxPriceChange = config.getDouble("MrUltimateShop.Features.Demand-Tracking.Max-Price-Change", 0.5);
        
        // The step scales with quantity but is capped per call. With the defaults, 64 items move
        // the multiplier by 0.00064, and the 0.5 cap is reached at 50000 items in one trade.
        double changeAmount = Math.min(priceChangePerTransaction * quantity, maxPriceChange);
        
        if (isBuy) {
            // When buying, buy price increases (more expensive)
            double maxBuyMultiplier = config.getDouble("MrUltimateShop.Features.Increase-Decrease-Buy-Prices-According-To-Demand.Max-Price-Multiplier", 1.5);
            // Buys only raise the buy multiplier, up to the configured maximum.
            data.buyPriceMultiplier = Math.min(data.buyPriceMultiplier + changeAmount, maxBuyMultiplier);
            // Note: sell price continues to move independently
        } else {
            // When selling, sell price decreases (worse price for player)
            double minSellMultiplier = config.getDouble("MrUltimateShop.Features.Increase-Decrease-Sell-Prices-According-To-Demand.Min-Price-Multiplier", 0.5);
            // Sells only lower the sell multiplier, down to the configured minimum.
            data.sellPriceMultiplier = Math.max(data.sellPriceMultiplier - changeAmount, minSellMultiplier);
            // Note: buy price continues to move independently
        }
        
        // Any trade postpones decay for this item by a full interval.
        data.lastUpdate = System.currentTimeMillis();
    }
    
    /**
     * Data class to store demand information
     */
    private static class DemandData {
        /**
         * These counts add item quantities, not numbers of trades.
         */
        long buyCount = 0;
        long sellCount = 0;
        double lastBuyPrice = 0.0;
        double lastSellPrice = 0.0;
        double buyPriceMultiplier = 1.0;  // Current buy price multiplier
        double sellPriceMultiplier = 1.0; // Current sell price multiplier
        /**
         * New entries start their decay clock at creation time.
         */
        long lastUpdate = System.currentTimeMillis();
    }
}
