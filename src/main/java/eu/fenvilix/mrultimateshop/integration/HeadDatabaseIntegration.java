/*
 * Looks up heads from the HeadDatabase plugin through reflection, so this provider loads even when
 * that plugin is absent. The constructor resolves the API class, two methods and an API object
 * once, and every later call reuses these fields. Any needed field still being null makes a call
 * return null or false. Existence checks, item fetches and display names all come from the same
 * getItemHead call, and listing always returns an empty array.
 */
package eu.fenvilix.mrultimateshop.integration;

import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.api.CustomItemProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class HeadDatabaseIntegration implements CustomItemProvider {
    
    private final MrUltimateShop plugin;
    private Class<?> headDatabaseAPIClass;
    private Method getItemHeadMethod;
    private Method getItemIDMethod;
    private Object apiInstance;
    
    public HeadDatabaseIntegration(MrUltimateShop plugin) {
        this.plugin = plugin;
        initializeReflection();
    }
    
    private void initializeReflection() {
        try {
            // Throws ClassNotFoundException when HeadDatabase is absent; the catch logs it and
            // leaves this field and every one assigned after it null.
            headDatabaseAPIClass = Class.forName("me.arcaniax.hdb.api.HeadDatabaseAPI");
            getItemHeadMethod = headDatabaseAPIClass.getMethod("getItemHead", String.class);
            getItemIDMethod = headDatabaseAPIClass.getMethod("getItemID", ItemStack.class);
            // Creates the API object with its no-argument constructor; getItemHead is invoked on
            // this instance rather than statically.
            apiInstance = headDatabaseAPIClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize HeadDatabase reflection: " + e.getMessage());
        }
    }
    
    @Override
    public String getPluginName() {
        return "HeadDatabase";
    }
    
    @Override
    public ItemStack getCustomItem(String itemName) {
        // hasCustomItem already fetches the head, so a missing head, an unresolved method or a
        // failed call returns null here before the second fetch below.
        if (!hasCustomItem(itemName)) {
            return null;
        }
        
        try {
            if (getItemHeadMethod == null || apiInstance == null) return null;
            
            // HeadDatabase uses head names/IDs
            return (ItemStack) getItemHeadMethod.invoke(apiInstance, itemName);
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting HeadDatabase head '" + itemName + "': " + e.getMessage());
            return null;
        }
    }
    
    @Override
    public boolean hasCustomItem(String itemName) {
        try {
            if (getItemHeadMethod == null || apiInstance == null) return false;
            // A head counts as present only when getItemHead returns non-null; any exception,
            // including one thrown inside HeadDatabase, yields false without logging.
            ItemStack head = (ItemStack) getItemHeadMethod.invoke(apiInstance, itemName);
            return head != null;
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public String[] getAvailableItems() {
        List<String> items = new ArrayList<>();
        // Listing heads is not supported; always empty
        return items.toArray(new String[0]);
    }
    
    @Override
    public String getCustomItemDisplayName(String itemName) {
        try {
            if (getItemHeadMethod == null || apiInstance == null) return null;
            ItemStack head = (ItemStack) getItemHeadMethod.invoke(apiInstance, itemName);
            // Heads without meta or without a custom display name give null rather than a default
            // name.
            if (head == null || !head.hasItemMeta() || !head.getItemMeta().hasDisplayName()) {
                return null;
            }
            return head.getItemMeta().getDisplayName();
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting HeadDatabase head display name for '" + itemName + "': " + e.getMessage());
            return null;
        }
    }
    
    @Override
    public boolean isAvailable() {
        try {
            // Requires the plugin to be registered and all four reflective fields to be set. A
            // failure partway through initializeReflection, e.g. getItemID not found, reports
            // unavailable even though getItemHeadMethod resolved.
            return Bukkit.getPluginManager().getPlugin("HeadDatabase") != null && 
                   headDatabaseAPIClass != null && getItemHeadMethod != null && 
                   getItemIDMethod != null && apiInstance != null;
        } catch (Exception e) {
            return false;
        }
    }
}
