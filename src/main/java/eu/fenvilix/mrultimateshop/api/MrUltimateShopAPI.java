package eu.fenvilix.mrultimateshop.api;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Abstract API class pro externí pluginy
 * Pluginy mohou tuto třídu dědit a implementovat vlastní API
 */
public abstract class MrUltimateShopAPI {
    
    /**
     * Stays null until setInstance is called, so callers of getInstance must handle null.
     */
    private static MrUltimateShopAPI instance;
    
    /**
     * Získá instanci API
     * @return instance API nebo null
     */
    public static MrUltimateShopAPI getInstance() {
        return instance;
    }
    
    /**
     * Nastaví instanci API (volá pouze hlavní plugin)
     * @param api API instance
     */
    public static void setInstance(MrUltimateShopAPI api) {
        // Replaces any earlier instance. Passing null clears it.
        instance = api;
    }
    
    /**
     * Získá prodejní cenu itemu
     * @param item ItemStack k ocenění
     * @return cena v ekonomii serveru (0.0 pokud item nelze prodat)
     */
    public abstract double getItemStackPriceSell(ItemStack item);
    
    /**
     * Získá nákupní cenu itemu
     * @param item ItemStack k ocenění
     * @return cena v ekonomii serveru (0.0 pokud item nelze koupit)
     */
    public abstract double getItemStackPriceBuy(ItemStack item);
    
    /**
     * Zkontroluje, zda lze item prodat
     * @param item ItemStack ke kontrole
     * @return true pokud lze prodat
     */
    public abstract boolean canSellItem(ItemStack item);
    
    /**
     * Zkontroluje, zda lze item koupit
     * @param item ItemStack ke kontrole
     * @return true pokud lze koupit
     */
    public abstract boolean canBuyItem(ItemStack item);
    
    /**
     * Získej celkovou cenu prodeje pro hráče
     * @param player Hráč
     * @param item Item k prodeji
     * @return celková cena za všechny itemy daného typu v inventáři
     */
    public abstract double getTotalSellValue(Player player, ItemStack item);
    
    /**
     * Registruje nového providera příchozích custom itemů
     * @param provider Provider implementující CustomItemProvider
     * @return true pokud byl úspěšně registrován
     */
    public abstract boolean registerItemProvider(CustomItemProvider provider);
    
    /**
     * Odregistruje providera
     * @param pluginName Název pluginu
     * @return true pokud byl úspěšně odregistrován
     */
    public abstract boolean unregisterItemProvider(String pluginName);
}
