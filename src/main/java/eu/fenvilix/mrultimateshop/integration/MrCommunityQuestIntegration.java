package eu.fenvilix.mrultimateshop.integration;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Integration with MrCommunityQuest plugin for tracking shop purchases/sells
 */
public class MrCommunityQuestIntegration {
    
    /**
     * Single shared instance; the plugin argument is only used on the first getInstance call and
     * ignored afterwards.
     */
    private static MrCommunityQuestIntegration instance;
    private MrUltimateShop plugin;
    private boolean isEnabled = false;
    private Object mrCommunityQuestPlugin;
    
    private MrCommunityQuestIntegration(MrUltimateShop plugin) {
        this.plugin = plugin;
        // Enabled state is decided once here; if MrCommunityQuest is not enabled at this moment,
        // purchases and sales are never forwarded for the life of this instance.
        checkAndEnableIntegration();
    }
    
    /**
     * Get the singleton instance of the integration
     */
    public static MrCommunityQuestIntegration getInstance(MrUltimateShop plugin) {
        if (instance == null) {
            instance = new MrCommunityQuestIntegration(plugin);
        }
        return instance;
    }
    
    /**
     * Check if MrCommunityQuest is available and enable integration
     */
    private void checkAndEnableIntegration() {
        Plugin communityQuestPlugin = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
        if (communityQuestPlugin != null && communityQuestPlugin.isEnabled()) {
            this.mrCommunityQuestPlugin = communityQuestPlugin;
            this.isEnabled = true;
        } else {
            this.isEnabled = false;
        }
    }
    
    /**
     * Forward an item purchase to MrCommunityQuest
     * @param player The player who made the purchase
     * @param item The item that was purchased
     * @param quantity The quantity purchased
     * @param price The total price paid
     */
    public void processPurchase(Player player, ItemStack item, int quantity, double price) {
        if (!isEnabled) {
            return;
        }
        
        try {
            // Looked up again on every call instead of using the stored reference; a null result
            // is logged and skipped.
            Object communityQuest = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuest == null) {
                plugin.getLogger().warning("MrCommunityQuest plugin not found");
                return;
            }
            
            // Get the MrUltimateShopListener using reflection
            Object listener = communityQuest.getClass().getMethod("getMrUltimateShopListener").invoke(communityQuest);
            if (listener == null) {
                plugin.getLogger().warning("MrUltimateShopListener not found in MrCommunityQuest");
                return;
            }
            
            // Convert item to MATERIAL name
            String itemMaterial = item.getType().name();
            
            // Call processPurchase method
            listener.getClass().getMethod("processPurchase", Player.class, String.class, int.class, double.class)
                .invoke(listener, player, itemMaterial, quantity, price);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process purchase for MrCommunityQuest: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Forward an item sale to MrCommunityQuest
     * @param player The player who made the sale
     * @param item The item that was sold
     * @param quantity The quantity sold
     * @param price The total earnings received
     */
    public void processSale(Player player, ItemStack item, int quantity, double price) {
        if (!isEnabled) {
            return;
        }
        
        try {
            Object communityQuest = Bukkit.getPluginManager().getPlugin("MrCommunityQuest");
            if (communityQuest == null) {
                plugin.getLogger().warning("MrCommunityQuest plugin not found");
                return;
            }
            
            // Get the MrUltimateShopListener using reflection
            Object listener = communityQuest.getClass().getMethod("getMrUltimateShopListener").invoke(communityQuest);
            if (listener == null) {
                plugin.getLogger().warning("MrUltimateShopListener not found in MrCommunityQuest");
                return;
            }
            
            // Convert item to MATERIAL name
            String itemMaterial = item.getType().name();
            
            // Call processSale method
            listener.getClass().getMethod("processSale", Player.class, String.class, int.class, double.class)
                .invoke(listener, player, itemMaterial, quantity, price);
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to process sale for MrCommunityQuest: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Check if integration is enabled
     * @return true if MrCommunityQuest is available and enabled
     */
    public boolean isEnabled() {
        return isEnabled;
    }
}
