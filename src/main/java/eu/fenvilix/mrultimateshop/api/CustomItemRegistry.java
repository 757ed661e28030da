package eu.fenvilix.mrultimateshop.api;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.annotation.Nullable;

import org.bukkit.inventory.ItemStack;

/**
 * Registry pro vlastní itemy z jiných pluginů
 * Umožňuje pluginům registrovat svoje itemy do MrUltimateShop
 */
public class CustomItemRegistry {
    
    /**
     * Keyed by the plugin name exactly as the provider returns it. ConcurrentHashMap rejects null
     * keys, and the name checks below keep them out.
     */
    private static final Map<String, CustomItemProvider> providers = new ConcurrentHashMap<>();
    /**
     * Keys have the form "plugin:item", for example "shop:gem".
     */
    private static final Map<String, ItemStack> registeredItems = new ConcurrentHashMap<>();
    /**
     * Null until initialize runs. Every log call checks for that, so the registry works without
     * logging before then.
     */
    private static Logger logger;
    
    /**
     * Inicializuje registry s loggerem
     * @param pluginLogger Logger z hlavního pluginu
     */
    public static void initialize(Logger pluginLogger) {
        logger = pluginLogger;
    }
    
    /**
     * Registruje nového providera itemů
     * @param provider Provider implementující CustomItemProvider
     * @return true pokud byl úspěšně registrován
     */
    public static boolean registerItemProvider(CustomItemProvider provider) {
        if (provider == null) {
            if (logger != null) {
                logger.warning("[CustomItemRegistry] Attempted to register null provider");
            }
            return false;
        }
        
        String pluginName = provider.getPluginName();
        // Only the emptiness test uses the trimmed name. The untrimmed name becomes the key, so "
        // A" and "A" are different providers.
        if (pluginName == null || pluginName.trim().isEmpty()) {
            if (logger != null) {
                logger.warning("[CustomItemRegistry] Provider has invalid plugin name: " + pluginName);
            }
            return false;
        }
        
        // The first provider under a name stays. A second registration under the same name is
        // refused rather than replacing it.
        if (providers.containsKey(pluginName)) {
            if (logger != null) {
                logger.warning("[CustomItemRegistry] Plugin '" + pluginName + "' is already registered");
            }
            return false;
        }
        
        providers.put(pluginName, provider);
        return true;
    }
    
    /**
     * Registruje jednotlivý item
     * @param pluginName Název pluginu
     * @param itemName Název itemu
     * @param itemStack ItemStack k registraci
     * @return true pokud byl úspěšně registrován
     */
    public static boolean registerItem(String pluginName, String itemName, ItemStack itemStack) {
        if (pluginName == null || pluginName.trim().isEmpty()) {
            if (logger != null) {
                logger.warning("[CustomItemRegistry] Invalid plugin name for item registration: " + pluginName);
            }
            return false;
        }
        
        if (itemName == null || itemName.trim().isEmpty()) {
            if (logger != null) {
                logger.warning("[CustomItemRegistry] Invalid item name for registration: " + itemName);
            }
            return false;
        }
        
        if (itemStack == null) {
            if (logger != null) {
                logger.warning("[CustomItemRegistry] Attempted to register null ItemStack for " + pluginName + ":" + itemName);
            }
            return false;
        }
        
        String fullItemName = pluginName + ":" + itemName;
        // A clone is stored, so later changes to the caller's stack do not alter the registered
        // item. Registering the same key again replaces the earlier item.
        registeredItems.put(fullItemName, itemStack.clone());
        
        if (logger != null) {
            logger.info("[CustomItemRegistry] Successfully registered custom item: " + fullItemName);
        }
        
        return true;
    }
    
    /**
     * Získá item podle názvu pluginu a itemu
     * @param pluginName Název pluginu
     * @param itemName Název itemu
     * @return ItemStack nebo null
     */
    @Nullable
    public static ItemStack getCustomItem(String pluginName, String itemName) {
        if (pluginName == null || itemName == null) {
            return null;
        }
        
        // Nejdříve zkontroluj registrované itemy
        String fullItemName = pluginName + ":" + itemName;
        // A direct registration takes precedence over a provider with the same plugin name.
        ItemStack directItem = registeredItems.get(fullItemName);
        if (directItem != null) {
            // Each call hands out a fresh clone, so callers cannot change the stored stack.
            return directItem.clone();
        }
        
        // Pak zkus providery
        CustomItemProvider provider = providers.get(pluginName);
        // A provider that reports itself unavailable is treated as having no items.
        if (provider == null || !provider.isAvailable()) {
            return null;
        }
        
        // Any exception from the provider is logged and turned into a null result instead of
        // propagating.
        try {
            ItemStack item = provider.getCustomItem(itemName);
            return item != null ? item.clone() : null;
        } catch (Exception e) {
            if (logger != null) {
                logger.warning("[CustomItemRegistry] Error getting item '" + itemName + "' from provider '" + pluginName + "': " + e.getMessage());
            }
            return null;
        }
    }
    
    /**
     * Zkontroluje, zda existuje item
     * @param pluginName Název pluginu
     * @param itemName Název itemu  
     * @return true pokud item existuje
     */
    public static boolean hasCustomItem(String pluginName, String itemName) {
        if (pluginName == null || itemName == null) {
            return false;
        }
        
        // Zkontroluj registrované itemy
        String fullItemName = pluginName + ":" + itemName;
        if (registeredItems.containsKey(fullItemName)) {
            return true;
        }
        
        // Zkontroluj providery
        CustomItemProvider provider = providers.get(pluginName);
        if (provider == null || !provider.isAvailable()) {
            return false;
        }
        
        // Existence is answered by the provider's hasCustomItem, not by calling getCustomItem.
        try {
            return provider.hasCustomItem(itemName);
        } catch (Exception e) {
            if (logger != null) {
                logger.warning("[CustomItemRegistry] Error checking item '" + itemName + "' from provider '" + pluginName + "': " + e.getMessage());
            }
            return false;
        }
    }
    
    /**
     * Odregistruje providera
     * @param pluginName Název pluginu
     * @return true pokud byl úspěšně odregistrován
     */
    public static boolean unregisterItemProvider(String pluginName) {
        if (pluginName == null) {
            return false;
        }
        
        // Only the provider is removed. Items registered directly under this plugin name stay in
        // registeredItems.
        CustomItemProvider removed = providers.remove(pluginName);
        if (removed != null) {
            if (logger != null) {
                logger.info("[CustomItemRegistry] Unregistered custom item provider: " + pluginName);
            }
            return true;
        }
        
        return false;
    }
    
    /**
     * Získá seznam všech registrovaných pluginů s item providery
     * @return Set názvů pluginů
     */
    public static Set<String> getRegisteredPlugins() {
        // Returns the map's live key view, not a snapshot. It reflects later registrations and
        // removals.
        return providers.keySet();
    }
    
    /**
     * Získá seznam všech registrovaných itemů (včetně direct registrations)
     * @return Set názvů itemů ve formátu "plugin:item"
     */
    public static Set<String> getRegisteredItems() {
        // Live key view as well, so it changes as items are registered or cleared.
        return registeredItems.keySet();
    }
    
    /**
     * Vyčistí všechny registrace
     */
    public static void clearAll() {
        // Removes both providers and direct items. The logger is kept.
        providers.clear();
        registeredItems.clear();
        if (logger != null) {
            logger.info("[CustomItemRegistry] Cleared all custom item registrations");
        }
    }
    
    /**
     * Získá počet registrovaných providerů
     * @return Počet providerů
     */
    public static int getProviderCount() {
        return providers.size();
    }
    
    /**
     * Získá počet registrovaných itemů
     * @return Počet itemů
     */
    public static int getItemCount() {
        return registeredItems.size();
    }
}
