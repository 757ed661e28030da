package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

/**
 * Feature management system
 * Only tracks enabled/disabled state for each selling feature
 */
public class FeatureManager {
    
    /**
     * Reads and writes go straight to the plugin's main config, so each call sees the current file
     * values.
     */
    private final MrUltimateShop plugin;
    
    public FeatureManager(MrUltimateShop plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Check if Sell GUI is enabled
     * @return true if Sell GUI is enabled
     */
    public boolean isSellGuiEnabled() {
        // All three features default to on when their key is missing.
        return plugin.getConfig().getBoolean("MrUltimateShop.Features.Sell-Gui.enabled", true);
    }
    
    /**
     * Check if Sell Hand feature is enabled
     * @return true if Sell Hand is enabled
     */
    public boolean isSellHandEnabled() {
        return plugin.getConfig().getBoolean("MrUltimateShop.Features.Sell-Hand.enabled", true);
    }
    
    /**
     * Check if Sell All feature is enabled  
     * @return true if Sell All is enabled
     */
    public boolean isSellAllEnabled() {
        return plugin.getConfig().getBoolean("MrUltimateShop.Features.Sell-All.enabled", true);
    }
    
    /**
     * Set Sell GUI enabled state
     * @param enabled whether to enable Sell GUI
     */
    public void setSellGuiEnabled(boolean enabled) {
        plugin.getConfig().set("MrUltimateShop.Features.Sell-Gui.enabled", enabled);
        // Every setter writes the whole config to disk right away, not just the changed key.
        plugin.saveConfig();
    }
    
    /**
     * Set Sell Hand enabled state
     * @param enabled whether to enable Sell Hand
     */
    public void setSellHandEnabled(boolean enabled) {
        plugin.getConfig().set("MrUltimateShop.Features.Sell-Hand.enabled", enabled);
        plugin.saveConfig();
    }
    
    /**
     * Set Sell All enabled state
     * @param enabled whether to enable Sell All
     */
    public void setSellAllEnabled(boolean enabled) {
        plugin.getConfig().set("MrUltimateShop.Features.Sell-All.enabled", enabled);
        plugin.saveConfig();
    }
}
