package eu.fenvilix.mrultimateshop.managers;

import eu.fenvilix.mrlibcore.utils.MrLibColors;
import eu.fenvilix.mrultimateshop.MrUltimateShop;
import eu.fenvilix.mrultimateshop.api.MrUltimateShopAPIImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MenuManager implements Listener {
    private final MrUltimateShop plugin;
    private FileConfiguration menuConfig;
    private final Map<String, FileConfiguration> shopConfigs;
    private final Map<String, Inventory> loadedMenus;
    /**
     * The key is "playerName:shopName" and the value is the page last opened in that shop.
     */
    private final Map<String, Integer> playerCurrentPages;
    private final Map<String, Integer> shopTotalPages; // Cache for total pages per shop
    /**
     * Maps a player name to the shop whose clicks are being handled. It is cleared on every
     * inventory close and when the main menu opens.
     */
    private final Map<String, String> playerCurrentShop; // Track current shop for each player
    private BuySellMenuManager buySellMenuManager;

    /**
     * The maps must exist before loadMenus, because loading fills them. The listener is registered
     * once loading has finished.
     */
    public MenuManager(MrUltimateShop plugin) {
        this.plugin = plugin;
        this.shopConfigs = new HashMap<>();
        this.loadedMenus = new HashMap<>();
        this.playerCurrentPages = new HashMap<>();
        this.shopTotalPages = new HashMap<>();
        this.playerCurrentShop = new HashMap<>();
        this.buySellMenuManager = new BuySellMenuManager(plugin);
        loadMenus();
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public void loadMenus() {
        loadMainMenu();
        loadShops();
    }

    private void loadMainMenu() {
        File menuFile = new File(plugin.getDataFolder(), "menu.yml");
        // Without menu.yml, menuConfig stays unset and no "main" inventory exists. openMainMenu
        // then sends an error and main-menu clicks are ignored.
        if (!menuFile.exists()) return;

        menuConfig = YamlConfiguration.loadConfiguration(menuFile);
        createMainMenuInventory();
    }

    private void loadShops() {
        File shopsFolder = new File(plugin.getDataFolder(), "Shops");
        if (!shopsFolder.exists() || !shopsFolder.isDirectory()) return;

        File[] shopFiles = shopsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml"));
        // listFiles returns null on an I/O error, and then no shops are loaded.
        if (shopFiles == null) return;

        for (File shopFile : shopFiles) {
            // The file filter ignores case but this replace does not. "Food.YML" is therefore
            // stored as "Food.YML", and every ".yml" occurrence is removed, so "a.yml.yml" becomes
            // "a".
            String shopName = shopFile.getName().replace(".yml", "");
            try {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(shopFile);
                // The config is stored before the page count is worked out. If that step throws,
                // the shop still exists with a default of 1 page.
                shopConfigs.put(shopName, config);
                createShopInventory(shopName, config);
            } catch (Exception e) {
                // Silently ignore invalid shops
            }
        }
    }

    /**
     * This is built once and shared by all players. onInventoryClick relies on this exact instance
     * to recognise the main menu.
     */
    private void createMainMenuInventory() {
        ConfigurationSection menuSection = menuConfig.getConfigurationSection("Menu");
        if (menuSection == null) return;

        String title = MrLibColors.colorize(menuSection.getString("Name", "&6Shop Menu"));
        int size = menuSection.getInt("Size", 54);
        Inventory mainMenu = Bukkit.createInventory(null, size, title);

        // Load decorations
        ConfigurationSection decorationsSection = menuSection.getConfigurationSection("Decorations");
        if (decorationsSection != null) {
            for (String key : decorationsSection.getKeys(false)) {
                ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(key);
                if (decorationSection == null) continue;

                decorationSection.getString("Action", "");

                // The main menu has a single page, so only decorations for "all" pages are shown
                String pageValue = decorationSection.getString("page", "all");
                // The main menu has only one page, so any decoration with a numeric page value is
                // hidden.
                boolean shouldDisplay = "all".equals(pageValue);

                if (shouldDisplay) {

                    // An unknown or lower-case material name falls back to the default pane.
                    Material material;
                    try {
                        material = Material.valueOf(decorationSection.getString("Material", "GRAY_STAINED_GLASS_PANE"));
                    } catch (IllegalArgumentException e) {
                        material = Material.GRAY_STAINED_GLASS_PANE;
                    }
                    ItemStack decoration = new ItemStack(material);
                    ItemMeta decorationMeta = decoration.getItemMeta();

                    decorationMeta.setDisplayName(MrLibColors.colorize(decorationSection.getString("Name", " ")));
                    List<String> lore = decorationSection.getStringList("Lore");
                    if (lore != null && !lore.isEmpty()) {
                        List<String> coloredLore = new ArrayList<>();
                        for (String loreLine : lore) {
                            coloredLore.add(MrLibColors.colorize(loreLine));
                        }
                        decorationMeta.setLore(coloredLore);
                    }
                    decoration.setItemMeta(decorationMeta);

                    // A single "slot" or a comma-separated "Slots" list
                    if (decorationSection.contains("slot")) {
                        int slot = decorationSection.getInt("slot");
                        if (slot >= 0 && slot < size) {
                            mainMenu.setItem(slot, decoration);
                        }
                    } else {
                        String slotsString = decorationSection.getString("Slots", "");
                        if (!slotsString.isEmpty()) {
                            String[] slotStrings = slotsString.split(",");
                            for (String slotString : slotStrings) {
                                try {
                                    int slot = Integer.parseInt(slotString.trim());
                                    if (slot >= 0 && slot < size) {
                                        mainMenu.setItem(slot, decoration);
                                    }
                                } catch (NumberFormatException e) {
                                    // Skip invalid slot numbers
                                }
                            }
                        }
                    }
                }
            }
        }

        // Load items
        ConfigurationSection itemsSection = menuSection.getConfigurationSection("Items");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection == null) continue;

                // The slot comes from the "slot" field, otherwise from the key itself. Key "13"
                // means slot 13, and key "info" without a slot field is skipped.
                int slot;
                // Try to get slot from explicit slot field first
                if (itemSection.contains("slot")) {
                    slot = itemSection.getInt("slot");
                } else {
                    // Try to parse key as slot number
                    try {
                        slot = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        // If key is not a number and no slot field, skip this item
                        continue;
                    }
                }

                ItemStack item = createMenuItem(itemSection);
                if (item != null && slot >= 0 && slot < size) {
                    // Items go in after decorations, so an item replaces a decoration in the same
                    // slot.
                    mainMenu.setItem(slot, item);
                }
            }
        }

        loadedMenus.put("main", mainMenu);
    }

    private void createShopInventory(String shopName, FileConfiguration config) {
        // Check for different structure formats
        ConfigurationSection shopSection = config.getConfigurationSection("MrUltimateShop.Shop");
        if (shopSection == null) {
            shopSection = config.getConfigurationSection("Shop");
        }
        if (shopSection == null) return;

        // Calculate max page from items (only once during loading)
        int maxPage = calculateMaxPage(shopSection);
        // Only the page count is cached per shop. The inventory itself is built fresh by
        // createShopInventoryForPage on each open.
        shopTotalPages.put(shopName, maxPage);
    }

    /**
     * This returns the highest integer "page" among the items, with a minimum of 1. Decorations
     * are not counted, and a non-numeric page counts as 1. Items on pages 1 and 3 give 3 pages,
     * and page 2 shows only decorations.
     */
    private int calculateMaxPage(ConfigurationSection shopSection) {
        int maxPage = 1; // Start with 1 as minimum

        // Check items for page numbers
        ConfigurationSection itemsSection = shopSection.getConfigurationSection("Items");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection != null) {
                    int page = itemSection.getInt("page", 1);
                    if (page > maxPage) {
                        maxPage = page;
                    }
                }
            }
        }

        return maxPage;
    }

    /**
     * Returns null only when neither shop section exists. The caller then sends the not-loaded
     * message.
     */
    private Inventory createShopInventoryForPage(String shopName, FileConfiguration config, int currentPage) {
        // Check for different structure formats
        ConfigurationSection shopSection = config.getConfigurationSection("MrUltimateShop.Shop");
        if (shopSection == null) {
            shopSection = config.getConfigurationSection("Shop");
        }
        if (shopSection == null) return null;

        String titleTemplate = shopSection.getString("Name", "&6Shop");
        // The title placeholders are filled before colouring. "&6Food [CurrentPage]/[TotalPages]"
        // on page 2 of 3 becomes a gold "Food 2/3".
        int totalPages = shopTotalPages.getOrDefault(shopName, 1);
        String title = MrLibColors.colorize(titleTemplate.replace("[CurrentPage]", String.valueOf(currentPage))
                .replace("[TotalPages]", String.valueOf(totalPages)));

        int size = shopSection.getInt("Size", 54);
        Inventory shopInventory = Bukkit.createInventory(null, size, title);

        // Load decorations
        ConfigurationSection decorationsSection = shopSection.getConfigurationSection("Decorations");
        if (decorationsSection != null) {
            for (String key : decorationsSection.getKeys(false)) {
                ConfigurationSection decorationSection = decorationsSection.getConfigurationSection(key);
                if (decorationSection == null) continue;

                String action = decorationSection.getString("Action", "");

                // Check if decoration should be displayed on current page
                String pageValue = decorationSection.getString("page", "all");
                // A decoration is shown when its page is "all" or equals the current page as a
                // string, so "02" never matches page 2. Navigation buttons are also shown whenever
                // a neighbouring page exists, whatever their own page value.
                boolean shouldDisplay = false;

                // Always show items with "all" page
                if ("all".equals(pageValue)) {
                    shouldDisplay = true;
                }
                // Show items with exact page match
                else if (pageValue.equals(String.valueOf(currentPage))) {
                    shouldDisplay = true;
                }
                // Show navigation buttons based on their action type and current page
                else if ("PREVIOUS_PAGE".equals(action) && currentPage > 1) {
                    shouldDisplay = true;
                }
                else if ("NEXT_PAGE".equals(action) && currentPage < totalPages) {
                    shouldDisplay = true;
                }

                if (shouldDisplay) {

                    // An unknown or lower-case material name falls back to the default pane.
                    Material material;
                    try {
                        material = Material.valueOf(decorationSection.getString("Material", "GRAY_STAINED_GLASS_PANE"));
                    } catch (IllegalArgumentException e) {
                        material = Material.GRAY_STAINED_GLASS_PANE;
                    }
                    ItemStack decoration = new ItemStack(material);
                    ItemMeta decorationMeta = decoration.getItemMeta();

                    decorationMeta.setDisplayName(MrLibColors.colorize(decorationSection.getString("Name", " ")));
                    List<String> lore = decorationSection.getStringList("Lore");
                    if (lore != null && !lore.isEmpty()) {
                        List<String> coloredLore = new ArrayList<>();
                        for (String loreLine : lore) {
                            coloredLore.add(MrLibColors.colorize(loreLine));
                        }
                        decorationMeta.setLore(coloredLore);
                    }
                    decoration.setItemMeta(decorationMeta);

                    // A single "slot" or a comma-separated "Slots" list
                    if (decorationSection.contains("slot")) {
                        int slot = decorationSection.getInt("slot");
                        if (slot >= 0 && slot < size) {
                            shopInventory.setItem(slot, decoration);
                        }
                    } else {
                        String slotsString = decorationSection.getString("Slots", "");
                        if (!slotsString.isEmpty()) {
                            String[] slotStrings = slotsString.split(",");
                            for (String slotString : slotStrings) {
                                try {
                                    int slot = Integer.parseInt(slotString.trim());
                                    if (slot >= 0 && slot < size) {
                                        shopInventory.setItem(slot, decoration);
                                    }
                                } catch (NumberFormatException e) {
                                    // Skip invalid slot numbers
                                }
                            }
                        }
                    }
                }
            }
        }

        // Load items for specific page
        ConfigurationSection itemsSection = shopSection.getConfigurationSection("Items");

        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection == null) continue;

                // Check if item should be displayed on current page
                int itemPage = itemSection.getInt("page", 1);
                // The page is read twice: as an int for the page comparison, and as a string only
                // to detect "all". getInt returns the default 1 for "all", so the "all" test has
                // to come first.
                String pageValue = itemSection.getString("page", "1");
                String action = itemSection.getString("Action", "");

                boolean shouldDisplay = false;
                // Always show items with "all" page
                if ("all".equals(pageValue)) {
                    shouldDisplay = true;
                }
                // Show items with exact page match
                else if (itemPage == currentPage) {
                    shouldDisplay = true;
                }
                // Show navigation buttons based on their action type and current page
                else if ("PREVIOUS_PAGE".equals(action) && currentPage > 1) {
                    shouldDisplay = true;
                }
                else if ("NEXT_PAGE".equals(action) && currentPage < totalPages) {
                    shouldDisplay = true;
                }

                if (shouldDisplay) {


                    int slot;
                    // Try to get slot from explicit slot field first
                    if (itemSection.contains("slot")) {
                        slot = itemSection.getInt("slot");
                    } else {
                        // Try to parse key as slot number
                        try {
                            slot = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                            // If key is not a number and no slot field, skip this item
                            continue;
                        }
                    }

                    // Items are placed after decorations, so an item overwrites a decoration that
                    // shares its slot.
                    ItemStack item = createShopItem(itemSection);
                    if (item != null && slot >= 0 && slot < size) {
                        shopInventory.setItem(slot, item);
                    }
                }
            }
        }

        // Always add navigation buttons from the original shop configuration
        addNavigationButtons(shopInventory, shopName, currentPage, totalPages, size);

        return shopInventory;
    }

    /**
     * Reads the shop's stored config, not the page section passed to the caller.
     */
    private void addNavigationButtons(Inventory inventory, String shopName, int currentPage, int totalPages, int size) {
        // Get the original shop configuration to copy navigation buttons
        FileConfiguration shopConfig = shopConfigs.get(shopName);
        if (shopConfig == null) return;

        ConfigurationSection itemsSection = shopConfig.getConfigurationSection("Items");
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection == null) continue;

                String action = itemSection.getString("Action", "");

                // Only process navigation buttons
                if (!action.equals("OPEN_MENU") && !action.equals("CLOSE_MENU")) {
                    continue;
                }

                int slot;
                // Try to get slot from explicit slot field first
                if (itemSection.contains("slot")) {
                    slot = itemSection.getInt("slot");
                } else {
                    // Try to parse key as slot number
                    try {
                        slot = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        // If key is not a number and no slot field, skip this item
                        continue;
                    }
                }

                ItemStack item = createShopItem(itemSection);
                if (item != null && slot >= 0 && slot < size) {
                    inventory.setItem(slot, item);
                }
            }
        }
    }

    /**
     * A "plugin:item" material is split at the first colon only, so "a:b:c" looks up item "b:c" in
     * "a". If the lookup returns null, the whole string goes to valueOf and the STONE error item
     * results.
     */
    private ItemStack createMenuItem(ConfigurationSection section) {
        String materialString = section.getString("Material", "STONE");

        // Check if it's a custom item (format: "pluginName:itemName")
        if (materialString.contains(":")) {
            String[] parts = materialString.split(":", 2);
            if (parts.length == 2) {
                String pluginName = parts[0];
                String itemName = parts[1];

                ItemStack customItem = MrUltimateShopAPIImpl.getCustomItem(pluginName, itemName);
                if (customItem != null) {
                    // Clone the custom item so we don't modify the original
                    ItemStack clonedItem = customItem.clone();

                    // Check if EnableCustomItemLore is enabled
                    boolean enableCustomItemLore = section.getBoolean("EnableCustomItemLore", false);

                    // If we need to modify the item (custom name or additional lore)
                    ItemMeta meta = clonedItem.getItemMeta();
                    if (meta != null) {
                        // Set custom name if available and (EnableCustomItemLore is false or custom name is explicitly set)
                        if (!enableCustomItemLore || section.contains("Name")) {
                            if (section.contains("Name")) {
                                int quantity = section.getInt("quantity", 1);
                                // [quantity] is replaced after colouring. With quantity 16,
                                // "&fx[quantity]" becomes "x16".
                                String name = MrLibColors.colorize(section.getString("Name", "&fItem"))
                                        .replace("[quantity]", String.valueOf(quantity));
                                meta.setDisplayName(name);
                            }
                        }

                        // Lore is built in this order: the custom item's own lore (only with
                        // EnableCustomItemLore and no Lore key), then the configured Lore, then
                        // the price lines. setLore replaces the rest of the item's original lore.
                        List<String> finalLore = new ArrayList<>();

                        // Keep original lore of the custom item when EnableCustomItemLore is set and no custom lore is defined
                        if (enableCustomItemLore && !section.contains("Lore") && meta.hasLore()) {
                            finalLore.addAll(meta.getLore());
                        }

                        // Add custom lore if available
                        if (section.contains("Lore")) {
                            List<String> lore = section.getStringList("Lore");
                            for (String loreLine : lore) {
                                finalLore.add(MrLibColors.colorize(loreLine));
                            }
                        }

                        // Generate item-specific lore
                        List<String> itemLore = generateItemLore(section);
                        if (itemLore != null && !itemLore.isEmpty()) {
                            finalLore.addAll(itemLore);
                        }

                        meta.setLore(finalLore);
                        clonedItem.setItemMeta(meta);
                    }

                    return clonedItem;
                }
            }
        }

        // Fall back to regular material handling
        Material material;
        try {
            material = Material.valueOf(materialString);
        } catch (IllegalArgumentException e) {
            material = Material.STONE;
        }

        // Check if material was invalid and set error message in name
        String name;
        // A fallback is detected when the configured string differs from the resolved enum name.
        // "diamond" or an unknown "p:x" therefore shows the error name.
        if (!materialString.equals(material.name())) {
            name = "§c[ERROR] Invalid material: " + materialString;
        } else {
            name = MrLibColors.colorize(section.getString("Name", "&fItem"));
        }

        List<String> lore = new ArrayList<>();

        // Add error message to lore if material was invalid
        if (!materialString.equals(material.name())) {
            lore.add("§c[ERROR] Invalid material: " + materialString);
            lore.add("§7Using STONE as fallback");
        }

        // Add custom lore from configuration
        List<String> customLore = section.getStringList("Lore");
        for (String loreLine : customLore) {
            lore.add(MrLibColors.colorize(loreLine));
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Works like createMenuItem but also sets the stack amount and always appends the buy/sell
     * price lore.
     */
    private ItemStack createShopItem(ConfigurationSection section) {
        String materialString = section.getString("Material", "STONE");

        // Check if it's a custom item (format: "pluginName:itemName")
        if (materialString.contains(":")) {
            String[] parts = materialString.split(":", 2);
            if (parts.length == 2) {
                String pluginName = parts[0];
                String itemName = parts[1];

                ItemStack customItem = MrUltimateShopAPIImpl.getCustomItem(pluginName, itemName);
                if (customItem != null) {
                    // Clone the custom item so we don't modify the original
                    ItemStack clonedItem = customItem.clone();

                    // Set quantity
                    int quantity = section.getInt("quantity", 1);
                    // The custom item is cloned before setAmount, so the registered item keeps its
                    // own amount and meta.
                    clonedItem.setAmount(quantity);

                    // Check if EnableCustomItemLore is enabled
                    boolean enableCustomItemLore = section.getBoolean("EnableCustomItemLore", false);

                    // If we need to modify the item (custom name or additional lore)
                    ItemMeta meta = clonedItem.getItemMeta();
                    if (meta != null) {
                        // Set custom name if available and (EnableCustomItemLore is false or custom name is explicitly set)
                        if (!enableCustomItemLore || section.contains("Name")) {
                            if (section.contains("Name")) {
                                String name = MrLibColors.colorize(section.getString("Name", "&fItem"))
                                        .replace("[quantity]", String.valueOf(quantity));
                                meta.setDisplayName(name);
                            }
                        }

                        List<String> finalLore = new ArrayList<>();

                        // Keep original lore of the custom item when EnableCustomItemLore is set and no custom lore is defined
                        if (enableCustomItemLore && !section.contains("Lore") && meta.hasLore()) {
                            finalLore.addAll(meta.getLore());
                        }

                        // Add custom lore if available
                        if (section.contains("Lore")) {
                            List<String> lore = section.getStringList("Lore");
                            for (String loreLine : lore) {
                                finalLore.add(MrLibColors.colorize(loreLine));
                            }
                        }

                        // Generate item-specific lore
                        List<String> itemLore = generateItemLore(section);
                        if (itemLore != null && !itemLore.isEmpty()) {
                            finalLore.addAll(itemLore);
                        }

                        meta.setLore(finalLore);
                        clonedItem.setItemMeta(meta);
                    }

                    return clonedItem;
                }
            }
        }

        // Fall back to regular material handling
        Material material;
        try {
            material = Material.valueOf(materialString);
        } catch (IllegalArgumentException e) {
            material = Material.STONE;
        }

        // Check if material was invalid and set error message in name
        String name;
        // A configured Name takes priority over the invalid-material name. An invalid material
        // with a Name therefore shows that Name, with the error only in the lore.
        if (section.contains("Name")) {
            int quantity = section.getInt("quantity", 1);
            name = MrLibColors.colorize(section.getString("Name")).replace("[quantity]", String.valueOf(quantity));
        } else if (!materialString.equals(material.name())) {
            // Material was invalid, show error message in name
            name = "§c[ERROR] Invalid material: " + materialString;
        } else {
            // Format material name to be more readable (remove underscores and capitalize)
            name = formatMaterialName(material.name());
        }

        List<String> lore = new ArrayList<>();
        // Add custom lore if configured
        if (section.contains("Lore")) {
            List<String> customLore = section.getStringList("Lore");
            for (String loreLine : customLore) {
                lore.add(MrLibColors.colorize(loreLine));
            }
        }

        // Generate item-specific lore
        List<String> itemLore = generateItemLore(section);
        if (itemLore != null && !itemLore.isEmpty()) {
            lore.addAll(itemLore);
        }

        // Add error message to lore if material was invalid (always add error messages)
        if (!materialString.equals(material.name())) {
            if (lore == null) {
                lore = new ArrayList<>();
            }
            // Insert error messages at the beginning of lore
            lore.add(0, "§c[ERROR] Invalid material: " + materialString);
            lore.add(1, "§7Using STONE as fallback");
        }

        // Set the quantity for the item stack
        int quantity = section.getInt("quantity", 1);
        // quantity becomes the stack amount, so it should fit the material's stack size.
        ItemStack item = new ItemStack(material, quantity);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Only set name if custom name is configured OR if material is invalid
            if (section.contains("Name") || !materialString.equals(material.name())) {
                meta.setDisplayName(name);
            }
            meta.setLore(lore);
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Format material name to be more readable
     * Converts "DIAMOND_SWORD" to "Diamond Sword"
     * Converts "GRAY_STAINED_GLASS_PANE" to "Gray Stained Glass Pane"
     */
    private String formatMaterialName(String materialName) {
        // Split by underscores and capitalize each word
        String[] words = materialName.toLowerCase().split("_");
        StringBuilder formattedName = new StringBuilder();

        for (String word : words) {
            if (formattedName.length() > 0) {
                formattedName.append(" ");
            }
            // Capitalize first letter of each word
            formattedName.append(word.substring(0, 1).toUpperCase())
                    .append(word.substring(1));
        }

        return formattedName.toString();
    }

    /**
     * Buy or sell counts as enabled only when its Price key exists and its Enable flag is not
     * false. With Buy.Price 10 and no Sell section, the "onlybuy" template is used and [SellPrice]
     * is empty.
     */
    private List<String> generateItemLore(ConfigurationSection section) {
        List<String> lore = new ArrayList<>();

        // Check if buy/sell is enabled for this item
        boolean buyEnabled = section.contains("Buy.Price") && section.getBoolean("Buy.Enable", true);
        boolean sellEnabled = section.contains("Sell.Price") && section.getBoolean("Sell.Enable", true);

        double buyPrice = section.getDouble("Buy.Price", 0.0);
        double sellPrice = section.getDouble("Sell.Price", 0.0);

        // Check if demand tracking is enabled for this item (defaults to true if not specified)
        boolean trackerEnabled = section.getBoolean("Tracker", true);

        // Create ItemStack from section to use for demand tracking
        ItemStack referenceItem = createItemStackFromSection(section);
        String economyType = section.getString("EconomyType"); // Get EconomyType from section

        String formattedBuyPrice;
        String formattedSellPrice;

        // Apply demand tracking if enabled
        if (trackerEnabled && plugin.getDemandTrackerManager() != null) {
            // Material string from the configuration identifies the item for demand tracking
            String itemIdentifier = section.getString("Material", "STONE");
            formattedBuyPrice = buyEnabled ? plugin.getDemandTrackerManager().getFormattedBuyPrice(referenceItem, buyPrice, itemIdentifier, economyType) : "";
            formattedSellPrice = sellEnabled ? plugin.getDemandTrackerManager().getFormattedSellPrice(referenceItem, sellPrice, itemIdentifier, economyType) : "";
        } else {
            // Use standard pricing without demand tracking
            formattedBuyPrice = buyEnabled ? plugin.getEconomyManager().format(buyPrice, economyType) : "";
            formattedSellPrice = sellEnabled ? plugin.getEconomyManager().format(sellPrice, economyType) : "";
        }

        // Load messages file
        File messagesFile = new File(plugin.getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) return lore;

        YamlConfiguration messages = YamlConfiguration.loadConfiguration(messagesFile);

        // Select the appropriate lore template based on buy/sell availability
        String loreKey;
        if (buyEnabled && sellEnabled) {
            loreKey = "Shop-Item-Lore.classic";
        } else if (buyEnabled) {
            loreKey = "Shop-Item-Lore.onlybuy";
        } else if (sellEnabled) {
            loreKey = "Shop-Item-Lore.onlysell";
        } else {
            // If neither buy nor sell is enabled, no price lore is added, even though prices were
            // already formatted.
            return lore; // No lore if neither buy nor sell is enabled
        }

        // Get the lore under the MrUltimateShop prefix
        List<String> messageList = messages.getStringList("MrUltimateShop." + loreKey);
        // getStringList gives an empty list for a missing path, so the unprefixed key is tried
        // whenever the prefixed one is absent or empty.
        if (messageList == null || messageList.isEmpty()) {
            // Try without MrUltimateShop prefix
            messageList = messages.getStringList(loreKey);
        }

        // Process each line and replace variables
        for (String line : messageList) {
            line = line.replace("[BuyPrice]", formattedBuyPrice);
            line = line.replace("[SellPrice]", formattedSellPrice);
            lore.add(MrLibColors.colorize(line));
        }

        return lore;
    }

    // Helper method to create ItemStack from configuration section
    private ItemStack createItemStackFromSection(ConfigurationSection section) {
        String materialString = section.getString("Material", "STONE");

        // Check if it's a custom item (format: "pluginName:itemName")
        if (materialString.contains(":")) {
            String[] parts = materialString.split(":", 2);
            if (parts.length == 2) {
                String pluginName = parts[0];
                String itemName = parts[1];

                ItemStack customItem = MrUltimateShopAPIImpl.getCustomItem(pluginName, itemName);
                if (customItem != null) {
                    return customItem.clone();
                }
            }
        }

        // Fall back to regular material handling
        Material material;
        try {
            material = Material.valueOf(materialString);
        } catch (IllegalArgumentException e) {
            material = Material.STONE;
        }

        ItemStack item = new ItemStack(material, section.getInt("quantity", 1));

        // Apply custom name and lore if specified
        if (section.contains("Name") || section.contains("Lore")) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                if (section.contains("Name")) {
                    meta.setDisplayName(MrLibColors.colorize(section.getString("Name")));
                }
                if (section.contains("Lore")) {
                    List<String> lore = new ArrayList<>();
                    for (String line : section.getStringList("Lore")) {
                        lore.add(MrLibColors.colorize(line));
                    }
                    meta.setLore(lore);
                }
                item.setItemMeta(meta);
            }
        }

        return item;
    }

    /**
     * The same inventory instance is opened for every player. Clearing the tracked shop stops
     * later clicks from being routed to the previous shop.
     */
    public void openMainMenu(Player player) {
        // Reset current shop tracking
        playerCurrentShop.remove(player.getName());

        Inventory mainMenu = loadedMenus.get("main");
        if (mainMenu != null) {
            player.openInventory(mainMenu);
        } else {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.main-menu-error", "{Prefix}&cError opening main menu!"));
        }
    }

    public void openShop(Player player, String shopName) {
        openShop(player, shopName, 1);
    }

    public void openShop(Player player, String shopName, int page) {
        // Check if shop exists and has valid configuration
        if (!shopExists(shopName)) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.shop-not-found", "{Prefix}&cShop '" + shopName + "' not found!"));
            return;
        }

        FileConfiguration config = shopConfigs.get(shopName);
        if (config == null) {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.shop-not-loaded", "{Prefix}&cShop '" + shopName + "' is not properly loaded!"));
            return;
        }

        // Validate page number
        int totalPages = shopTotalPages.getOrDefault(shopName, 1);
        // The page is clamped to 1..totalPages. For example, page 5 of 3 opens page 3 and page 0
        // opens page 1.
        if (page < 1) page = 1;
        if (page > totalPages) page = totalPages;

        // The page and shop are recorded before the inventory opens. The page is keyed as
        // "playerName:shopName", so each shop remembers its own last page per player.
        playerCurrentPages.put(player.getName() + ":" + shopName, page);
        playerCurrentShop.put(player.getName(), shopName);

        // Create fresh inventory for the current page
        Inventory shop = createShopInventoryForPage(shopName, config, page);
        if (shop != null) {
            player.openInventory(shop);
        } else {
            plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.shop-not-loaded", "&cShop '" + shopName + "' is not properly loaded!"));
        }
    }

    /**
     * Decorations are searched before items, and an item found for the slot replaces the
     * decoration, as it is drawn on top of it. Entries that use only a "Slots" list can match here
     * only through a numeric key. Only OPEN_MENU and CLOSE_MENU do anything.
     */
    private void handleMainMenuClick(Player player, int slot) {
        if (menuConfig == null) return;

        // Look up the clicked slot in decorations
        ConfigurationSection itemSection = null;
        ConfigurationSection decorationsSection = menuConfig.getConfigurationSection("Menu.Decorations");
        if (decorationsSection != null) {
            for (String key : decorationsSection.getKeys(false)) {
                ConfigurationSection section = decorationsSection.getConfigurationSection(key);
                if (section == null) continue;

                int itemSlot;
                // Try to get slot from explicit slot field first
                if (section.contains("slot")) {
                    itemSlot = section.getInt("slot");
                } else {
                    // Try to parse key as slot number
                    try {
                        itemSlot = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        // If key is not a number and no slot field, skip this item
                        continue;
                    }
                }

                if (itemSlot == slot) {
                    itemSection = section;
                    break;
                }
            }
        }

        // Then look it up in items, which are drawn over decorations and so win their slot
        if (menuConfig.contains("Menu.Items")) {
            ConfigurationSection itemsSection = menuConfig.getConfigurationSection("Menu.Items");
            if (itemsSection != null) {
                for (String key : itemsSection.getKeys(false)) {
                    ConfigurationSection section = itemsSection.getConfigurationSection(key);
                    if (section == null) continue;

                    int itemSlot;
                    // Try to get slot from explicit slot field first
                    if (section.contains("slot")) {
                        itemSlot = section.getInt("slot");
                    } else {
                        // Try to parse key as slot number
                        try {
                            itemSlot = Integer.parseInt(key);
                        } catch (NumberFormatException e) {
                            // If key is not a number and no slot field, skip this item
                            continue;
                        }
                    }

                    if (itemSlot == slot) {
                        itemSection = section;
                        break;
                    }
                }
            }
        }

        if (itemSection == null) return;

        String action = itemSection.getString("Action");
        if ("OPEN_MENU".equals(action)) {
            String shopName = itemSection.getString("Menu");
            if (shopName != null) {
                openShop(player, shopName);
            }
        } else if ("CLOSE_MENU".equals(action)) {
            player.closeInventory();
        }
    }

    private void handleShopClick(Player player, int slot, String title, ClickType clickType) {
        String shopName = playerCurrentShop.get(player.getName());

        if (shopName == null || "main".equals(shopName)) return;

        FileConfiguration shopConfig = shopConfigs.get(shopName);
        if (shopConfig == null) return;

        String playerKey = player.getName() + ":" + shopName;
        int currentPage = playerCurrentPages.getOrDefault(playerKey, 1);

        // Both shop section formats are searched here, as in createShopInventoryForPage. The first
        // matching key wins.
        String shopPath = shopConfig.isConfigurationSection("MrUltimateShop.Shop") ? "MrUltimateShop.Shop" : "Shop";
        ConfigurationSection decorationsSection = shopConfig.getConfigurationSection(shopPath + ".Decorations");
        ConfigurationSection itemsSection = shopConfig.getConfigurationSection(shopPath + ".Items");

        // First, try to find the item in decorations
        ConfigurationSection itemSection = null;
        if (decorationsSection != null) {
            for (String key : decorationsSection.getKeys(false)) {
                ConfigurationSection section = decorationsSection.getConfigurationSection(key);
                if (section == null) continue;

                int itemSlot;
                // Try to get slot from explicit slot field first
                if (section.contains("slot")) {
                    itemSlot = section.getInt("slot");
                } else {
                    // Try to parse key as slot number
                    try {
                        itemSlot = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        // If key is not a number and no slot field, skip this item
                        continue;
                    }
                }

                String pageValue = section.getString("page", "all");
                String action = section.getString("Action", "");

                boolean shouldCheck = false;
                // Navigation entries match on any page. The bounds are checked only when the
                // action runs, further down.
                if ("all".equals(pageValue)) {
                    shouldCheck = true;
                } else if (pageValue.equals(String.valueOf(currentPage))) {
                    shouldCheck = true;
                } else if ("PREVIOUS_PAGE".equals(action)) {
                    shouldCheck = true;
                } else if ("NEXT_PAGE".equals(action)) {
                    shouldCheck = true;
                }

                if (itemSlot == slot && shouldCheck) {
                    itemSection = section;
                    break;
                }
            }
        }

        // Then try items, which are drawn over decorations and so win their slot
        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection section = itemsSection.getConfigurationSection(key);
                if (section == null) continue;

                int itemSlot;
                // Try to get slot from explicit slot field first
                if (section.contains("slot")) {
                    itemSlot = section.getInt("slot");
                } else {
                    // Try to parse key as slot number
                    try {
                        itemSlot = Integer.parseInt(key);
                    } catch (NumberFormatException e) {
                        // If key is not a number and no slot field, skip this item
                        continue;
                    }
                }

                int itemPage = section.getInt("page", 1);
                String pageValue = section.getString("page", "1");
                String action = section.getString("Action", "");

                boolean shouldCheck = false;
                if ("all".equals(pageValue)) {
                    shouldCheck = true;
                } else if (itemPage == currentPage) {
                    shouldCheck = true;
                } else if ("PREVIOUS_PAGE".equals(action)) {
                    shouldCheck = true;
                } else if ("NEXT_PAGE".equals(action)) {
                    shouldCheck = true;
                }

                if (itemSlot == slot && shouldCheck) {
                    itemSection = section;
                    break;
                }
            }
        }

        if (itemSection == null) return;

        String action = itemSection.getString("Action");
        if ("OPEN_MENU".equals(action)) {
            String menuName = itemSection.getString("Menu");
            if ("main".equals(menuName)) {
                openMainMenu(player);
            } else if (menuName != null) {
                openShop(player, menuName);
            }
        } else if ("CLOSE_MENU".equals(action)) {
            player.closeInventory();
        } else if ("PREVIOUS_PAGE".equals(action)) {
            // The bounds are checked again because the slot lookup accepted navigation buttons on
            // every page.
            if (currentPage > 1) {
                openShop(player, shopName, currentPage - 1);
            }
        } else if ("NEXT_PAGE".equals(action)) {
            int totalPages = shopTotalPages.getOrDefault(shopName, 1);
            if (currentPage < totalPages) {
                openShop(player, shopName, currentPage + 1);
            }
        } else {
            // Handle item purchase/sale based on click type
            if (clickType == ClickType.LEFT) {
                // Left click - try to buy
                if (itemSection.contains("Buy.Price")) {
                    buySellMenuManager.openBuySellMenu(player, itemSection, shopName, "Buy");
                } else {
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.item-cannot-buy", "{Prefix}&cThis item cannot be purchased!"));
                }
            } else if (clickType == ClickType.RIGHT) {
                // Right click - try to sell
                if (itemSection.contains("Sell.Price")) {
                    buySellMenuManager.openBuySellMenu(player, itemSection, shopName, "Sell");
                } else {
                    plugin.sendMessage(player, plugin.getMessageManager().getMessage("errors.item-cannot-sell", "{Prefix}&cThis item cannot be sold!"));
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        Player player = (Player) event.getWhoClicked();
        // The view title is the only way to tell rebuilt shop pages apart.
        String title = event.getView().getTitle();

        boolean isOurMenu = false;
        boolean isMainMenu = false;
        String detectedShop = null;

        // Check if it's main menu by comparing inventory reference
        if (loadedMenus.containsKey("main") && loadedMenus.get("main").equals(event.getInventory())) {
            isOurMenu = true;
            isMainMenu = true;
        }
        // Check if it's a shop menu by comparing titles
        else if (title != null && !title.trim().isEmpty()) {
            String cleanTitle = ChatColor.stripColor(title);

            // Skip if title is too short to be a valid shop menu
            if (cleanTitle.trim().length() < 3) {
                return;
            }

            // Both shop section formats are read here, as in createShopInventory. When several
            // shops match, HashMap iteration order decides which one claims the click.
            for (String shopName : shopConfigs.keySet()) {
                FileConfiguration config = shopConfigs.get(shopName);
                ConfigurationSection shopSection = config.getConfigurationSection("MrUltimateShop.Shop");
                if (shopSection == null) {
                    shopSection = config.getConfigurationSection("Shop");
                }

                if (shopSection != null) {
                    String shopTitleTemplate = shopSection.getString("Name", "&6Shop");
                    int totalPages = shopTotalPages.getOrDefault(shopName, 1);

                    // Check all possible page numbers for this shop
                    boolean foundMatch = false;
                    // An exact match is tried for every page. For the template "&6Food
                    // [CurrentPage]/[TotalPages]" with 2 pages, the candidates are "Food 1/2" and
                    // "Food 2/2".
                    for (int page = 1; page <= totalPages; page++) {
                        String titleWithPlaceholders = shopTitleTemplate.replace("[CurrentPage]", String.valueOf(page))
                                .replace("[TotalPages]", String.valueOf(totalPages));
                        String cleanShopTitle = ChatColor.stripColor(MrLibColors.colorize(titleWithPlaceholders));

                        if (cleanTitle.equals(cleanShopTitle)) {
                            isOurMenu = true;
                            detectedShop = shopName;
                            // The tracked shop is stored again on every matching click because
                            // onInventoryClose clears it on any close, including when one menu is
                            // opened over another.
                            playerCurrentShop.put(player.getName(), shopName);
                            foundMatch = true;
                            break;
                        }
                    }

                    if (foundMatch) break;

                    // Also check the title without page placeholders
                    String cleanShopTitle = ChatColor.stripColor(MrLibColors.colorize(shopTitleTemplate));
                    // The fallback drops the placeholders, so the same template becomes "Food /".
                    // Only an inventory whose stripped title equals that text, with both at least
                    // 3 characters long, is treated as this shop.
                    cleanShopTitle = cleanShopTitle.replace("[CurrentPage]", "").replace("[TotalPages]", "").trim();

                    if (cleanShopTitle.length() >= 3 && cleanTitle.length() >= 3 &&
                            cleanTitle.equals(cleanShopTitle)) {
                        isOurMenu = true;
                        detectedShop = shopName;
                        playerCurrentShop.put(player.getName(), shopName);
                        break;
                    }
                }
            }
        }

        // If it's not our menu, don't interfere
        if (!isOurMenu) {
            return;
        }

        // The click is cancelled before the empty-slot check. Nothing can be moved anywhere in the
        // view while one of these menus is open, including the player's own inventory.
        event.setCancelled(true);

        ItemStack clickedItem = event.getCurrentItem();
        // Clicks on empty slots are cancelled but trigger no action.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) return;
        // So are clicks in the player's own inventory below the menu, whose slot numbers are not
        // menu slots.
        if (!event.getView().getTopInventory().equals(event.getClickedInventory())) return;

        int slot = event.getSlot();

        if (isMainMenu) {
            // The clicked slot index is matched against the configured slot numbers.
            handleMainMenuClick(player, slot);
        } else {
            // Handle shop clicks for all shops using the tracked shop
            handleShopClick(player, slot, title, event.getClick());
        }
    }

    /**
     * Any close clears the tracked shop, including switches between menus. Page entries in
     * playerCurrentPages are kept.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;

        Player player = (Player) event.getPlayer();
        String playerName = player.getName();

        // Clear current shop tracking when player closes any menu
        String currentShop = playerCurrentShop.get(playerName);
        if (currentShop != null) {
            playerCurrentShop.remove(playerName);
        }
    }

    /**
     * Configs and the main menu are rebuilt from disk. Page counts are overwritten for every shop
     * that loads again.
     */
    public void reloadMenus() {
        loadedMenus.clear();
        shopConfigs.clear();
        loadMenus();
    }

    public BuySellMenuManager getBuySellMenuManager() {
        return buySellMenuManager;
    }

    /**
     * This is the live key view of the internal map, so removing from it removes shops.
     */
    public Set<String> getAvailableShops() {
        return shopConfigs.keySet();
    }

    public boolean shopExists(String shopName) {
        return shopConfigs.containsKey(shopName);
    }

    /**
     * The internal map itself is returned, so changes made by callers affect lookups here.
     */
    public Map<String, FileConfiguration> getShopConfigs() {
        return shopConfigs;
    }
}
