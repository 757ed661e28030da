/*
 * Resolves ItemsAdder custom items by name through reflection on its CustomStack class, so this
 * provider loads even when ItemsAdder is missing. The constructor resolves three methods once.
 * Item fetches first ask isInRegistry, then get a CustomStack through getInstance and turn it into
 * an ItemStack with getItemStack. Any unresolved method makes calls return null or false, and
 * listing always returns an empty array.
 */
package eu.fenvilix.mrultimateshop.integration;

import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.api.CustomItemProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

public class ItemsAdderIntegration implements CustomItemProvider {
    
    private final MrUltimateShop plugin;
    private Class<?> customStackClass;
    private Method getInstanceMethod;
    private Method isInRegistryMethod;
    private Method getItemStackMethod;
    
    public ItemsAdderIntegration(MrUltimateShop plugin) {
        this.plugin = plugin;
        initializeReflection();
    }
    
    private void initializeReflection() {
        try {
            // If this class is missing, the catch logs once and all three method fields stay null,
            // which disables every lookup.
            customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
            getInstanceMethod = customStackClass.getMethod("getInstance", String.class);
            isInRegistryMethod = customStackClass.getMethod("isInRegistry", String.class);
            getItemStackMethod = customStackClass.getMethod("getItemStack");
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize ItemsAdder reflection: " + e.getMessage());
        }
    }
    
    @Override
    public String getPluginName() {
        return "ItemsAdder";
    }
    
    @Override
    public ItemStack getCustomItem(String itemName) {
        // Gates on the registry check, so names ItemsAdder does not know return null without
        // calling getInstance.
        if (!hasCustomItem(itemName)) {
            return null;
        }
        
        try {
            if (getInstanceMethod == null || getItemStackMethod == null) return null;
            
            // Invoked with a null receiver, so getInstance must be static; otherwise invoke throws
            // and the catch below logs and returns null.
            Object customStack = getInstanceMethod.invoke(null, itemName);
            if (customStack == null) return null;
            
            // getItemStack is an instance method, called on the CustomStack returned above.
            return (ItemStack) getItemStackMethod.invoke(customStack);
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting ItemsAdder item '" + itemName + "': " + e.getMessage());
            return null;
        }
    }
    
    @Override
    public boolean hasCustomItem(String itemName) {
        try {
            if (isInRegistryMethod == null) return false;
            // The boxed result is unboxed here; a null or non-boolean return throws and falls into
            // the catch, which logs and returns false.
            return (boolean) isInRegistryMethod.invoke(null, itemName);
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking ItemsAdder item '" + itemName + "': " + e.getMessage());
            return false;
        }
    }
    
    @Override
    public String[] getAvailableItems() {
        List<String> items = new ArrayList<>();
        // Listing items is not supported; always empty
        return items.toArray(new String[0]);
    }
    
    @Override
    public String getCustomItemDisplayName(String itemName) {
        try {
            if (getInstanceMethod == null || getItemStackMethod == null) return null;
            
            // Unlike getCustomItem, this path skips isInRegistry and returns null when getInstance
            // yields null for the name.
            Object customStack = getInstanceMethod.invoke(null, itemName);
            if (customStack == null) return null;
            
            ItemStack itemStack = (ItemStack) getItemStackMethod.invoke(customStack);
            // Stacks without meta or without a custom display name give null.
            if (!itemStack.hasItemMeta() || !itemStack.getItemMeta().hasDisplayName()) {
                return null;
            }
            
            return itemStack.getItemMeta().getDisplayName();
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting ItemsAdder item display name for '" + itemName + "': " + e.getMessage());
            return null;
        }
    }
    
    @Override
    public boolean isAvailable() {
        try {
            // True only when ItemsAdder is registered with Bukkit and the class plus all three
            // methods resolved.
            return Bukkit.getPluginManager().getPlugin("ItemsAdder") != null && 
                   customStackClass != null && getInstanceMethod != null && 
                   isInRegistryMethod != null && getItemStackMethod != null;
        } catch (Exception e) {
            return false;
        }
    }
}
