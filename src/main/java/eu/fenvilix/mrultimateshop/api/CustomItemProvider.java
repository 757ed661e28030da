package eu.fenvilix.mrultimateshop.api;

import javax.annotation.Nullable;

import org.bukkit.inventory.ItemStack;

/**
 * Interface pro pluginy poskytující vlastní itemy
 * Plugin musí implementovat tento interface a zaregistrovat se do API
 */
public interface CustomItemProvider {
    
    /**
     * Vrátí název pluginu poskytujícího itemy
     * @return název pluginu
     */
    String getPluginName();
    
    /**
     * Získá vlastní item podle názvu
     * @param itemName název itemu
     * @return ItemStack nebo null pokud item neexistuje
     */
    @Nullable
    ItemStack getCustomItem(String itemName);
    
    /**
     * Zkontroluje, zda plugin poskytuje daný item
     * @param itemName název itemu
     * @return true pokud item existuje
     */
    boolean hasCustomItem(String itemName);
    
    /**
     * Vrátí seznam všech itemů poskytovaných pluginem
     * @return pole názvů itemů
     */
    String[] getAvailableItems();
    
    /**
     * Získá zobrazovaný název itemu (volitelně)
     * @param itemName název itemu
     * @return zobrazovaný název nebo null
     */
    @Nullable
    default String getCustomItemDisplayName(String itemName) {
        // Providers that do not override this give no display name.
        return null;
    }
    
    /**
     * Kontroluje, zda je plugin správně inicializován a dostupný
     * @return true pokud je plugin připraven k použití
     */
    default boolean isAvailable() {
        // The registry skips a provider that returns false here and treats its items as missing.
        return true;
    }
}
