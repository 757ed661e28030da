package eu.fenvilix.mrultimateshop.api;

import eu.fenvilix.mrultimateshop.MrUltimateShop;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Implementace API třídy pro hlavní plugin
 * Obsahuje také statické metody
 */
public class MrUltimateShopAPIImpl extends MrUltimateShopAPI {
    
    /**
     * Null until initialize runs. Until then every static method returns its neutral value (0, 0.0
     * or false).
     */
    private static MrUltimateShop plugin;
    
    /**
     * Inicializuje API s plugin instancí
     * @param pluginInstance Instance hlavního pluginu
     */
    public static void initialize(MrUltimateShop pluginInstance) {
        // The plugin is set before the API instance is published. Code that gets this
        // implementation through getInstance then finds the static methods already backed by a
        // plugin.
        plugin = pluginInstance;
        
        // Inicializuj CustomItemRegistry
        CustomItemRegistry.initialize(pluginInstance.getLogger());
        
        // Nastav instanci API
        setInstance(new MrUltimateShopAPIImpl());
    }
    
    /**
     * The instance methods only forward to the static ones, so both entry points give the same
     * results.
     */
    @Override
    public double getItemStackPriceSell(ItemStack item) {
        return getItemStackPriceSellStatic(item);
    }
    
    @Override
    public double getItemStackPriceBuy(ItemStack item) {
        return getItemStackPriceBuyStatic(item);
    }
    
    @Override
    public boolean canSellItem(ItemStack item) {
        return canSellItemStatic(item);
    }
    
    @Override
    public boolean canBuyItem(ItemStack item) {
        return canBuyItemStatic(item);
    }
    
    @Override
    public double getTotalSellValue(Player player, ItemStack item) {
        return getTotalSellValueStatic(player, item);
    }
    
    /**
     * Statická metoda pro prodejní cenu
     * @param item ItemStack k ocenění
     * @return cena v ekonomii serveru (0.0 pokud item nelze prodat)
     */
    public static double getItemStackPriceSellStatic(ItemStack item) {
        if (plugin == null || item == null) {
            return 0.0;
        }
        
        // Použij existující logiku ze SellGuiManager
        double pricePerItem = plugin.getSellGuiManager().getSellPrice(item);
        
        // Pokud je cena 0 nebo záporná, item nelze prodat
        if (pricePerItem <= 0) {
            // A non-positive per-item price means the item cannot be sold. Otherwise the result
            // scales with the stack, e.g. 2.5 per item × 16 = 40.0.
            return 0.0;
        }
        
        // Vrať cena za danou quantity itemu
        return pricePerItem * item.getAmount();
    }
    
    /**
     * Statická metoda pro nákupní cenu
     * @param item ItemStack k ocenění
     * @return cena v ekonomii serveru (0.0 pokud item nelze koupit)
     */
    public static double getItemStackPriceBuyStatic(ItemStack item) {
        // The buy price is returned as the manager gives it. Unlike the sell price, it is not
        // multiplied by the stack amount here.
        if (plugin == null || item == null) {
            return 0.0;
        }
        
        // Použij existující logiku z BuySellMenuManager
        return plugin.getBuySellMenuManager().getBuyPrice(item);
    }
    
    /**
     * Kontroluje, zda lze item prodat
     * @param item ItemStack ke kontrole
     * @return true pokud lze prodat
     */
    public static boolean canSellItemStatic(ItemStack item) {
        if (plugin == null || item == null) {
            return false;
        }
        
        return plugin.getSellGuiManager().canSellItem(item);
    }
    
    /**
     * Kontroluje, zda lze item koupit
     * @param item ItemStack ke kontrole
     * @return true pokud lze koupit
     */
    public static boolean canBuyItemStatic(ItemStack item) {
        if (plugin == null || item == null) {
            return false;
        }
        
        return plugin.getBuySellMenuManager().canBuyItem(item);
    }
    
    /**
     * Získej celkovou cenu prodeje pro hráče
     * @param player Hráč
     * @param item Item k prodeji
     * @return celková cena za všechny itemy daného typu v inventáři
     */
    public static double getTotalSellValueStatic(Player player, ItemStack item) {
        if (plugin == null || player == null || item == null) {
            return 0.0;
        }
        
        return plugin.getSellGuiManager().getTotalSellValue(player, item);
    }
    
    /**
     * Získej počet prodejných itemů daného typu v inventáři hráče
     * @param player Hráč  
     * @param item Item k počítání
     * @return počet itemů
     */
    public static int getSellableItemCount(Player player, ItemStack item) {
        if (plugin == null || player == null || item == null) {
            return 0;
        }
        
        return plugin.getSellGuiManager().getSellableItemCount(player, item);
    }
    
    /**
     * Zkontroluje, zda je plugin správně načten
     * @return true pokud je plugin dostupný
     */
    public static boolean isAvailable() {
        // Reports only whether initialize has run.
        return plugin != null;
    }
    
    /**
     * Získej verzi pluginu
     * @return verze pluginu jako string
     */
    public static String getVersion() {
        // Gives "Unknown" before initialize.
        return plugin != null ? plugin.getDescription().getVersion() : "Unknown";
    }
    
    /**
     * Registruje nového providera itemů
     * @param provider Provider implementující CustomItemProvider
     * @return true pokud byl úspěšně registrován
     */
    @Override
    public boolean registerItemProvider(CustomItemProvider provider) {
        return CustomItemRegistry.registerItemProvider(provider);
    }
    
    /**
     * Registruje jednotlivý item
     * @param pluginName Název pluginu
     * @param itemName Název itemu
     * @param itemStack ItemStack k registraci
     * @return true pokud byl úspěšně registrován
     */
    public static boolean registerItem(String pluginName, String itemName, ItemStack itemStack) {
        // Reachable only through this class. The abstract API exposes provider registration but
        // not single-item registration.
        return CustomItemRegistry.registerItem(pluginName, itemName, itemStack);
    }
    
    /**
     * Získá item podle názvu pluginu a itemu
     * @param pluginName Název pluginu
     * @param itemName Název itemu
     * @return ItemStack nebo null
     */
    public static ItemStack getCustomItem(String pluginName, String itemName) {
        return CustomItemRegistry.getCustomItem(pluginName, itemName);
    }
    
    /**
     * Zkontroluje, zda existuje item
     * @param pluginName Název pluginu
     * @param itemName Název itemu
     * @return true pokud item existuje
     */
    public static boolean hasCustomItem(String pluginName, String itemName) {
        return CustomItemRegistry.hasCustomItem(pluginName, itemName);
    }
    
    @Override
    public boolean unregisterItemProvider(String pluginName) {
        return CustomItemRegistry.unregisterItemProvider(pluginName);
    }
    
    /**
     * Vyčistí všechny registrace itemů
     */
    public static void clearAllRegistrations() {
        // Clears providers as well as directly registered items.
        CustomItemRegistry.clearAll();
    }
}
