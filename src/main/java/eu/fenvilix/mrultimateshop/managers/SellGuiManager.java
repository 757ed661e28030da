/*
 * Sells items to configured shop entries in three ways: through a chest-style GUI whose contents
 * are sold when it closes, the stack in the main hand, and the whole player inventory. Every path
 * calls sellItem, which scans the shops' Shop.Items entries for the first sellable, non-command
 * entry whose rebuilt comparison item matches the offered stack, and derives a unit price from it.
 * Proceeds are summed per economy type, deposited through the economy manager's provider for that
 * type, and each sale is recorded with the statistics manager. The GUI layout is read from
 * sell-all-gui.yml, first under MrUltimateShop.Sell-All-GUI and then under Sell-All-GUI, and
 * activeSellGuis ties each player to the GUI opened for them so the click and close listeners act
 * only on that inventory.
 */
package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.api.MrUltimateShopAPIImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Manager for sell GUI, sell hand and sell all functionality
 */
public class SellGuiManager implements Listener {
    
    private final MrUltimateShop plugin;
    /**
     * An entry is added by openSellGui once the inventory is open and removed by onInventoryClose
     * after its contents are processed, so at most one tracked GUI exists per player.
     */
    private final Map<Player, Inventory> activeSellGuis;
    /**
     * Replaced as a whole by loadConfiguration and read again on every open, click and close.
     * After a reload, a GUI that is already open is judged against the new background and info
     * slots.
     */
    private FileConfiguration sellGuiConfig;
    
    public SellGuiManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.activeSellGuis = new HashMap<>();
        // The configuration is loaded before the listeners are registered, so no event can reach a
        // handler while sellGuiConfig is still null.
        loadConfiguration();
        
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }
    
    /**
     * Load sell GUI configuration
     */
    private void loadConfiguration() {
        File sellGuiFile = new File(plugin.getDataFolder(), "sell-all-gui.yml");
        // YamlConfiguration.loadConfiguration yields an empty configuration when the file is
        // missing or unreadable. Every lookup then falls back to its default: title "&cSell
        // Items", size 54, no background and no info item.
        this.sellGuiConfig = YamlConfiguration.loadConfiguration(sellGuiFile);
    }
    
    /**
     * Open sell GUI for player
     */
    public void openSellGui(Player player) {
        // The permission is checked before anything is built, so a refused player gets only the
        // error message and no entry in activeSellGuis.
        if (!player.hasPermission("mrultimateshop.command.shop.sell.gui")) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-permission", 
                "{Prefix}&cYou don't have permission to use this command!"));
            return;
        }
        
        // Open sell GUI
        
        String title = MrLibColors.colorize(sellGuiConfig.getString("MrUltimateShop.Sell-All-GUI.Title", 
            sellGuiConfig.getString("Sell-All-GUI.Title", "&cSell Items")));
        // The size is used both to create the inventory and as the upper bound when placing
        // background panes.
        int size = sellGuiConfig.getInt("MrUltimateShop.Sell-All-GUI.Size", 
            sellGuiConfig.getInt("Sell-All-GUI.Size", 54));
        
        Inventory sellGui = Bukkit.createInventory(null, size, title);
        
        // Add background
        ConfigurationSection backgroundSection = sellGuiConfig.getConfigurationSection("MrUltimateShop.Sell-All-GUI.Background");
        if (backgroundSection == null) {
            backgroundSection = sellGuiConfig.getConfigurationSection("Sell-All-GUI.Background");
        }
        if (backgroundSection != null) {
            // The Material string must be an exact enum constant name, and it defaults to
            // GRAY_STAINED_GLASS_PANE.
            Material backgroundMaterial = Material.valueOf(backgroundSection.getString("Material", "GRAY_STAINED_GLASS_PANE"));
            ItemStack background = new ItemStack(backgroundMaterial);
            ItemMeta backgroundMeta = background.getItemMeta();
            backgroundMeta.setDisplayName(MrLibColors.colorize(backgroundSection.getString("Name", " ")));
            background.setItemMeta(backgroundMeta);
            
            List<Integer> slots = backgroundSection.getIntegerList("Slots");
            for (int slot : slots) {
                // Slots outside 0 to size-1 are skipped. For example, slot 54 in a 54-slot GUI is
                // ignored, and so is -1.
                if (slot >= 0 && slot < size) {
                    sellGui.setItem(slot, background);
                }
            }
        }
        
        // Add info item
        ConfigurationSection infoSection = sellGuiConfig.getConfigurationSection("MrUltimateShop.Sell-All-GUI.Info-Item");
        if (infoSection == null) {
            infoSection = sellGuiConfig.getConfigurationSection("Sell-All-GUI.Info-Item");
        }
        if (infoSection != null) {
            // The slot defaults to 4, the fifth slot of the first row. The click handler and
            // processSellItems use the same default, so all three agree on which slot is the info
            // slot.
            int slot = infoSection.getInt("Slot", 4);
            
            // Handle vanilla material
            String materialString = infoSection.getString("Material", "EMERALD");
            Material material;
            try {
                material = Material.valueOf(materialString);
            } catch (IllegalArgumentException e) {
                // An unknown name falls back to an emerald. For example, "EMERALDS" still shows an
                // emerald.
                material = Material.EMERALD;
            }
            
            ItemStack infoItem = new ItemStack(material);
            ItemMeta infoMeta = infoItem.getItemMeta();
            infoMeta.setDisplayName(MrLibColors.colorize(infoSection.getString("Name", "&aInfo")));
            List<String> lore = new ArrayList<>();
            for (String line : infoSection.getStringList("Lore")) {
                lore.add(MrLibColors.colorize(line));
            }
            // With no Lore key, getStringList returns an empty list, so the info item is given
            // empty lore.
            infoMeta.setLore(lore);
            infoItem.setItemMeta(infoMeta);
            sellGui.setItem(slot, infoItem);
        }
        
        // Recorded after opening, so that closing a sell GUI the player still has open sells or
        // returns its items first; the click and close handlers then recognise this inventory.
        player.openInventory(sellGui);
        activeSellGuis.put(player, sellGui);
    }
    
    /**
     * Handle inventory click events
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players can have a tracked sell GUI, so clicks by any other HumanEntity are
        // ignored.
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        Inventory sellGui = activeSellGuis.get(player);
        
        if (sellGui == null) return;
        
        // The tracked GUI must be the top half of the view being clicked. If the player has some
        // other view open, this listener leaves the click alone.
        boolean isTopInventory = sellGui.equals(event.getView().getTopInventory());
        if (!isTopInventory) {
            // The open view is not the sell GUI
            return;
        }
        
        // Only clicks inside the GUI itself are examined. Clicks in the player's own inventory
        // below, including shift-clicks that move stacks upward, pass through, which is how items
        // get into the GUI.
        if (sellGui.equals(event.getClickedInventory())) {
            ConfigurationSection backgroundSection = sellGuiConfig.getConfigurationSection("MrUltimateShop.Sell-All-GUI.Background");
            if (backgroundSection == null) {
                backgroundSection = sellGuiConfig.getConfigurationSection("Sell-All-GUI.Background");
            }
            ConfigurationSection infoSection = sellGuiConfig.getConfigurationSection("MrUltimateShop.Sell-All-GUI.Info-Item");
            if (infoSection == null) {
                infoSection = sellGuiConfig.getConfigurationSection("Sell-All-GUI.Info-Item");
            }
            
            int slot = event.getSlot();
            boolean isBackground = false;
            boolean isInfo = false;
            
            if (backgroundSection != null) {
                List<Integer> backgroundSlots = backgroundSection.getIntegerList("Slots");
                isBackground = backgroundSlots.contains(slot);
            }
            
            if (infoSection != null) {
                isInfo = slot == infoSection.getInt("Slot", 4);
            }
            
            // A click is cancelled only on a configured background slot or the info slot. Every
            // other slot accepts and gives back items freely. Example: with Slots 0-8 and 45-53
            // and Slot 4, clicks on 4 or 50 are cancelled and a click on 20 goes through.
            if (isBackground || isInfo) {
                event.setCancelled(true);
            }
        }
    }
    
    /**
     * Handle inventory close events
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        Inventory sellGui = activeSellGuis.get(player);
        
        // The sale runs only when the inventory being closed is the tracked one. Processing
        // happens before the entry is removed.
        if (sellGui == null || !sellGui.equals(event.getInventory())) return;
        
        // Process sold items
        processSellItems(player, sellGui);
        
        // Remove from active GUIs
        activeSellGuis.remove(player);
    }
    
    /**
     * Process items in sell GUI
     */
    private void processSellItems(Player player, Inventory sellGui) {
        // economyTotals sums value per economy type, soldItems is used only for the empty check at
        // the end, and returnItems collects stacks that no shop entry buys.
        Map<String, Double> economyTotals = new HashMap<>();
        List<ItemStack> soldItems = new ArrayList<>();
        List<ItemStack> returnItems = new ArrayList<>();
        
        // Get background and info item slots to exclude them
        ConfigurationSection backgroundSection = sellGuiConfig.getConfigurationSection("MrUltimateShop.Sell-All-GUI.Background");
        if (backgroundSection == null) {
            backgroundSection = sellGuiConfig.getConfigurationSection("Sell-All-GUI.Background");
        }
        ConfigurationSection infoSection = sellGuiConfig.getConfigurationSection("MrUltimateShop.Sell-All-GUI.Info-Item");
        if (infoSection == null) {
            infoSection = sellGuiConfig.getConfigurationSection("Sell-All-GUI.Info-Item");
        }
        
        for (int i = 0; i < sellGui.getSize(); i++) {
            ItemStack item = sellGui.getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;
            
            // Skip background and info items
            boolean isBackground = false;
            boolean isInfo = false;
            if (backgroundSection != null) {
                List<Integer> backgroundSlots = backgroundSection.getIntegerList("Slots");
                isBackground = backgroundSlots.contains(i);
            }
            if (infoSection != null) {
                isInfo = i == infoSection.getInt("Slot", 4);
            }
            // Uses the same exclusion rules as the click handler, so background panes and the info
            // item are never sold or handed back.
            if (isBackground || isInfo) {
                continue;
            }
            
            SellResult result = sellItem(item);
            if (result.success) {
                // The value is the unit price times the stack size. For example, Sell.Price 10 for
                // quantity 16 gives 0.625 each, so a stack of 64 earns 40.0.
                double itemValue = result.price * item.getAmount();
                economyTotals.put(result.economyType, 
                    economyTotals.getOrDefault(result.economyType, 0.0) + itemValue);
                soldItems.add(item.clone());
                
                // Record statistics
                plugin.getStatisticsManager().recordSale(player, item, item.getAmount(), itemValue);
            } else {
                // Sold stacks stay in the GUI, which stops being tracked once the close handler
                // removes it. Only unsold stacks are collected here to go back to the player.
                returnItems.add(item);
            }
        }
        
        // Give money
        if (!economyTotals.isEmpty()) {
            StringBuilder priceBuilder = new StringBuilder();
            for (Map.Entry<String, Double> entry : economyTotals.entrySet()) {
                String economyType = entry.getKey();
                double amount = entry.getValue();
                
                // A single deposit is made per economy type rather than per stack, with the
                // provider looked up by the type string taken from the matched entry.
                plugin.getEconomyManager().getProvider(economyType).deposit(player, amount);
                
                String symbol = plugin.getEconomyManager().getProvider(economyType).getCurrencySymbol();
                if (priceBuilder.length() > 0) priceBuilder.append(", ");
                // Produces text like "40.00 $, 12.50 coins". The order follows HashMap iteration,
                // so it is not fixed between economy types.
                priceBuilder.append(String.format("%.2f", amount)).append(" ").append(symbol);
            }
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("sell-gui.success", "{Prefix}&aSuccessfully sold items for [price]!")
                .replace("[price]", priceBuilder.toString()));
        }
        
        // Return unsellable items
        if (!returnItems.isEmpty()) {
            // addItem returns the parts that did not fit, keyed by argument index. Those parts are
            // dropped at the player's location so nothing is lost.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(returnItems.toArray(new ItemStack[0]));
            if (!leftover.isEmpty()) {
                for (ItemStack item : leftover.values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), item);
                }
            }
        }
        
        // The "no items" message appears only when the GUI held nothing but decorations. If every
        // stack was unsellable, the player gets the stacks back with no message.
        if (soldItems.isEmpty() && returnItems.isEmpty()) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("sell-gui.no-items", 
                "{Prefix}&cNo items to sell!"));
        }
    }
    
    /**
     * Result structure for sell operations
     */
    private static class SellResult {
        /**
         * When success is false, price is 0 and economyType holds the placeholder "VAULT".
         * itemSection is the matched shop entry on success and null otherwise.
         */
        public final boolean success;
        public final double price;
        public final String economyType;
        public final ConfigurationSection itemSection;
        
        public SellResult(boolean success, double price) {
            this.success = success;
            this.price = price;
            this.economyType = "VAULT"; // Default for failed items
            this.itemSection = null;
        }
        
        public SellResult(boolean success, double price, String economyType, ConfigurationSection itemSection) {
            this.success = success;
            this.price = price;
            this.economyType = economyType;
            this.itemSection = itemSection;
        }
    }
    
    /**
     * Sell a single item
     */
    public SellResult sellItem(ItemStack itemToSell) {
        // Shops and their Shop.Items keys are scanned in the order the config returns them, and
        // the first matching entry wins, so an item listed in two shops is priced by the earlier
        // one.
        for (String shopName : plugin.getMenuManager().getAvailableShops()) {
            Map<String, FileConfiguration> shopConfigs = getShopConfigs();
            FileConfiguration shopConfig = shopConfigs.get(shopName);
            if (shopConfig == null) continue;
            
            ConfigurationSection itemsSection = shopConfig.getConfigurationSection("Shop.Items");
            if (itemsSection == null) continue;
            
            for (String key : itemsSection.getKeys(false)) {
                
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection == null) continue;
                
                boolean hasSellPrice = itemSection.contains("Sell.Price");
                boolean sellEnabled = itemSection.getBoolean("Sell.Enable", true);
                
                // An entry qualifies only when a Sell.Price key exists. Sell.Enable defaults to
                // true, so leaving it out means selling is allowed.
                if (!hasSellPrice || !sellEnabled) continue;
                        
                        // Skip command items - they should not be sold
                        String itemType = itemSection.getString("type", "VANILLA").toUpperCase();
                        // The type comparison ignores case and defaults to VANILLA, so "command"
                        // entries are skipped too.
                        if ("COMMAND".equals(itemType)) {
                            continue;
                        }
                        
                        // Create shop item for comparison with proper parsing
                        ItemStack shopItem = createShopItemForComparison(itemSection);
                        // A null comparison item, returned when building it threw, makes the entry
                        // count as no match. The offered stack size plays no part in matching.
                        if (shopItem != null && itemsMatchWithNBT(itemToSell, shopItem)) {
                            // Sell.Price covers the entry's quantity, so the unit price is derived
                            // from both, as in the sell menu.
                            double price = itemSection.getDouble("Sell.Price", 0) / itemSection.getInt("quantity", 1);
                            String economyType = getItemEconomyType(itemSection);
                            return new SellResult(true, price, economyType, itemSection);
                        }
            }
        }
        // No entry in any shop matched, so the caller treats the item as unsellable.
        return new SellResult(false, 0);
    }
    
    /**
     * Get all shop configurations from menu manager
     */
    private Map<String, FileConfiguration> getShopConfigs() {
        return plugin.getMenuManager().getShopConfigs();
    }
    
    /**
     * Create a shop item for comparison with proper material parsing
     */
    private ItemStack createShopItemForComparison(ConfigurationSection itemSection) {
        try {
            // A missing Material key defaults to STONE.
            String materialString = itemSection.getString("Material", "STONE");
            
            ItemStack baseItem = null;
            
                // Check for item plugin format ("plugin:item")
                if (materialString.contains(":")) {
                    // The split happens at the first colon only, so "a:b:c" gives plugin name "a"
                    // and item name "b:c".
                    String[] parts = materialString.split(":", 2);
                    if (parts.length == 2) {
                        String pluginName = parts[0];
                        String itemName = parts[1];
                    
                    baseItem = MrUltimateShopAPIImpl.getCustomItem(pluginName, itemName);
                    if (baseItem != null) {
                        // The copy is the one that gets the shop's name and lore, so the item
                        // returned by the API is not modified.
                        baseItem = baseItem.clone();
                        
                        // Check if we should use custom item's lore/name or shop config
                        boolean enableCustomItemLore = itemSection.getBoolean("EnableCustomItemLore", false);
                        
                        // Cases: with EnableCustomItemLore false, the name is set if given and the
                        // lore becomes the configured Lore, or an empty list. With it true and
                        // Name or Lore given, only those keys are applied. With it true and
                        // neither given, the custom item is compared exactly as the API supplied
                        // it.
                        if (!enableCustomItemLore || itemSection.contains("Name") || itemSection.contains("Lore")) {
                            // Apply custom settings from shop config
                            ItemMeta meta = baseItem.getItemMeta();
                            if (meta != null) {
                                if (itemSection.contains("Name")) {
                                    meta.setDisplayName(MrLibColors.colorize(itemSection.getString("Name")));
                                }
                                if (itemSection.contains("Lore") || !enableCustomItemLore) {
                                    List<String> lore = new ArrayList<>();
                                    if (itemSection.contains("Lore")) {
                                        for (String line : itemSection.getStringList("Lore")) {
                                            lore.add(MrLibColors.colorize(line));
                                        }
                                    }
                                    meta.setLore(lore);
                                }
                                baseItem.setItemMeta(meta);
                            }
                        }
                    }
                }
            }
            
            // This branch also runs when a plugin:item lookup returns null. valueOf then fails on
            // the colon-containing name and the entry is compared as STONE.
            if (baseItem == null) {
                // Vanilla item - create basic ItemStack
                Material material;
                try {
                    material = Material.valueOf(materialString);
                } catch (IllegalArgumentException e) {
                    material = Material.STONE;
                }
                
                baseItem = new ItemStack(material);
                ItemMeta meta = baseItem.getItemMeta();
                if (meta != null) {
                    if (itemSection.contains("Name")) {
                        meta.setDisplayName(MrLibColors.colorize(itemSection.getString("Name")));
                    }
                    if (itemSection.contains("Lore")) {
                        List<String> lore = new ArrayList<>();
                        for (String line : itemSection.getStringList("Lore")) {
                            lore.add(MrLibColors.colorize(line));
                        }
                        meta.setLore(lore);
                    }
                    if (itemSection.contains("CustomModelData")) {
                        // Custom model data from the config is applied only on this vanilla path.
                        meta.setCustomModelData(itemSection.getInt("CustomModelData"));
                    }
                    baseItem.setItemMeta(meta);
                }
            }
            
            return baseItem;
        } catch (Exception e) {
            // Any exception while building turns into null, which sellItem skips as a non-matching
            // entry.
            return null;
        }
    }
    
    /**
     * Check if two items match including NBT data
     */
    private boolean itemsMatchWithNBT(ItemStack item1, ItemStack item2) {
        // Only type, display name, lore, custom model data and enchantments are compared. Stack
        // size is not, so a single item matches an entry priced for 64.
        if (item1 == null || item2 == null) return false;
        
        // Compare material
        if (item1.getType() != item2.getType()) return false;
        
        // Compare metadata
        ItemMeta meta1 = item1.getItemMeta();
        ItemMeta meta2 = item2.getItemMeta();
        
        if ((meta1 == null) != (meta2 == null)) return false;
        // If exactly one side has meta, the items differ. If neither has any, type alone decides.
        if (meta1 == null && meta2 == null) return true;
        
            // Compare display names (treat null and missing as equal if neither has names)
            String name1 = meta1.hasDisplayName() ? meta1.getDisplayName() : null;
            // The shop side's name has already been colourised, so a config Name "&aGold" matches
            // an item whose name carries the translated colour code.
            String name2 = meta2.hasDisplayName() ? meta2.getDisplayName() : null;
            if (!Objects.equals(name1, name2)) return false;
            
            // Compare lore (treat null and missing as equal if neither has lore)
            List<String> lore1 = meta1.hasLore() ? meta1.getLore() : null;
            List<String> lore2 = meta2.hasLore() ? meta2.getLore() : null;
            // Lore is compared as an ordered list, so identical lines in a different order do not
            // match.
            if (!Objects.equals(lore1, lore2)) return false;
            
            // Compare custom model data
            if (meta1.hasCustomModelData() != meta2.hasCustomModelData()) return false;
            // Model data is compared only when both sides have it, after the check above has made
            // sure they agree on having it.
            if (meta1.hasCustomModelData() && meta1.getCustomModelData() != meta2.getCustomModelData()) return false;
            
            // Compare enchantments
            if (!meta1.getEnchants().equals(meta2.getEnchants())) return false;
        
        return true;
    }
    
    /**
     * Sell item in player's hand
     */
    public void sellHandItem(Player player) {
        if (!player.hasPermission("mrultimateshop.command.shop.sell.hand")) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-permission", 
                "{Prefix}&cYou don't have permission to use this command!"));
            return;
        }
        
        // Only the main-hand slot is considered. The off hand is never sold here.
        ItemStack handItem = player.getInventory().getItemInMainHand();
        if (handItem == null || handItem.getType() == Material.AIR) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("sell.no-item-in-hand", 
                "{Prefix}&cYou don't have any item in your hand!"));
            return;
        }
        
        SellResult result = sellItem(handItem);
        if (result.success) {
            // The whole stack is sold at unit price times amount. For example, 0.5 each times 64
            // gives 32.0.
            double totalPrice = result.price * handItem.getAmount();
            plugin.getEconomyManager().getProvider(result.economyType).deposit(player, totalPrice);
            
            // Record statistics
            plugin.getStatisticsManager().recordSale(player, handItem, handItem.getAmount(), totalPrice);
            
            String currencySymbol = plugin.getEconomyManager().getProvider(result.economyType).getCurrencySymbol();
            // [item] is filled with the material enum name, not the item's display name.
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("sell.hand-success", 
                "{Prefix}&aSuccessfully sold [quantity]x [item] for [price]!")
                .replace("[quantity]", String.valueOf(handItem.getAmount()))
                .replace("[item]", handItem.getType().name())
                .replace("[price]", String.format("%.2f", totalPrice) + " " + currencySymbol));
            
            // Remove item from hand
            player.getInventory().setItemInMainHand(null);
        } else {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("sell.cannot-sell", 
                "{Prefix}&cThis item cannot be sold!"));
        }
    }
    
    /**
     * Sell all items in player's inventory
     */
    public void sellAllItems(Player player) {
        if (!player.hasPermission("mrultimateshop.command.shop.sell.all")) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.no-permission", 
                "{Prefix}&cYou don't have permission to use this command!"));
            return;
        }
        
        Map<String, Double> economyTotals = new HashMap<>();
        int soldItemCount = 0;
        
        // Walks every index that getSize reports for the player inventory and reads each slot
        // directly.
        for (int i = 0; i < player.getInventory().getSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item == null || item.getType() == Material.AIR) continue;
            
            SellResult result = sellItem(item);
            if (result.success) {
                double itemValue = result.price * item.getAmount();
                economyTotals.put(result.economyType, 
                    economyTotals.getOrDefault(result.economyType, 0.0) + itemValue);
                // Counts individual items rather than stacks. For example, stacks of 64 and 10
                // give 74.
                soldItemCount += item.getAmount();
                
                // Record statistics
                plugin.getStatisticsManager().recordSale(player, item, item.getAmount(), itemValue);
                
                // Remove sold item
                player.getInventory().setItem(i, null);
            }
        }
        
        if (!economyTotals.isEmpty()) {
            StringBuilder priceBuilder = new StringBuilder();
            for (Map.Entry<String, Double> entry : economyTotals.entrySet()) {
                String economyType = entry.getKey();
                double amount = entry.getValue();
                
                // As in processSellItems, a single deposit is made per economy type once all slots
                // have been valued.
                plugin.getEconomyManager().getProvider(economyType).deposit(player, amount);
                
                String symbol = plugin.getEconomyManager().getProvider(economyType).getCurrencySymbol();
                if (priceBuilder.length() > 0) priceBuilder.append(", ");
                priceBuilder.append(String.format("%.2f", amount)).append(" ").append(symbol);
            }
            
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("sell.all-success", 
                "{Prefix}&aSuccessfully sold [quantity] items for [price]!")
                .replace("[quantity]", String.valueOf(soldItemCount))
                .replace("[price]", priceBuilder.toString()));
        } else {
            // Shown when no slot produced a sale, including when the inventory is empty.
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("sell.no-sellable-items", 
                "{Prefix}&cYou don't have any items that can be sold!"));
        }
    }
    
    /**
     * Reload configuration
     */
    public void reloadConfiguration() {
        // Rereads sell-all-gui.yml. A GUI already open keeps its built layout, but its clicks and
        // closing use the new slot settings.
        loadConfiguration();
    }
    
    /**
     * Reload sell GUI configuration
     */
    public void reloadSellAllGui() {
        // Does the same as reloadConfiguration and rereads the same file.
        loadConfiguration();
    }
    
    /**
     * Get economy type for an item section
     */
    private String getItemEconomyType(ConfigurationSection itemSection) {
        // Entries without an EconomyType key are paid through the "VAULT" provider.
        return itemSection.getString("EconomyType", "VAULT");
    }
    
    /**
     * Get sell price for an item
     * @param item The item to get price for
     * @return The sell price, or 0 if item cannot be sold
     */
    public double getSellPrice(ItemStack item) {
        if (item == null) return 0.0;
        
        SellResult result = sellItem(item);
        // Returns the unit price and ignores the stack size. For example, a stack of 64 at 0.5
        // each returns 0.5.
        return result.success ? result.price : 0.0;
    }
    
    /**
     * Check if an item can be sold
     * @param item The item to check
     * @return true if item can be sold, false otherwise
     */
    public boolean canSellItem(ItemStack item) {
        if (item == null) return false;
        
        SellResult result = sellItem(item);
        // Runs a full sellItem lookup, so this costs the same as pricing the item.
        return result.success;
    }
    
    /**
     * Get total sell value for an item in player's inventory
     * @param player The player
     * @param item The item type to check
     * @return Total sell value
     */
    public double getTotalSellValue(Player player, ItemStack item) {
        if (player == null || item == null) return 0.0;
        
        SellResult result = sellItem(item);
        if (!result.success) return 0.0;
        
        // getSellableItemCount runs sellItem again through canSellItem before counting. Example:
        // unit price 0.5 with matching stacks of 64 and 32 gives 48.0.
        int count = getSellableItemCount(player, item);
        return result.price * count;
    }
    
    /**
     * Get count of sellable items in player's inventory
     * @param player The player
     * @param item The item type to check
     * @return Number of sellable items
     */
    public int getSellableItemCount(Player player, ItemStack item) {
        if (player == null || item == null) return 0;
        // Returns 0 when no shop entry buys the item, even if matching stacks are in the
        // inventory.
        if (!canSellItem(item)) return 0;
        
        int count = 0;
        for (ItemStack inventoryItem : player.getInventory().getContents()) {
            // Stacks are matched against the given item itself, not against a shop entry. Only
            // stacks with the same type, name, lore, model data and enchantments are counted,
            // whatever their size.
            if (inventoryItem != null && itemsMatchWithNBT(inventoryItem, item)) {
                count += inventoryItem.getAmount();
            }
        }
        
        return count;
    }
}
