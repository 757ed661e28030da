/*
 * Fetches Oraxen custom items by name through reflection, probing several candidate class and
 * method names at runtime. The constructor picks the first class that loads, then the first
 * matching method from each of three name lists, leaving unmatched ones null. getCustomItem gates
 * on the exists method and calls the item getter. When the getter's result is not already an
 * ItemStack, it probes no-argument conversion methods on it. Missing methods make lookups return
 * null or false, and listing always returns an empty array.
 */
package eu.fenvilix.mrultimateshop.integration;

import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.api.CustomItemProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;

/**
 * Integration with Oraxen plugin for custom items
 */
public class OraxenIntegration implements CustomItemProvider {
    
    private final MrUltimateShop plugin;
    private Class<?> oraxenAPIClass;
    private Method getItemMethod;
    private Method existsMethod;
    private Method getItemIDMethod;
    
    public OraxenIntegration(MrUltimateShop plugin) {
        this.plugin = plugin;
        initializeReflection();
    }
    
    private void initializeReflection() {
        try {
            // Try different possible Oraxen API class names
            String[] possibleClasses = {
                "io.th0rgal.oraxen.api.OraxenItems",
                "io.th0rgal.oraxen.items.OraxenItems",
                "io.th0rgal.oraxen.api.OraxenAPI",
                "io.th0rgal.oraxen.OraxenPlugin"
            };
            
            // The first class name that loads wins and ends the loop, even if that class lacks the
            // methods searched for below. Later names are tried only when earlier ones throw
            // ClassNotFoundException.
            for (String className : possibleClasses) {
                try {
                    oraxenAPIClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException e) {
                    // Continue to next class name
                }
            }
            
            if (oraxenAPIClass != null) {
                // Try different method names for getting items
                String[] getItemMethods = {"getItemById", "getItem", "getItemStack", "getItemByName"};
                // getMethod finds only public methods taking exactly one String; the first match
                // is kept, e.g. getItem is used only if getItemById is absent.
                for (String methodName : getItemMethods) {
                    try {
                        getItemMethod = oraxenAPIClass.getMethod(methodName, String.class);
                        break;
                    } catch (NoSuchMethodException e) {
                        // Continue to next method name
                    }
                }
                
                // Try different method names for checking existence
                String[] existsMethods = {"exists", "hasItem", "isItem", "itemExists"};
                for (String methodName : existsMethods) {
                    try {
                        existsMethod = oraxenAPIClass.getMethod(methodName, String.class);
                        break;
                    } catch (NoSuchMethodException e) {
                        // Continue to next method name
                    }
                }
                
                // Try different method names for getting item ID
                String[] getItemIDMethods = {"getIdByItem", "getItemId", "getItemName"};
                // These candidates take an ItemStack; the resolved method is only checked by
                // isAvailable.
                for (String methodName : getItemIDMethods) {
                    try {
                        getItemIDMethod = oraxenAPIClass.getMethod(methodName, ItemStack.class);
                        break;
                    } catch (NoSuchMethodException e) {
                        // Continue to next method name
                    }
                }
                
                // Missing methods are logged but not fatal: whatever did resolve stays usable, and
                // the affected calls return null or false.
                if (getItemMethod == null) {
                    plugin.getLogger().warning("Could not find any getItem method in Oraxen API");
                }
                if (existsMethod == null) {
                    plugin.getLogger().warning("Could not find any exists method in Oraxen API");
                }
            } else {
                plugin.getLogger().warning("Could not find any Oraxen API class");
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize Oraxen reflection: " + e.getMessage());
        }
    }
    
    @Override
    public String getPluginName() {
        return "Oraxen";
    }
    
    @Override
    public ItemStack getCustomItem(String itemName) {
        // Without a resolved exists method this check is false, so nothing is returned even when
        // getItemMethod was found.
        if (!hasCustomItem(itemName)) {
            return null;
        }
        
        try {
            if (getItemMethod != null) {
                // Invoked with a null receiver, so the getter must be static; otherwise invoke
                // throws and the outer catch logs and falls through to null.
                Object item = getItemMethod.invoke(null, itemName);
                
                if (item instanceof ItemStack) {
                    return (ItemStack) item;
                } else if (item != null) {
                    // If it's not directly an ItemStack, try to get it as an ItemStack
                    // This could be an Oraxen item wrapper, so we need to convert it
                    try {
                        // Try different methods to get ItemStack from Oraxen item
                        String[] getItemStackMethods = {"getItemStack", "build", "toItemStack", "createItemStack"};
                        // Candidates are tried in order on the result's runtime class. A method
                        // that exists but returns a non-ItemStack moves on to the next name, e.g.
                        // build returning something else leads to toItemStack.
                        for (String methodName : getItemStackMethods) {
                            try {
                                Method getItemStackMethod = item.getClass().getMethod(methodName);
                                // Only NoSuchMethodException is caught per name. If an invoked
                                // method throws, the remaining names are skipped and the enclosing
                                // catch returns null.
                                Object itemStack = getItemStackMethod.invoke(item);
                                if (itemStack instanceof ItemStack) {
                                    return (ItemStack) itemStack;
                                }
                            } catch (NoSuchMethodException e) {
                                // Continue to next method
                            }
                        }
                        
                        // If no method worked, log a warning and return null
                        plugin.getLogger().warning("Could not convert Oraxen item to ItemStack: " + item.getClass().getSimpleName());
                        return null;
                    } catch (Exception e) {
                        plugin.getLogger().warning("Could not get ItemStack from Oraxen item: " + e.getMessage());
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting Oraxen item '" + itemName + "': " + e.getMessage());
        }
        // Reached when no getter resolved, when the getter returned null, or after the outer catch
        // logged an exception.
        return null;
    }
    
    @Override
    public boolean hasCustomItem(String itemName) {
        try {
            if (existsMethod == null) return false;
            // The result is unboxed; a null or non-boolean return throws and is logged as a check
            // error, giving false.
            return (boolean) existsMethod.invoke(null, itemName);
        } catch (Exception e) {
            plugin.getLogger().warning("Error checking Oraxen item '" + itemName + "': " + e.getMessage());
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
            if (getItemMethod == null) return null;
            // This path casts directly without the conversion probing used in getCustomItem, so a
            // non-ItemStack result lands in the catch and yields null.
            ItemStack item = (ItemStack) getItemMethod.invoke(null, itemName);
            if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) {
                return null;
            }
            return item.getItemMeta().getDisplayName();
        } catch (Exception e) {
            plugin.getLogger().warning("Error getting Oraxen item display name for '" + itemName + "': " + e.getMessage());
            return null;
        }
    }
    
    @Override
    public boolean isAvailable() {
        try {
            // Requires Oraxen to be registered plus the class and all three methods. A missing ID
            // getter, which initializeReflection does not log, still reports unavailable.
            return Bukkit.getPluginManager().getPlugin("Oraxen") != null && 
                   oraxenAPIClass != null && getItemMethod != null && existsMethod != null && getItemIDMethod != null;
        } catch (Exception e) {
            return false;
        }
    }
}
